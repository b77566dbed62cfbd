/*
 * Supplies a component with the Android context, logger, event logger and crash reporter.
 */
package pellevan.saykit.core;

import android.content.Context;

public interface ContextDeps {
    AnalyticsTracker getEventLogger();

    CrashReporterProvider getCrashReporter();

    Context getContext();

    Logger getLogger();
}
