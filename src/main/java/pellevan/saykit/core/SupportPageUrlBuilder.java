package pellevan.saykit.core;

/**
 * Makes the support page's address; SupportPageUrlFactory is the one in use.
 */
public interface SupportPageUrlBuilder {
}
