/*
 * Immutable value that holds one ad's network, bidding mode, price, floor details and two
 * counters.
 */
package pellevan.saykit.core

internal data class LiveUpdatesAdInfo(
    val network: String,
    val adUnitType: BiddingMode,
    val cpm: Double,
    val floor: Float?,
    val floorIndex: Int?,
    val floorExtra: List<Any>?,
    val adFetchTime: Int?,
    val globalCount: Int,
    val sessionCount: Int,
)
