package pellevan.saykit.core;

/**
 * What the offerwall's view model tells its activity; NoopHandler closes it.
 */
public interface OfferwallEvent {
}
