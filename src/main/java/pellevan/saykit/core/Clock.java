package pellevan.saykit.core;

/**
 * The events' clock: what records an event at the moment it happens.
 */
public interface Clock extends AnalyticsTracker {
}
