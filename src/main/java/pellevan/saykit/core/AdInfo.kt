/*
 * Describes one loaded ad: its data, unit type, load start and end times, and optional floor and
 * post-bidding details. Only the fallback flag and the multi-ad link can change after creation.
 */
package pellevan.saykit.core

import kotlin.time.Duration

data class AdInfo(
    val ad: AdData,
    val adUnitType: AdUnitType,
    val loadStartTime: Duration,
    val loadEndTime: Duration,

    val floor: Float? = null,
    val floorIndex: Int? = null,
    val floorExtra: List<String>? = null,
    val postBiddingCoefficient: Float? = null,
    var isCrossAdUnitFallback: Boolean = false,
    var multiAdInfo: MultiAdInfo? = null,
) {
    val isPreBidding: Boolean
        get() = adUnitType == AdUnitType.PreBidding
    val isPostBidding: Boolean
        get() = adUnitType == AdUnitType.PostBidding

    /**
     * Orders ads by ad.revenue in ascending order, so a max over this comparator picks the
     * highest-revenue ad.
     */
    companion object : Comparator<AdInfo> by compareBy({ it.ad.revenue })
}
