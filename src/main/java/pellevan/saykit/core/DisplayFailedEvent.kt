/*
 * Pairs a display error with its ad info for rewarded and filter handling.
 */
package pellevan.saykit.core

data class DisplayFailedEvent(
    val error: AdError,
    val adInfo: AdInfo,
) : RewardedEvent, FilterEvent {
    override fun toString(): String = "DisplayFailed(error=$error, adInfo=$adInfo)"
}
