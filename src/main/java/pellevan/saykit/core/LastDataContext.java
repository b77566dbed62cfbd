/*
 * Gives LastDataStorage three things from the container: a log, a crash reporter provider and a
 * SharedPreferences instance.
 */
package pellevan.saykit.core;

import android.content.SharedPreferences;

/**
 * What LastDataStorage takes from the container.
 */
public interface LastDataContext {
    Logger getLogger();

    CrashReporterProvider getCrashReporter();

    SharedPreferences getPreferences();
}
