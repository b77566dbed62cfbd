/*
 * Supplies the migration's dependencies through getters, so the migrator can run against any
 * object that implements them.
 */
package pellevan.saykit.core;

import android.content.Context;
import pellevan.saykit.feature.analytics.database.AnalyticsDatabase;

/**
 * What AnalyticsDatabaseMigrator takes: where the old database is and the new one to fill.
 */
public interface MigrationHost {
    Logger getLogger();

    DatabaseConfig getDatabaseConfig();

    Context getContext();

    CoroutineDispatchers getDispatchers();

    CrashReporterProvider getErrorReporter();

    AnalyticsDatabase getAnalyticsDatabase();
}
