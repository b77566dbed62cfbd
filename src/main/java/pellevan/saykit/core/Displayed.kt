/*
 * Event carrying the shown ad's info and the show options that chose it, if any.
 */
package pellevan.saykit.core

internal data class Displayed(val adInfo: AdInfo, val selectionReason: AdShowOptions?) : RewardedEvent, FilterEvent
