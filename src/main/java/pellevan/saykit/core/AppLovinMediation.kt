/*
 * Configures AppLovin MAX mediation from the remote ad settings, then initializes the SDK and
 * publishes it through sdkState. initialize reads the trimmed ad unit IDs into the class fields
 * and builds the selective-init list and the cache-disable list from them. It sets SDK extra
 * parameters, waits for the SDK's init callback, optionally registers Amazon APS, and starts flows
 * that log waterfall analytics. The ID fields and sdkState are shared state, and they are only
 * meaningful after initialize has run.
 */
package pellevan.saykit.core

import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import com.google.gson.reflect.TypeToken

import kotlin.coroutines.resume

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.suspendCancellableCoroutine

import pellevan.shared.util.trimOrNullIfBlank

/**
 * Every member of MediationDependencies (context, analytics(), configProvider(), scope() and the
 * ad managers) is delegated to dependencies, so this class reads all its collaborators through
 * that one object.
 */
class AppLovinMediation(
    val dependencies: MediationDependencies
) : AdSettings,
    MediationDependencies by dependencies {

    companion object {

        /**
         * Chooses LEADER on tablets and BANNER otherwise; adFormat calls it lazily.
         */
        fun selectAdFormat(mediation: AppLovinMediation): MaxAdFormat {
            return if (AppLovinSdkUtils.isTablet(mediation.context)) {
                MaxAdFormat.LEADER
            } else {
                MaxAdFormat.BANNER
            }
        }

        /**
         * Logs one analytics event per finished waterfall. value is the total duration in
         * milliseconds truncated to Int, count is the number of entries, and details is the JSON
         * of the per-entry events, or null if serialization failed.
         */
        fun sendWaterfallEvent(
            mediation: AppLovinMediation,
            waterfall: WaterfallHolder,
            eventName: String
        ) {
            // If the waterfall has no result yet, nothing is logged.
            val result = waterfall.result ?: return
            Analytics.logEvent(
                analytics = mediation.analytics(),
                name = eventName,
                value = result.duration.inWholeMilliseconds.toInt(),
                count = result.entries.size,
                details = mediation.serializeWaterfallNetworks(
                    ArrayList(
                        result.entries.map { entry ->
                            WaterfallNetworkEvent(
                                network = entry.network,
                                adUnitId = entry.adUnitId,
                                cpm = entry.price,
                                duration = entry.duration.inWholeMilliseconds,
                                status = entry.status,
                                error = entry.error
                            )
                        }
                    )
                ),
                extra = waterfall.copy().toString()
            )
        }
    }

    /**
     * The Amazon slot IDs stay null unless initialize finds APS enabled with a non-blank app ID.
     */
    var amazonBannerLeaderSlotId: String? = null

    var amazonBannerSlotId: String? = null

    var amazonInterstitialSlotId: String? = null

    var amazonRewardedSlotId: String? = null

    /**
     * For each format, a non-empty config list takes priority over the single-ID setting, and the
     * field is null when neither gives a non-blank value.
     */
    var nativeAdUnitIds: List<String>? = null

    var bannerAdUnitIds: List<String>? = null

    var interstitialAdUnitIds: List<String>? = null

    /**
     * The post, pre and lite IDs hold the trimmed config values and are null when a value is blank
     * or missing.
     */
    var interstitialPostId: String? = null

    var interstitialPreId: String? = null

    var interstitialLiteId: String? = null

    var rewardedAdUnitIds: List<String>? = null

    var rewardedPostId: String? = null

    var rewardedPreId: String? = null

    /**
     * Stays null if MAX is disabled in config, because initialize returns early; otherwise it is
     * set only as the last step of initialize.
     */
    val sdkState: MutableStateFlow<AppLovinSdk?> = MutableStateFlow(null)

    /**
     * Evaluated once, on first access, so the tablet check is not repeated afterwards.
     */
    val adFormat = lazy { selectAdFormat(this) }

    /**
     * Both getters read the config provider again on every access instead of caching a snapshot.
     */
    val adsSettings get() = configProvider().config.ads_settings

    val runtimeSettings get() = configProvider().config.runtime

    /**
     * The interstitial is ready if any loaded ad is ready, or the post-bidding loader is ready, or
     * pre-bidding is allowed and its loader is ready, or the lite loader holds a ready ad. The
     * checks short-circuit in that order.
     */
    val isInterstitialReady get() =
        interstitialAds().let {
            it.ads.any { ad ->
                ad.isReady
            } ||
                it.deps.getPostBiddingLoader().isReady() || (
                    it.isPreBiddingAllowed(false) &&
                        it.deps.getPreBiddingLoader().isReady()
                    ) ||
                it.deps.getLiteLoader().interstitialAd?.isReady == true
        }

    /**
     * The rewarded pre-bid store counts as ready only once preBidDone is set, or when
     * pre_bidding_await is not one, so awaiting pre-bidding hides its ad until bidding completes.
     */
    val isRewardedReady get() =
        rewardedAds().let {
            it.loaders.any { loader ->
                loader.isReady
            } ||
                it.dependencies.getRewardedAdStore().isReady() || (
                    (
                        it.preBidDone ||
                            !it.dependencies.configProvider().config.ads_settings.pre_bidding_await.isOne()
                        ) &&
                        it.dependencies.getRewardedPreBidStore().isReady()
                    )
        }

    /**
     * The TypeToken gives Gson the generic list type. Any Throwable is recorded in Crashlytics and
     * logged as sk_exception, and the method returns null so the caller still logs its event, just
     * without details.
     */
    fun serializeWaterfallNetworks(
        list: ArrayList<WaterfallNetworkEvent>
    ): String? =
        try {
            jsonSerializer().gson.toJson(
                list,
                object : TypeToken<List<WaterfallNetworkEvent>>() {}.type
            )
        } catch (e: Throwable) {
            crashReporter().crashlytics.recordException(e)
            Analytics.logEvent(
                analytics = analytics(),
                name = "sk_exception",
                details = "[AdMediation][serializeWaterfallNetworks] list=$list",
                extra = e.message
            )
            null
        }

    suspend fun showMediationDebugger() {
        sdkState.awaitNotNull().showMediationDebugger()
    }

    suspend fun initialize() {
        // These crash keys are set before the enabled check, so crash reports carry them even when
        // MAX is turned off.
        crashReporter().crashlytics.setCustomKey("mediation", "maxsdk")
        crashReporter().crashlytics.setCustomKey("maxsdk_version", AppLovinSdk.VERSION)
        // When MAX is disabled, the method logs sk_mediation_error and returns before any ID field
        // is assigned or the SDK is touched.
        if (!adsSettings.maxsdk_enabled.isOne()) {
            Analytics.logEvent(analytics = analytics(), name = "sk_mediation_error")
            return
        }
        val nativeId = adsSettings.maxsdk_native_id?.trimOrNullIfBlank()
        // Blank entries are dropped, and a list left empty becomes null so the single ID is used.
        // For example, [" ", "a"] gives ["a"], while [" "] falls back to maxsdk_native_id.
        val nativeIds = adsSettings.maxsdk_native_ids?.map {
            it.trimOrNullIfBlank()
        }?.filterNotNull()?.takeIf {
            it.isNotEmpty()
        }
        val bannerId = adsSettings.maxsdk_banner_id?.trimOrNullIfBlank()
        val bannerIds = adsSettings.maxsdk_banner_ids?.map {
            it.trimOrNullIfBlank()
        }?.filterNotNull()?.takeIf {
            it.isNotEmpty()
        }
        nativeAdUnitIds = nativeIds ?: nativeId?.let { listOf(it) }
        bannerAdUnitIds = bannerIds ?: bannerId?.let { listOf(it) }
        val interstitialId = adsSettings.maxsdk_interstitial_id?.trimOrNullIfBlank()
        val interstitialIds = adsSettings.maxsdk_interstitial_ids?.map {
            it.trimOrNullIfBlank()
        }?.filterNotNull()?.takeIf {
            it.isNotEmpty()
        }
        val interstitialPost = adsSettings.maxsdk_interstitial_post_id?.trimOrNullIfBlank()
        val interstitialPre = adsSettings.maxsdk_interstitial_pre_id?.trimOrNullIfBlank()
        val interstitialLite = adsSettings.interstitial_lite_id?.trimOrNullIfBlank()
        interstitialAdUnitIds = interstitialIds ?: interstitialId?.let { listOf(it) }
        interstitialPostId = interstitialPost
        interstitialPreId = interstitialPre
        interstitialLiteId = interstitialLite
        val rewardedId = adsSettings.maxsdk_rewarded_id?.trimOrNullIfBlank()
        val rewardedIds = adsSettings.maxsdk_rewarded_ids?.map {
            it.trimOrNullIfBlank()
        }?.filterNotNull()?.takeIf {
            it.isNotEmpty()
        }
        val rewardedPost = adsSettings.maxsdk_rewarded_post_id?.trimOrNullIfBlank()
        val rewardedPre = adsSettings.maxsdk_rewarded_pre_id?.trimOrNullIfBlank()
        rewardedAdUnitIds = rewardedIds ?: rewardedId?.let { listOf(it) }
        rewardedPostId = rewardedPost
        rewardedPreId = rewardedPre
        // Ad units passed for selective init: interstitial, rewarded, native, then banner
        val adUnitIds = if (!runtimeSettings.disable_selective_init.isOne()) {
            val interstitial = interstitialAdUnitIds.append(interstitialPostId)
                .append(interstitialPreId)
                .append(interstitialLiteId)
            val rewarded = rewardedAdUnitIds.append(rewardedPostId)
                .append(rewardedPreId)
            // This is null-aware concatenation. When both lists exist they are joined; otherwise
            // whichever is non-null is kept, and the result is null only when both are null. For
            // example, interstitial [i1] with rewarded null gives [i1].
            val ads = if (interstitial != null && rewarded != null) interstitial + rewarded else rewarded ?: interstitial
            val nativeUnits = nativeAdUnitIds
            val withNative = if (ads != null && nativeUnits != null) ads + nativeUnits else nativeUnits ?: ads
            val bannerUnits = bannerAdUnitIds
            if (withNative != null && bannerUnits != null) withNative + bannerUnits else bannerUnits ?: withNative
        } else {
            // With selective init disabled, adUnitIds is null, so setAdUnitIds is skipped when the
            // configuration is built.
            null
        }
        // This raw comma-joined config value is used only as the extra field of the analytics
        // event below.
        val disableAdUnitCache = runtimeSettings.disable_ad_unit_cache?.joinToString(",")
        val interstitialCache = interstitialAdUnitIds.append(interstitialPostId)
            .append(interstitialPreId)
            .append(interstitialLiteId)
        val rewardedCache = rewardedAdUnitIds.append(rewardedPostId)
            .append(rewardedPreId)
        // 1 = interstitial units, 2 = rewarded units, 3 = both
        val maxCache = when (runtimeSettings.disable_max_cache) {
            1 -> interstitialCache
            2 -> rewardedCache
            3 -> if (interstitialCache != null && rewardedCache != null) {
                interstitialCache + rewardedCache
            } else {
                rewardedCache ?: interstitialCache
            }
            else -> null
        }
        val adUnitCache = runtimeSettings.disable_ad_unit_cache
        // This merges the MAX-derived units with the configured disable list using the same
        // null-aware concatenation.
        val b2b = if (maxCache != null && adUnitCache != null) maxCache + adUnitCache else adUnitCache ?: maxCache
        // toSet removes duplicates before joining. For example, maxCache [a, b] with adUnitCache
        // [b, c] gives "a,b,c", and the value is null when both sources are null.
        val maxDisableAdUnitCachePlain = b2b
            ?.toSet()
            ?.joinToString(",")
        // This logs the effective cache-disable setting before the SDK is initialized.
        Analytics.logEvent(
            analytics = analytics(),
            name = "sk_disable_max_cache",
            value = runtimeSettings.disable_max_cache,
            details = maxDisableAdUnitCachePlain,
            extra = disableAdUnitCache
        )
        // Maps network keys from the config to MAX adapter class names
        val adapterNames = adsSettings.disabled_networks?.trimOrNullIfBlank()
            ?.split(",")
            ?.mapNotNull {
                // Entries are compared exactly as split, without trimming, so an unknown or
                // space-padded key maps to null and is dropped.
                when (it) {
                    "bytedance" -> "com.applovin.mediation.adapters.ByteDanceMediationAdapter"
                    "saypromo" -> "com.applovin.mediation.adapters.PelleVanMediationAdapter"
                    "amazon" -> "com.applovin.mediation.adapters.AmazonAdMarketplaceMediationAdapter"
                    "hyprmx" -> "com.applovin.mediation.adapters.HyprMXMediationAdapter"
                    "inmobi" -> "com.applovin.mediation.adapters.InMobiMediationAdapter"
                    "moloco" -> "com.applovin.mediation.adapters.MolocoMediationAdapter"
                    "ironsource" -> "com.applovin.mediation.adapters.IronSourceMediationAdapter"
                    "smaato" -> "com.applovin.mediation.adapters.SmaatoMediationAdapter"
                    "vungle" -> "com.applovin.mediation.adapters.VungleMediationAdapter"
                    "inneractive" -> "com.applovin.mediation.adapters.InneractiveMediationAdapter"
                    "bigoAds" -> "com.applovin.mediation.adapters.BigoAdsMediationAdapter"
                    "yso" -> "com.applovin.mediation.adapters.YsoNetworkMediationAdapter"
                    "line" -> "com.applovin.mediation.adapters.LineMediationAdapter"
                    "admob" -> "com.applovin.mediation.adapters.GoogleMediationAdapter"
                    "ogury" -> "com.applovin.mediation.adapters.OguryPresageMediationAdapter"
                    "unity" -> "com.applovin.mediation.adapters.UnityAdsMediationAdapter"
                    "bidmachine" -> "com.applovin.mediation.adapters.BidMachineMediationAdapter"
                    "facebook" -> "com.applovin.mediation.adapters.FacebookMediationAdapter"
                    "admob_manager" -> "com.applovin.mediation.adapters.GoogleAdManagerMediationAdapter"
                    "mintegral" -> "com.applovin.mediation.adapters.MintegralMediationAdapter"
                    "chartboost" -> "com.applovin.mediation.adapters.ChartboostMediationAdapter"
                    else -> null
                }
            }
            ?.joinToString(",")
            ?.trimOrNullIfBlank()
        // The builder takes the SDK key from config, and it receives the unit list only when
        // selective init produced one.
        val configuration = AppLovinSdkInitializationConfiguration.builder(adsSettings.maxsdk_key, context)
            .setMediationProvider("max")
            .apply {
                adUnitIds?.let(this::setAdUnitIds)
            }.build()
        // The extra parameters and user identifier are set before initializeSdk, so they are
        // already in place when the SDK initializes.
        val sdk = AppLovinSdk.getInstance(context)
        sdk.settings.apply {
            setExtraParameter("disable_b2b_ad_unit_ids", maxDisableAdUnitCachePlain)
            setExtraParameter(runtimeSettings.max_disable_adapter_key, adapterNames)
            setUserIdentifier(userInfo().userId)
        }
        // This suspends until the SDK's init callback fires, so the debug and Amazon steps run
        // only after initialization.
        initializeSdk(
            sdk = sdk,
            initializationConfiguration = configuration
        )
        // In debug mode the mediation debugger is opened and creative debugging and verbose
        // logging are switched on, all after init.
        if (runtimeSettings.debug_mediation.isOne()) {
            sdk.showMediationDebugger()
            sdk.settings.apply {
                setCreativeDebuggerEnabled(true)
                setVerboseLogging(true)
            }
        }

        adsSettings.run {
            // return@run leaves only this block, so a missing APS setup still lets the waterfall
            // flows and sdkState assignment run.
            if (!amazon_aps_enabled.isOne()) return@run
            val appId = amazon_aps_app_id?.trimOrNullIfBlank() ?: return@run
            amazonBannerLeaderSlotId = amazon_aps_banner_leader_slot_id?.trimOrNullIfBlank()
            amazonBannerSlotId = amazon_aps_banner_slot_id?.trimOrNullIfBlank()
            amazonInterstitialSlotId = amazon_aps_inter_slot_id?.trimOrNullIfBlank()
            amazonRewardedSlotId = amazon_aps_rewarded_slot_id?.trimOrNullIfBlank()
            amazonAds().let {
                // The MAX network info is set on the Amazon manager before AdRegistration is set
                // up with the app ID and MRAID settings.
                it.adNetworkInfo = DTBAdNetworkInfo(DTBAdNetwork.MAX)
                AdRegistration.getInstance(
                    appId, it.dependencies.context
                )
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
                AdRegistration.setMRAIDSupportedVersions(
                    arrayOf("1.0", "2.0", "3.0")
                )
            }
        }
        // The filter reads bannerAdUnitIds on each event. Banner events with no result are not
        // filtered here, but sendWaterfallEvent ignores them.
        bannerAds()
            .events
            .filterIsInstance<WaterfallEvent>()
            .filter { it.adUnitId in bannerAdUnitIds.orEmpty() }
            .onEach { sendWaterfallEvent(this, it.waterfall, it.eventName) }
            .launchIn(scope())
        // Only interstitial waterfalls that have a result and belong to a configured interstitial
        // unit are logged. The post, pre and lite IDs are not in this list.
        interstitialAds()
            .reloadEvents
            .filterIsInstance<WaterfallEvent>()
            .filter { it.waterfall.result != null }
            .filter { it.adUnitId in interstitialAdUnitIds.orEmpty() }
            .onEach { sendWaterfallEvent(this, it.waterfall, it.eventName) }
            .launchIn(scope())
        rewardedAds()
            .adEvents
            .filterIsInstance<WaterfallEvent>()
            .filter { it.waterfall.result != null }
            .filter { it.adUnitId in rewardedAdUnitIds.orEmpty() }
            .onEach { sendWaterfallEvent(this, it.waterfall, it.eventName) }
            .launchIn(scope())
        // Publishing the SDK last means any reader of sdkState sees it only after settings, init,
        // Amazon setup and the analytics flows are in place.
        sdkState.value = sdk
    }

    /**
     * This turns the SDK's callback-based initialize into a suspending call that resumes with the
     * resulting configuration.
     */
    suspend fun initializeSdk(
        sdk: AppLovinSdk,
        initializationConfiguration: AppLovinSdkInitializationConfiguration?
    ) {
        suspendCancellableCoroutine<AppLovinSdkConfiguration> { continuation ->
            sdk.initialize(
                initializationConfiguration
            ) {
                continuation.resume(it)
            }
        }.let {
            // The SDK-reported country code is stored trimmed, and it becomes null when blank.
            countryCode.countryCode = it.countryCode.trimOrNullIfBlank()
        }
    }
}
