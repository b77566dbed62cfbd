/*
 * Gives the live-updates manager, timer and jobs their log, scope, clock helper, analytics, timer
 * and client; the log and the scope also come as Lazy values.
 */
package pellevan.saykit.core;

import kotlin.Lazy;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.StateFlow;
import pellevan.shared.common.TimeDiffer;

/**
 * What the live updates manager, its timer and its jobs take from the container.
 */
public interface LiveUpdatesDependencies {
    Lazy<Logger> getLazyLogger();

    Lazy<CoroutineScope> getLazyScope();

    Logger logger();

    TimeDiffer getTimeDiffer();

    /**
     * LiveUpdatesTimerImpl builds its own scope as a child of this one.
     */
    CoroutineScope scope();

    AnalyticsTracker analytics();

    LiveUpdatesTimer timer();

    // Sends the pings and applies the answers' commands once each.
    LiveUpdatesClient liveUpdatesClient();

    // Whether the app is in front; the timer runs only while it is.
    StateFlow<Boolean> appForeground();
}
