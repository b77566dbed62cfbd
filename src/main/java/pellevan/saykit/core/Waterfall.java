package pellevan.saykit.core;

/**
 * The waterfall MAX walked to load an ad.
 */
public interface Waterfall {
}
