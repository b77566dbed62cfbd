package pellevan.saykit

import android.content.Context
import kotlinx.coroutines.launch
import pellevan.saykit.core.DiComponent
import pellevan.saykit.core.ExperimentDeviceIdSetter
import pellevan.saykit.core.ExperimentDeviceIdStore
import pellevan.saykit.core.RemoteConfigStore

/**
 * The game's entry to the SDK. [init] makes the container, which creates every part, and starts
 * it; the other members reach the parts through it.
 */
object SayKit {
    @Volatile
    internal var component: DiComponent? = null

    /** The config the game gave at init. */
    var localConfig: SayKitConfig = SayKitConfig()
        private set

    internal var initStateCallback: SayKitInitStateChangedCallback? = null

    /** Starts the SDK once; a later call is ignored. */
    @JvmStatic
    @JvmOverloads
    fun init(
        context: Context,
        appKey: String,
        config: SayKitConfig = SayKitConfig(),
        callback: SayKitInitStateChangedCallback? = null,
    ) {
        synchronized(this) {
            if (component != null) return
            localConfig = config
            initStateCallback = callback
            component = DiComponent(context, appKey).also { it.start() }
        }
    }

    /** Called each time a new remote config is in use; [gameSettings] then holds its game part. */
    @JvmStatic
    fun setRemoteConfigUpdatedCallback(callback: Runnable?) {
        RemoteConfigStore.remoteConfigCallback = callback?.let { { it.run() } }
    }

    /** The game_settings part of the remote config in use, as JSON. */
    @JvmStatic
    val gameSettings: String get() = RemoteConfigStore.config.gameSettingsJson

    /** The text for [key], with {1}..{5} filled from the parameters given. */
    @JvmStatic
    @JvmOverloads
    fun getLocalization(
        key: String,
        p1: String? = null,
        p2: String? = null,
        p3: String? = null,
        p4: String? = null,
        p5: String? = null,
    ): SayKitLocalization = checkNotNull(component) { "SayKit is not initialized" }
        .localizationManager.getLocalization(key, p1, p2, p3, p4, p5)

    private val sdk: DiComponent get() = checkNotNull(component) { "SayKit is not initialized" }

    /** The device id the game's experiments know the player by. */
    val experimentDeviceId = ExperimentDeviceIdStore()

    @JvmStatic
    fun setExperimentDeviceId(deviceId: String?) {
        sdk.appScope.launch { ExperimentDeviceIdSetter(deviceId).run() }
    }

    /** Gets the deep links the game is opened with; those that came before it are handed to it now. */
    @JvmStatic
    fun setDeepLinkReceivedCallback(callback: SayKitDeepLinkReceivedCallback?) {
        val handler = sdk.deepLinkHandler
        sdk.runBlock(sdk.dispatchers.main) {
            handler.callback = callback
            if (callback != null) handler.processPendingLinks()
        }
    }

    /** Gets the rewards the player earns in the offerwall. */
    @JvmStatic
    fun setOfferwallRewardReceivedCallback(callback: SayKitOfferwallRewardReceivedCallback?) {
        sdk.offerwallManager._rewardReceivedCallback = callback
    }

    /** Opens the offerwall at [placement], when the config enables it and it is not open yet. */
    @JvmStatic
    fun showOfferwall(placement: String, hideAdsNow: Boolean) {
        sdk.appScope.launch { sdk.offerwallManager.showOfferwall(placement, hideAdsNow) }
    }

    /** Opens the support page for the player's [token]; [callback] hears how it closed. */
    @JvmStatic
    @JvmOverloads
    fun showSupportPage(token: String, callback: SayKitSupportPageClosedCallback? = null) {
        sdk.supportRouterLazy.value.open(token, callback)
    }
}
