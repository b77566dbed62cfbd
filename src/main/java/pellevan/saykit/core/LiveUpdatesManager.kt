/*
 * Holds the live-tuned ad settings (floor and network lists, coefficients, post-bid and
 * lite-interstitial states) and turns video ad load, impression and timer reports into events run
 * on a coroutine scope. Incoming commands reach onEvent, which dispatches each event type to an
 * updater while holding one lock. The post-bid and lite-interstitial updaters merge new values
 * with the old ones, and the floor updater replaces a list only with a non-empty one. Some changes
 * are sent to analytics as previous and current JSON. The ad code reads the settings through the
 * getters, most of which read under the same lock, and can also watch post-bid state as a
 * StateFlow.
 */
package pellevan.saykit.core

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import kotlin.time.Duration
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import pellevan.shared.util.clear

/**
 * Serves the LiveUpdatesSource getters and report methods, and delegates the
 * LiveUpdatesDependencies members to context, which is also kept as dependencies.
 */
class LiveUpdatesManager(context: SdkContext) : LiveUpdatesSource, LiveUpdatesDependencies by context {

    private val dependencies: LiveUpdatesDependencies = context

    /**
     * Stays null until the first updatePostBidState call, so collectors of getPostBidState see
     * null first.
     */
    private val postBidState = MutableStateFlow<PostBiddingConfig?>(null)

    /**
     * Receives BroadcastEvent from onEvent through tryEmit; with one extra slot and DROP_OLDEST,
     * tryEmit does not fail and a slow collector loses older unread events, and since replay is
     * zero an event sent with no collectors is lost.
     */
    val events = MutableSharedFlow<LiveUpdatesEvent>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Guards the settings for onEvent, the locked updaters and the getters; getLock hands this
     * same object out.
     */
    private val lock = Any()

    /**
     * Written by videoAdLoaded and read together by timerTick to build a TimerEvent.
     */
    private var lastAdType: AdType? = null
    private var lastAdInfo: LiveUpdatesAdInfo? = null
    /**
     * Set from AdClosedEvent and reset to false by onAdClosed.
     */
    private var adClosed: Boolean = false

    /**
     * Per-type whole-second counts from the latest load, reused by the next impression of that
     * type; null until that type first loads.
     */
    private var interstitialCount: Int? = null
    private var rewardedCount: Int? = null

    /**
     * Replaced as a whole by each StateEvent, nulls included.
     */
    private var liveUpdatesState = LiveUpdatesStateHolder(null, null, null, null)

    /**
     * Raw strings; the getters parse them with floats() on each read, and updateFloors replaces
     * them only with non-empty lists, so once set they never return to null.
     */
    private var interstitialFloor: List<String>? = null
    private var rewardedFloor: List<String>? = null
    private var interstitialNetworks: List<String>? = null
    private var confidenceNetworks: List<String>? = null
    private var bannerFloor: List<String>? = null
    private var nativeFloor: List<String>? = null

    /**
     * Null until a BannerFloorCoefficientEvent or PostBidCoefficientEvent sets them.
     */
    private var bannerFloorCoefficient: Float? = null
    private var postBidCoefficient: Float? = null

    private var interstitialLiteState: InterstitialLiteState? = null

    /**
     * Both jobs start only if the feature is enabled at construction; later isEnabled results do
     * not start or stop them.
     */
    init {
        context.lazyLogger.value.log("[LiveUpdates][Manager] enabled=${isEnabled()}")
        if (isEnabled()) {
            context.lazyScope.value.launch(block = LiveUpdatesStartJob(this, null))
            context.lazyScope.value.launch(block = LiveUpdatesWatchJob(this, null))
        }
    }

    /**
     * Reads ConfigStore.current on every call, so a config change affects the report methods from
     * the next call on.
     */
    fun isEnabled(): Boolean {
        return !BoolCodes.isTrue(ConfigStore.current.runtime.disable_cv_manager)
    }

    /**
     * Only Interstitial and Rewarded loads build an event; any other type returns at the first
     * when.
     */
    fun videoAdLoaded(type: AdType, adInfo: AdInfo, isReload: Boolean, globalCount: Int, sessionCount: Int, doubleCpm: Double?) {
        if (!isEnabled()) return
        dependencies.logger().log(
            "[LiveUpdates][Manager][videoAdLoaded] type=$type" +
                ", adInfo=$adInfo" +
                ", isReload=$isReload" +
                ", globalCount=$globalCount" +
                ", sessionCount=$sessionCount" +
                ", doubleCpm=$doubleCpm"
        )

        // Set before the type filter, so a banner load changes the type the next timer tick
        // reports while lastAdInfo still describes the previous video ad.
        lastAdType = type

        val networks = when (type) {
            AdType.Interstitial -> currentInterstitialNetworks()
            AdType.Rewarded -> currentConfidenceNetworks()
            else -> return
        }

        // Whole seconds from timeDiffer for adInfo.loadTime, truncated: a difference of 90.7
        // seconds gives 90.
        val count = dependencies.timeDiffer.getDiff(adInfo.loadTime).inWholeSeconds.toInt()
        when (type) {
            AdType.Interstitial -> interstitialCount = count
            AdType.Rewarded -> rewardedCount = count
            else -> return
        }

        val info = LiveUpdatesAdInfo(
            adInfo.ad.networkName,
            adInfo.adUnitType,
            adInfo.ad.revenue,
            adInfo.floor,
            adInfo.floorIndex,
            networks,
            count,
            globalCount,
            sessionCount,
        )
        lastAdInfo = info

        // Only the interstitial event carries doubleCpm.
        val event = when (type) {
            AdType.Interstitial -> InterstitialLoaded(isReload, info, doubleCpm)
            AdType.Rewarded -> RewardedLoaded(isReload, info)
            else -> return
        }
        // launch returns at once, so the event is handled after this method returns.
        dependencies.scope().launch(block = VideoAdLoadedJob(this, event, null))
    }

    /**
     * Builds the same ad info as a load but does not touch lastAdType or lastAdInfo.
     */
    fun videoAdImpression(type: AdType, adInfo: AdInfo, replaceReason: String?, globalCount: Int, sessionCount: Int) {
        if (!isEnabled()) return

        dependencies.logger().log(
            "[LiveUpdates][Manager][videoAdImpression] type=$type" +
                ", adInfo=$adInfo" +
                ", replaceReason=$replaceReason" +
                ", globalCount=$globalCount" +
                ", sessionCount=$sessionCount"
        )

        val networks = when (type) {
            AdType.Interstitial -> currentInterstitialNetworks()
            AdType.Rewarded -> currentConfidenceNetworks()
            else -> return
        }

        // Reuses the count stored by the last load of this type, which is null if that type has
        // not loaded yet.
        val count = when (type) {
            AdType.Interstitial -> interstitialCount
            AdType.Rewarded -> rewardedCount
            else -> return
        }

        val info = LiveUpdatesAdInfo(
            adInfo.ad.networkName,
            adInfo.adUnitType,
            adInfo.ad.revenue,
            adInfo.floor,
            adInfo.floorIndex,
            networks,
            count,
            globalCount,
            sessionCount,
        )

        val event = when (type) {
            AdType.Interstitial -> InterstitialImpression(replaceReason, info)
            AdType.Rewarded -> RewardedImpression(info)
            else -> return
        }
        dependencies.scope().launch(block = VideoAdImpressionJob(this, event, null))
    }

    /** A timer ping names the ad last loaded. */
    fun timerTick() {
        if (!isEnabled()) return
        // The timer event goes through the same job as a load event.
        val event = synchronized(lock) { TimerEvent(lastAdType, lastAdInfo) }
        dependencies.scope().launch(block = VideoAdLoadedJob(this, event, null))
    }

    // The ad code reads the settings and reports its ads under the LiveUpdatesSource names.
    override fun getLock(): Any = lock
    /**
     * Only the read of the raw list is locked; parsing happens after the lock is released.
     */
    override fun getBannerFloors(): List<Float>? = currentBannerFloor().floats()
    /**
     * floats() keeps the parsable entries: [" 1.5", "x", "2"] gives [1.5, 2.0], and a list with
     * nothing parsable gives null.
     */
    override fun getNativeBiddingFloors(): List<Float>? = synchronized(lock) { nativeFloor }.floats()
    override fun getInterstitialFloors(): List<Float>? = synchronized(lock) { interstitialFloor }.floats()
    override fun getInterstitialNetworks(): List<String>? = currentInterstitialNetworks()
    override fun getRewardedFloors(): List<Float>? = synchronized(lock) { rewardedFloor }.floats()
    override fun getConfidenceNetworks(): List<String>? = currentConfidenceNetworks()
    override fun getPostBidCoefficient(): Float? = synchronized(lock) { postBidCoefficient }
    override fun getBannerFloorCoefficient(): Float? = synchronized(lock) { bannerFloorCoefficient }
    override fun getInterstitialLiteState(): InterstitialLiteState? = synchronized(lock) { interstitialLiteState }
    /**
     * Alias of getInterstitialLiteState.
     */
    override fun getLiteInterstitialState(): InterstitialLiteState? = getInterstitialLiteState()
    /**
     * Hands out the flow itself, so a collector sees each later change without taking the lock.
     */
    override fun getPostBidState(): StateFlow<PostBiddingConfig?> = postBidState
    // No live command sets replacements or skip times.
    override fun isLiveReplaceEnabled(): Boolean = false
    override fun getSkipOverrides(): SkipOverrides = SkipOverrides(null, null, null, null)
    /**
     * Both overrides forward to the public report methods, so they share the enabled check.
     */
    override fun postBid(type: AdType, adInfo: AdInfo, isReload: Boolean, globalCount: Int, sessionCount: Int, doubleCpm: Double?) =
        videoAdLoaded(type, adInfo, isReload, globalCount, sessionCount, doubleCpm)
    override fun onVideoAdImpression(type: AdType, adInfo: AdInfo, replaceReason: String?, globalCount: Int, sessionCount: Int) =
        videoAdImpression(type, adInfo, replaceReason, globalCount, sessionCount)

    private fun List<String>?.floats(): List<Float>? = this?.mapNotNull { it.trim().toFloatOrNull() }?.takeIf { it.isNotEmpty() }

    /**
     * Locked entry for the same merge that InterstitialLiteEvent triggers.
     */
    fun setInterstitialLite(type: String?, times: Int?, network: List<String>?, confidenceNetwork: List<String>?) {
        synchronized(lock) {
            updateInterstitialLite(type, times, network, confidenceNetwork)
        }
    }

    /**
     * Returns early when disabled, so the flag is then left as the last AdClosedEvent set it.
     */
    override fun onAdClosed(type: AdType) {
        if (!isEnabled()) return

        dependencies.logger().log("[LiveUpdates][Manager][adClosed] type=$type")

        synchronized(lock) {
            adClosed = false
        }
    }

    /**
     * Passes null tries, so postBidTry keeps its old value, or 0 if none.
     */
    fun setPostBid(preRequestTimes: Int, preRequestFreq: Int, postBidCoef: Float) {
        synchronized(lock) {
            updatePostBidState(preRequestTimes, preRequestFreq, postBidCoef, null)
        }
    }

    /**
     * Takes no lock itself; onEvent calls it while holding the lock. A null or empty argument
     * keeps the stored list.
     */
    fun updateFloors(
        interstitialFloor: List<String>?,
        interstitialNetworks: List<String>?,
        rewardedFloor: List<String>?,
        confidenceNetworks: List<String>?,
        bannerFloor: List<String>?,
        nativeFloor: List<String>?,
    ) {
        // Floors
        val oldInterstitialFloor = this.interstitialFloor
        // Old values are captured before replacement so the analytics event can show both.
        val oldRewardedFloor = this.rewardedFloor
        interstitialFloor?.takeIf { it.isNotEmpty() }?.let { this.interstitialFloor = it }
        rewardedFloor?.takeIf { it.isNotEmpty() }?.let { this.rewardedFloor = it }
        interstitialNetworks?.takeIf { it.isNotEmpty() }?.let { this.interstitialNetworks = it }
        confidenceNetworks?.takeIf { it.isNotEmpty() }?.let { this.confidenceNetworks = it }

        // Tracked only when a new interstitial or rewarded list is non-empty and differs; the
        // current JSON uses the arguments, so interstitial ["1","2"] over ["1"] with rewarded null
        // gives {"interstitial_floor":["1","2"]}. Network list changes alone are not tracked.
        if (interstitialFloor.hasChanged(oldInterstitialFloor) || rewardedFloor.hasChanged(oldRewardedFloor)) {
            dependencies.analytics().trackEvent(
                eventName = "sk_floor_state",
                previousJson = floorsJson(
                    "interstitial_floor" to oldInterstitialFloor,
                    "rewarded_floor" to oldRewardedFloor
                ),
                currentJson = floorsJson(
                    "interstitial_floor" to interstitialFloor,
                    "rewarded_floor" to rewardedFloor
                )
            )
        }

        val oldBannerFloor = this.bannerFloor
        val oldNativeFloor = this.nativeFloor
        bannerFloor?.takeIf { it.isNotEmpty() }?.let { this.bannerFloor = it }
        nativeFloor?.takeIf { it.isNotEmpty() }?.let { this.nativeFloor = it }

        // Same rule for banner and native floors, under a separate event name.
        if (bannerFloor.hasChanged(oldBannerFloor) || nativeFloor.hasChanged(oldNativeFloor)) {
            dependencies.analytics().trackEvent(
                eventName = "sk_banner_floor_state",
                previousJson = floorsJson(
                    "banner" to oldBannerFloor,
                    "native" to oldNativeFloor
                ),
                currentJson = floorsJson(
                    "banner" to bannerFloor,
                    "native" to nativeFloor
                )
            )
        }
    }

    /**
     * Returns the stored list reference itself; these three readers take the lock, so they are not
     * called from within it except re-entrantly, which synchronized allows.
     */
    fun currentBannerFloor(): List<String>? = synchronized(lock) {
        bannerFloor
    }

    fun currentInterstitialNetworks(): List<String>? = synchronized(lock) {
        interstitialNetworks
    }

    fun currentConfidenceNetworks(): List<String>? = synchronized(lock) {
        confidenceNetworks
    }

    /**
     * The whole dispatch, including analytics calls and timer restarts, runs while holding the
     * lock; an event type not listed throws NoWhenBranchMatchedException.
     */
    fun onEvent(liveUpdatesEvent: LiveUpdatesEvent) {
        synchronized(lock) {
            dependencies.logger().log("[LiveUpdates][Manager][onEvent] event=$liveUpdatesEvent")

            when (liveUpdatesEvent) {
                is FloorsEvent -> updateFloors(
                    liveUpdatesEvent.interstitialFloor,
                    liveUpdatesEvent.interstitialNetworks,
                    liveUpdatesEvent.rewardedFloor,
                    liveUpdatesEvent.confidenceNetworks,
                    liveUpdatesEvent.bannerFloor,
                    liveUpdatesEvent.nativeFloor,
                )
                is StateEvent -> {
                    liveUpdatesState = LiveUpdatesStateHolder(
                        liveUpdatesEvent.bannerReload,
                        liveUpdatesEvent.interstitialReload,
                        liveUpdatesEvent.interstitialApi,
                        liveUpdatesEvent.bannerApi,
                    )
                }
                is AdClosedEvent -> { adClosed = liveUpdatesEvent.adClosed }
                is TimerIntervalEvent -> {
                    // Restarts the timer with a changed positive interval, stops it otherwise
                    val timer = dependencies.timer() as LiveUpdatesTimerImpl
                    val interval = liveUpdatesEvent.interval
                    if (interval > Duration.ZERO) {
                        // With the timer at 30 seconds, another 30 does nothing, 60 stores 60,
                        // clears the timer scope and starts again, and zero or a negative interval
                        // goes to the else branch.
                        if (interval != timer.interval) {
                            timer.interval = interval
                            timer.dependencies.logger().log("[LiveUpdates][Timer][stop]")
                            timer.scope.clear()
                            timer.start(interval)
                        }
                    } else {
                        // The stopped timer keeps no interval, so a later positive one starts it again.
                        timer.interval = Duration.ZERO
                        timer.dependencies.logger().log("[LiveUpdates][Timer][stop]")
                        timer.scope.clear()
                    }
                }
                is BannerFloorCoefficientEvent -> {
                    // Stored as given, with no range check.
                    dependencies.logger().log("[LiveUpdates][Manager][onEvent][BannerFloorCoefficient] coefficient=${liveUpdatesEvent.coefficient}")
                    bannerFloorCoefficient = liveUpdatesEvent.coefficient
                }
                is PostBidEvent -> updatePostBidState(
                    liveUpdatesEvent.times,
                    liveUpdatesEvent.frequency,
                    liveUpdatesEvent.coefficient,
                    liveUpdatesEvent.tries
                )
                is PostBidCoefficientEvent -> { postBidCoefficient = liveUpdatesEvent.coefficient }
                is BroadcastEvent -> events.tryEmit(liveUpdatesEvent)
                is InterstitialLiteEvent -> updateInterstitialLite(
                    liveUpdatesEvent.type,
                    liveUpdatesEvent.times,
                    liveUpdatesEvent.networks,
                    liveUpdatesEvent.confidenceNetworks
                )
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }

    /**
     * Null arguments keep the old field or a default. Times are capped at 10 with no lower bound,
     * a frequency with no matching entry becomes Default, and a coefficient of zero or less is
     * ignored. For example, with no old state, (15, null, 0f, null) gives times 10, Default, 1f
     * and try 0.
     */
    fun updatePostBidState(preRequestTimes: Int?, preRequestFreq: Int?, postBidCoef: Float?, postBidTry: Int?) {
        val oldValue = postBidState.value
        val newValue = PostBiddingConfig(
            preRequestTimes = if (preRequestTimes != null) minOf(10, preRequestTimes) else oldValue?.preRequestTimes ?: 1,
            preRequestFreq = if (preRequestFreq != null) {
                PostBidFrequency.entries.firstOrNull { it.value == preRequestFreq } ?: PostBidFrequency.Default
            } else {
                oldValue?.preRequestFreq ?: PostBidFrequency.Default
            },
            postBidCoef = postBidCoef?.takeIf { it > 0 } ?: oldValue?.postBidCoef ?: 1f,
            postBidTry = postBidTry ?: oldValue?.postBidTry ?: 0
        )
        // The flow is set only on a real change, and analytics fire only when there was an earlier
        // state, so the first config is not tracked; the current JSON holds the raw arguments, so
        // 15 is reported while 10 is stored, and null arguments are left out.
        if (oldValue != newValue) {
            postBidState.value = newValue
            if (oldValue != null) {
                dependencies.analytics().trackEvent(
                    eventName = "sk_post_bid_state",
                    previousJson = postBidJson(
                        oldValue.preRequestTimes,
                        oldValue.preRequestFreq.value,
                        oldValue.postBidCoef,
                        oldValue.postBidTry
                    ),
                    currentJson = postBidJson(
                        preRequestTimes,
                        preRequestFreq,
                        postBidCoef,
                        postBidTry
                    )
                )
            }
        }
    }

    /**
     * Takes no lock itself; onEvent and setInterstitialLite call it while holding the lock. Unlike
     * floors, an empty network list replaces the old one, and names are lowercased, so ["AdNet"]
     * is stored as ["adnet"].
     */
    fun updateInterstitialLite(type: String?, times: Int?, network: List<String>?, confidenceNetwork: List<String>?) {
        val oldValue = interstitialLiteState
        val newValue = InterstitialLiteState(
            type = if (type != null) {
                InterstitialLiteType.entries.firstOrNull { it.value == type } ?: InterstitialLiteType.Disabled
            } else {
                oldValue?.type ?: InterstitialLiteType.Disabled
            },
            times = times ?: oldValue?.times ?: 0,
            network = network?.map { it.lowercase() } ?: oldValue?.network ?: emptyList(),
            confidenceNetwork = confidenceNetwork?.map { it.lowercase() } ?: oldValue?.confidenceNetwork ?: emptyList()
        )
        // Same change and first-state rules as post-bid; the JSON keeps the raw type string and
        // the original letter case.
        if (oldValue != newValue) {
            interstitialLiteState = newValue
            if (oldValue != null) {
                dependencies.analytics().trackEvent(
                    eventName = "sk_interstitial_lite_state",
                    previousJson = interstitialLiteJson(
                        oldValue.type.value,
                        oldValue.times,
                        oldValue.network,
                        oldValue.confidenceNetwork
                    ),
                    currentJson = interstitialLiteJson(
                        type,
                        times,
                        network,
                        confidenceNetwork
                    )
                )
            }
        }
    }

    companion object {
        /**
         * True only for a non-empty new list that differs by list equality: null or [] gives
         * false, ["1"] against ["1"] gives false, ["1"] against null gives true.
         */
        @JvmStatic
        fun List<*>?.hasChanged(oldList: List<*>?): Boolean = !isNullOrEmpty() && this != oldList

        @JvmStatic
        fun floorsJson(vararg pairs: Pair<String, List<String>?>): String? {
            // Returns null when every list is null; otherwise each non-null list becomes a JSON
            // array, so ("banner" to ["0.5"], "native" to null) gives {"banner":["0.5"]}.
            val _pairs = pairs.filter { it.second != null }.takeIf { it.isNotEmpty() } ?: return null
            return JsonObject().apply {
                for ((k, v) in _pairs) {
                    // The TypeToken gives Gson the List<String> element type.
                    v?.let { add(k, SdkGson.gson.value.toJsonTree(it, object : TypeToken<List<String>>() {}.type)) }
                }
            }.toString()
        }

        @JvmStatic
        fun postBidJson(preRequestTimes: Int?, preRequestFreq: Int?, postBidCoef: Float?, postBidTry: Int?): String? {
            // Returns null rather than {} when every argument is null.
            return JsonObject().apply {
                preRequestTimes?.let { addProperty("post_bidding_times", it) }
                preRequestFreq?.let { addProperty("post_bidding_frequency", it) }
                postBidCoef?.let { addProperty("post_bidding_coef", it) }
                postBidTry?.let { addProperty("post_bidding_try", it) }
            }.takeIf { it.entrySet().isNotEmpty() }?.toString()
        }

        @JvmStatic
        fun interstitialLiteJson(type: String?, times: Int?, network: List<String>?, confidenceNetwork: List<String>?): String? {
            // Same null-when-empty rule, with both network lists written as JSON arrays.
            return JsonObject().apply {
                type?.let { addProperty("interstitial_lite_type", it) }
                times?.let { addProperty("interstitial_lite_times", it) }
                network?.let { nn -> add("interstitial_lite_networks", SdkGson.gson.value.toJsonTree(nn, object : TypeToken<List<String>>() {}.type)) }
                confidenceNetwork?.let { cn -> add("interstitial_confidence_networks", SdkGson.gson.value.toJsonTree(cn, object : TypeToken<List<String>>() {}.type)) }
            }.takeIf { it.entrySet().isNotEmpty() }?.toString()
        }
    }
}
