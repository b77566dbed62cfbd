/*
 * Implemented by CrashReporter, which returns the instance it took at construction.
 */
package pellevan.saykit.core;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Gives the crash reporting service.
 */
public interface CrashReporterProvider {
    FirebaseCrashlytics getCrashlytics();
}
