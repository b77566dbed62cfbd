/*
 * Coordinates the offerwall feature. It exposes the shared CoreDependencies through the
 * OfferwallDependencies getters, and each getter re-reads dependencies on every access. Both
 * initOfferwall and showOfferwall do nothing when the runtime config's sk_ofw_type is zero or
 * less. showOfferwall starts OfferwallActivity and records the shown flag in sdkState. Reward
 * results come in through callRewardReceivedCallback, which runs the registered callback on the
 * shared scope.
 */
package pellevan.saykit.core

import android.content.Context
import android.content.Intent
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pellevan.saykit.SayKitOfferwallRewardReceivedCallback
import pellevan.saykit.feature.offerwall.OfferwallActivity

internal class OfferwallManager(private val dependencies: CoreDependencies): OfferwallApi, OfferwallDependencies {
    override val scope: CoroutineScope get() = dependencies.scope
    override val offerwall: Offerwall get() = dependencies.offerwall
    override val loggerProvider: SdkLogger get() = dependencies.loggerProvider
    override val settingsProvider: SettingsProvider get() = dependencies.settingsProvider
    override val sdkState: SdkState get() = dependencies.sdkState
    override val platformProvider: PlatformProvider get() = dependencies.platformProvider
    override val context: Context get() = dependencies.context
    override val activityProvider: ActivityProvider get() = dependencies.activityProvider

    // Kept in the SDK's state, where the full-screen ads read it.
    var offerwallShown: Boolean
        get() = sdkState.offerwallShown
        set(value) = sdkState.setOfferwallShown(value)

    var rewardReceivedCallback: SayKitOfferwallRewardReceivedCallback? = null

    suspend fun initOfferwall() {
        val offerwallType = sdkState.config.runtime.sk_ofw_type
        if (offerwallType <= 0) return
        loggerProvider.w("[OfferwallManager][init]")
        // prepare is handed to runTask. Only after a five-second suspension is runOfferwall
        // called.
        runTask { offerwall.prepare() }
        delay(5.seconds)
        offerwall.runOfferwall()
    }

    suspend fun showOfferwall(placement: String, hideAdsNow: Boolean) {
        loggerProvider.w("[OfferwallManager][show] placement=$placement, noAds=$hideAdsNow")
        val offerwallType = sdkState.config.runtime.sk_ofw_type
        if (offerwallType <= 0) return
        // The flag blocks any further start until something else clears it. It is set only after
        // startActivity returns, so a throwing start leaves it false.
        if (offerwallShown) return
        val activity = activityProvider.awaitActivity()
        val intent = Intent(context, OfferwallActivity::class.java).apply {
            putExtra("no_ads", hideAdsNow)
            putExtra("placement", placement)
        }
        activity.startActivity(intent)
        offerwallShown = true
    }

    fun callRewardReceivedCallback(json: String) {
        val description = "[OfferwallManager][callRewardReceivedCallback] json=$json"
        loggerProvider.w(description)
        // The callback is read inside the launched coroutine, so a callback assigned just after
        // this call may still receive the reward. Exceptions from onReward are logged, not
        // rethrown.
        scope.launch {
            rewardReceivedCallback?.let {
                runCatching {
                    it.onReward(json)
                    loggerProvider.w("[OfferwallManager][callRewardReceivedCallback] callback success")
                }.getOrElse {
                    loggerProvider.w("[OfferwallManager][callRewardReceivedCallback] callback exception: ${it.stackTraceToString()}")
                }
            } ?: run {
                loggerProvider.w("[OfferwallManager][callRewardReceivedCallback] callback error: No callback")
            }
        }
    }
}
