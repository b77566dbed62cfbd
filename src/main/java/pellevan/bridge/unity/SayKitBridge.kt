/*
 * Turns Unity's static calls into SDK calls and sends results back with UnitySendMessage to the
 * object named by UNITY_OBJECT. init starts SayKit in UnityPlayer.currentActivity and then starts
 * one coroutine per SDK flow (localization paths, banner and full-screen ad events), each
 * forwarding its values to Unity. Every other method needs the container init created: those going
 * through run, forward, purchaseProduct and restorePurchases do nothing without it, while the ones
 * calling SayKit directly throw.
 */
package pellevan.bridge.unity

import com.google.gson.Gson
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import pellevan.saykit.SayKit
import pellevan.saykit.SayKitAdDisplayedData
import pellevan.saykit.SayKitAdRevenuePaidData
import pellevan.saykit.SayKitAdShownData
import pellevan.saykit.SayKitConfig
import pellevan.saykit.core.LocalizationText
import pellevan.saykit.core.PurchaseProductHandler
import pellevan.saykit.core.StateJsonLambda

/**
 * Unity's entry to the SDK. Unity calls the static members; results go back to the Unity object
 * [UNITY_OBJECT] through UnitySendMessage, as JSON where they carry data.
 */
object SayKitBridge {
    /**
     * UnitySendMessage finds its receiver by name, so the game's object must be called exactly
     * this.
     */
    const val UNITY_OBJECT = "SayKitBridge"

    /**
     * One Gson instance serves both parsing the config and building every JSON payload.
     */
    private val gson = Gson()

    /**
     * Starts the SDK in Unity's activity; [configJson] holds the fields of [SayKitConfig], and
     * [sessionId] is the game's own session, which app_start reports.
     */
    @JvmStatic
    @JvmOverloads
    fun init(appKey: String, configJson: String?, sessionId: String? = null) {
        // A null or blank config gives all defaults. Because every SayKitConfig parameter has a
        // default, Gson creates it through the no-argument constructor, so fields missing from the
        // JSON keep their defaults; {"disableBanner":true} leaves overrideAnalyticSegment at -1.
        val config = configJson?.takeIf { it.isNotBlank() }
            ?.let { gson.fromJson(it, SayKitConfig::class.java) } ?: SayKitConfig()
        // Registered before SayKit.init so that a config applied during the start is already
        // forwarded.
        SayKit.setRemoteConfigUpdatedCallback { send("OnRemoteConfigUpdated", SayKit.gameSettings) }
        // Each start step reaches Unity as OnInitStateChanged with the enum name, for example
        // "RemoteConfig".
        SayKit.init(UnityPlayer.currentActivity, appKey, config, sessionId) { state ->
            send("OnInitStateChanged", state.name)
        }
        // Without a container there are no flows to forward.
        val component = SayKit.component ?: return
        // UNDISPATCHED starts collecting on the calling thread at once, before init returns,
        // instead of after a dispatch.
        component.appScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Unity reads the stored localization files whose paths it is sent.
            component.localizationManager.localizationsChanged.collect { paths ->
                LocalizationsUpdatedAction(gson.toJson(paths))()
            }
        }
        // Each ad event reaches Unity through its action.
        component.bannerController.run {
            forward(displayedFlow) { BannerAdDisplayedAction(it)() }
            forward(revenuePaidFlow) { BannerAdRevenuePaidAction(it)() }
            forward(shownFlow) { BannerAdShownAction(it)() }
        }
        component.fullscreenAds.run {
            forward(interstitialDisplayedFlow) { InterstitialAdDisplayedAction(it)() }
            forward(interstitialRevenueFlow) { InterstitialAdRevenuePaidAction(it)() }
            forward(interstitialShownFlow) { InterstitialAdShownAction(it)() }
            forward(rewardedDisplayedFlow) { RewardedAdDisplayedAction(it)() }
            forward(rewardedRevenueFlow) { RewardedAdRevenuePaidAction(it)() }
            // Rewarded shows go straight to onAdShown with the format "Rewarded".
            forward(rewardedShownFlow) { onAdShown(it, "Rewarded") }
        }
    }

    /**
     * One coroutine per flow on appScope; it collects for as long as that scope lives.
     */
    private fun <T> forward(flow: Flow<T>, action: (T) -> Unit) {
        val component = SayKit.component ?: return
        component.appScope.launch(start = CoroutineStart.UNDISPATCHED) { flow.collect { action(it) } }
    }

    /** Runs an action of the game's on the SDK's scope. */
    private fun run(action: suspend () -> Unit) {
        // Before init the call is dropped; otherwise the action runs later on the scope's
        // dispatcher and the bridge method returns at once.
        SayKit.component?.appScope?.launch { action() }
    }

    @JvmStatic
    fun showBanner() = run { ShowBannerAction()() }

    @JvmStatic
    fun hideBanner() = run { HideBannerAction()() }

    @JvmStatic
    fun showMediationDebugger() = run { ShowMediationDebuggerAction()() }

    @JvmStatic
    fun enablePremium() = run { EnablePremiumAction()() }

    @JvmStatic
    fun enablePremiumWithFlag(save: Boolean) = run { EnablePremiumWithFlagAction(save)() }

    @JvmStatic
    fun disablePremium() = run { DisablePremiumAction()() }

    @JvmStatic
    fun disablePremiumWithFlag(save: Boolean) = run { DisablePremiumWithFlagAction(save)() }

    /** Unity hears "OnInterstitialClosed" with the placement when it closes; false when none shows. */
    @JvmStatic
    fun showInterstitial(placement: String?): Boolean =
        SayKit.showInterstitial(placement) { send("OnInterstitialClosed", placement.orEmpty()) }

    /** Unity hears "OnRewardedClosed" with whether the reward was earned; false when none shows. */
    @JvmStatic
    fun showRewarded(placement: String?): Boolean =
        SayKit.showRewarded(placement) { rewarded -> send("OnRewardedClosed", rewarded.toString()) }

    /**
     * Answers at once, with no coroutine, from the placement's current rewarded availability.
     */
    @JvmStatic
    fun isRewardedAvailable(placement: String?): Boolean = SayKit.isRewardedAvailable(placement)

    /** The text for [key]; the key itself when no language has it. */
    @JvmStatic
    fun getLocalization(key: String): String =
        LocalizationText.getText(checkNotNull(SayKit.component).localizationManager, key)

    /** Unity listens for deep links from now on; those that came before are sent at once. */
    @JvmStatic
    fun setDeepLinkReceivedCallback() = SayKit.setDeepLinkReceivedCallback { send("OnDeepLinkReceived", it) }

    /** Unity listens for the rewards the player earns in the offerwall. */
    @JvmStatic
    fun setOfferwallRewardReceivedCallback() =
        SayKit.setOfferwallRewardReceivedCallback { send("OnOfferwallRewardReceived", it) }

    /**
     * The opening itself is launched on the SDK's scope.
     */
    @JvmStatic
    fun showOfferwall(placement: String, hideAdsNow: Boolean) = SayKit.showOfferwall(placement, hideAdsNow)

    /** Unity hears "true" when the player sent an issue from the page, else "false". */
    @JvmStatic
    fun showSupportPage(token: String) = SayKit.showSupportPage(token) { send("OnSupportPageClosed", it.toString()) }

    /**
     * The id is stored later, on the SDK's scope.
     */
    @JvmStatic
    fun setExperimentDeviceId(deviceId: String?) = SayKit.setExperimentDeviceId(deviceId)

    /**
     * Sent as {"format":...,"data":{...}} with the data class's fields; Gson leaves out null
     * fields by default, so a null creativeId does not appear.
     */
    fun onAdDisplayed(data: SayKitAdDisplayedData, format: String) =
        send("OnAdDisplayed", gson.toJson(mapOf("format" to format, "data" to data)))

    fun onAdShown(data: SayKitAdShownData, format: String) =
        send("OnAdShown", gson.toJson(mapOf("format" to format, "data" to data)))

    fun onAdRevenuePaid(data: SayKitAdRevenuePaidData, format: String) =
        send("OnAdRevenuePaid", gson.toJson(mapOf("format" to format, "data" to data)))

    /** Sends Unity's live request; the answer goes back as OnLiveRequestResult {request, response}. */
    @JvmStatic
    fun sendLiveRequest(requestName: String?, data: String?) =
        SayKit.sendLiveRequest(requestName, data) { response ->
            send("OnLiveRequestResult", gson.toJson(mapOf("request" to requestName, "response" to response)))
        }

    /**
     * The payload is passed to Unity unchanged.
     */
    fun onLocalizationsUpdated(payload: String) = send("OnLocalizationsUpdated", payload)

    /** Buys the product [payloadJson] names; Unity hears OnPurchaseProduct with the result. */
    @JvmStatic
    fun purchaseProduct(productId: String?, transactionId: String?, orderId: String?, payloadJson: String?) {
        // Before init nothing is bought and Unity hears nothing.
        val component = SayKit.component ?: return
        component.appScope.launch {
            // The handler's result is sent to Unity as it comes, whatever the outcome.
            send("OnPurchaseProduct", PurchaseProductHandler(component.billingComponent, productId, transactionId, orderId, payloadJson)())
        }
    }

    /** Restores the purchases; Unity hears OnRestorePurchases with what the store has. */
    @JvmStatic
    fun restorePurchases() {
        val component = SayKit.component ?: return
        // Whatever StateJsonLambda builds from the billing component is sent unchanged.
        component.appScope.launch { send("OnRestorePurchases", StateJsonLambda(component.billingComponent)()) }
    }

    private fun send(method: String, payload: String) {
        // Every message goes to the same Unity object; only the method name and payload vary.
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, payload)
    }
}
