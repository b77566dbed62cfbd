/*
 * Three container getters; getBidder returns Object, so callers must cast it.
 */
package pellevan.saykit.core;

/**
 * What the Amazon loader takes from the container: the bidder (an ApsBidder), its log and its
 * event sink.
 */
public interface SdkHost {
    Object getBidder();

    Logger getLogProvider();

    AnalyticsTracker getEventSink();
}
