/*
 * Filter event for a click on an ad, printed as Clicked(ad=...).
 */
package pellevan.saykit.core

data class ClickedEvent(
    val ad: AdData,
) : FilterEvent {
    override fun toString(): String = "Clicked(ad=$ad)"
}
