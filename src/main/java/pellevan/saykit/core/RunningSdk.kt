/*
 * Gives code outside the container static access to the running SDK's services. Nothing is cached:
 * each property reads through SayKit's state on every access.
 */
package pellevan.saykit.core

import pellevan.saykit.SayKit
import pellevan.saykit.SayKitConfig

/**
 * The running SDK's parts, for code that reaches them without a container: attribution, push and
 * the support page.
 */
object RunningSdk {
    /**
     * Throws IllegalStateException until SayKit.component is set, so each getter that reads it
     * does too.
     */
    private val component: DiComponent
        get() = SayKit.component ?: error("SayKit is not initialized")

    val analyticsService: AnalyticsTracker get() = component.eventTracker
    /**
     * Reading value builds the initializer if it is not built yet; adjustInitializerLazy hands
     * over the Lazy without doing so.
     */
    val adjustInitializer: AdjustInitializer get() = component.adjustInitializerLazy.value
    val adjustInitializerLazy: Lazy<AdjustInitializer> get() = component.adjustInitializerLazy
    val messagingLazy: Lazy<MessagingImpl> get() = component.messagingLazy
    val coreDepsLazy: Lazy<CoreDependencies> get() = component.coreDepsLazy
    val localConfig: SayKitConfig get() = SayKit.localConfig
    val attributionPrefs: AttributionPrefs get() = component.attributionPrefs
    val dispatchers: CoroutineDispatchers get() = component.dispatchers
    val attributionSender: AttributionSender get() = component.attributionSender
    /**
     * logger and crashReporter are objects and need no component.
     */
    val logger: SharedLog get() = SharedLog
    val httpSource: HttpSource get() = component.httpSource
    val crashReporter: CrashReporter get() = CrashReporter
    val fileReader: AssetFileReader get() = component.assetFileReader
}
