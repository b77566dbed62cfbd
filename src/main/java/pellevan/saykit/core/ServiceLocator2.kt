package pellevan.saykit.core

import pellevan.saykit.SayKit
import pellevan.saykit.SayKitConfig

/**
 * The running SDK's parts, for code that reaches them without a container: attribution, push and
 * the support page.
 */
object ServiceLocator2 {
    private val component: DiComponent
        get() = SayKit.component ?: error("SayKit is not initialized")

    val analyticsService: AnalyticsTracker get() = component.eventTracker
    val advertisingClient: AdjustInitializer get() = component.adjustInitializerLazy.value
    val advertisingClientLazy: Lazy<AdjustInitializer> get() = component.adjustInitializerLazy
    val messagingLazy: Lazy<MessagingImpl> get() = component.messagingLazy
    val coreDepsLazy: Lazy<CoreDependencies> get() = component.coreDepsLazy
    val localConfig: SayKitConfig get() = SayKit.localConfig
    val attributionPrefs: AttributionPrefs get() = component.attributionPrefs
    val dispatchers: CoroutineDispatchers get() = component.dispatchers
    val attributionSender: AttributionSender get() = component.attributionSender
    val logger: Logger2 get() = Logger2
    val httpSource: HttpSource get() = component.httpSource
    val crashReporter: CrashReporter get() = CrashReporter
    val fileReader: AssetFileReader get() = component.assetFileReader
}
