package pellevan.saykit.core;

/**
 * A full-screen sub-loader, as the container names it.
 */
public interface AdComponent {
}
