/*
 * An event pairing an ad's info from before a reload with its new info.
 */
package pellevan.saykit.core

data class Reloaded(
    val oldAdInfo: AdInfo?,
    val newAdInfo: AdInfo,
) : RewardedEvent, FilterEvent, LoadEvent
