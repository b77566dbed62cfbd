package pellevan.saykit.core;

/**
 * The platform the offerwall runs on; the container is it.
 */
public interface PlatformProvider {
}
