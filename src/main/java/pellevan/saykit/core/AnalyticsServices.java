/*
 * Lists what analytics storage pulls from the container: logging, serialization, two time sources,
 * dispatchers, crash reporting, and the database together with its migrator.
 */
package pellevan.saykit.core;

import pellevan.saykit.feature.analytics.database.AnalyticsDatabase;
import pellevan.shared.platform.CurrentDuration;

/**
 * What AnalyticsStorage takes from the container. The clock records events.
 */
public interface AnalyticsServices {
    Logger getLogger();

    Serializer getSerializer();

    CurrentDuration getCurrentDuration();

    CoroutineDispatchers getDispatchers();

    Clock getClock();

    CrashReporter getCrashReporter();

    AnalyticsDatabaseMigrator getMigrator();

    AnalyticsDatabase getDatabase();
}
