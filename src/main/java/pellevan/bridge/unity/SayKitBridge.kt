package pellevan.bridge.unity

import com.google.gson.Gson
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.CoroutineStart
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
    const val UNITY_OBJECT = "SayKitBridge"

    private val gson = Gson()

    /** Starts the SDK in Unity's activity; [configJson] holds the fields of [SayKitConfig]. */
    @JvmStatic
    fun init(appKey: String, configJson: String?) {
        val config = configJson?.takeIf { it.isNotBlank() }
            ?.let { gson.fromJson(it, SayKitConfig::class.java) } ?: SayKitConfig()
        SayKit.setRemoteConfigUpdatedCallback { send("OnRemoteConfigUpdated", SayKit.gameSettings) }
        SayKit.init(UnityPlayer.currentActivity, appKey, config) { state ->
            send("OnInitStateChanged", state.name)
        }
        val component = SayKit.component ?: return
        component.appScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Unity reads the stored localization files whose paths it is sent.
            component.localizationManager.localizationsChanged.collect { paths ->
                LocalizationsUpdatedAction(gson.toJson(paths))()
            }
        }
    }

    /** The text for [key]; the key itself when no language has it. */
    @JvmStatic
    fun getLocalization(key: String): String =
        LocalizationText.getText(checkNotNull(SayKit.component).localizationManager, key)

    fun onAdDisplayed(data: SayKitAdDisplayedData, format: String) =
        send("OnAdDisplayed", gson.toJson(mapOf("format" to format, "data" to data)))

    fun onAdShown(data: SayKitAdShownData, format: String) =
        send("OnAdShown", gson.toJson(mapOf("format" to format, "data" to data)))

    fun onAdRevenuePaid(data: SayKitAdRevenuePaidData, format: String) =
        send("OnAdRevenuePaid", gson.toJson(mapOf("format" to format, "data" to data)))

    fun onLocalizationsUpdated(payload: String) = send("OnLocalizationsUpdated", payload)

    /** Buys the product [payloadJson] names; Unity hears OnPurchaseProduct with the result. */
    @JvmStatic
    fun purchaseProduct(productId: String?, transactionId: String?, orderId: String?, payloadJson: String?) {
        val component = SayKit.component ?: return
        component.appScope.launch {
            send("OnPurchaseProduct", PurchaseProductHandler(component.billingComponent, productId, transactionId, orderId, payloadJson)())
        }
    }

    /** Restores the purchases; Unity hears OnRestorePurchases with what the store has. */
    @JvmStatic
    fun restorePurchases() {
        val component = SayKit.component ?: return
        component.appScope.launch { send("OnRestorePurchases", StateJsonLambda(component.billingComponent)()) }
    }

    private fun send(method: String, payload: String) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, payload)
    }
}
