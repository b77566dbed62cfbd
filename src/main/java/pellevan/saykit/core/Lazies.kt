/*
 * Wraps the ServiceLocator's log, tracker and crash reporter in already-made Lazy values; each
 * read of a property builds a new Lazy from the locator's current value.
 */
package pellevan.saykit.core

// The running SDK's log, tracker and crash reporter, for code that is handed them lazily.
val loggerLazy: Lazy<Logger> get() = lazyOf(ServiceLocator.logger)
val analyticsTrackerLazy: Lazy<AnalyticsTracker> get() = lazyOf(ServiceLocator.analytics)
val crashReporterLazy: Lazy<CrashReporter> get() = lazyOf(ServiceLocator.crashReporter)
