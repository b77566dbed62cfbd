/*
 * Gives each part a logger, a dispatcher provider and ad storage through its interface, and gives
 * code without a container static getters into the running SayKit component. The getters hold
 * nothing; each read goes to the component again.
 */
package pellevan.saykit.core

import pellevan.saykit.SayKit

/**
 * Logger, dispatchers and storage of a part. The companion gives the running SDK's services to
 * code that reaches them without a container.
 */
interface ServiceLocator {
    fun getLogger(): Logger

    fun getDispatcherProvider(): DispatcherProvider

    fun getAdStorage(): AdStorage

    companion object {
        /**
         * Throws IllegalStateException until SayKit.component is set, so every getter below that
         * reads it does too.
         */
        private val component: DiComponent
            get() = SayKit.component ?: error("SayKit is not initialized")

        /**
         * logger and crashReporter come from objects, so they work before the component exists.
         */
        val logger: Logger get() = LoggerImpl.shared
        val analytics: AnalyticsTracker get() = component.eventTracker
        val crashReporter: CrashReporter get() = CrashReporter
        val appDirectories: FileStorageImpl get() = component.storage
        val storageMigrator: StorageMigrator get() = component.storageMigrator
        val fileHelper: FileHelper get() = component.fileHelper
        val httpClient: HttpClient get() = component.http
        val jsonSerializer: pellevan.saykit.a.JsonSerializer get() = component.jsonSerializer
        val appScope get() = component.appScope
        /**
         * SourceReader.read takes its IO dispatcher from here.
         */
        val appDispatchers: CoroutineDispatchers get() = component.dispatchers

        // The start's.
        internal val facebookInitializer get() = component.initServices.facebookInitializer
        internal val facebookEventLogger get() = component.initServices.facebookEventLogger
        internal val appState get() = component.initServices.appState
        internal val jsonManager get() = component.initServices.jsonManager
        /**
         * Same tracker as analytics.
         */
        val eventTracker: AnalyticsTracker get() = component.eventTracker
        internal val anrService get() = component.initServices.anrService
        internal val initTimer get() = component.initServices.initTimer
    }
}
