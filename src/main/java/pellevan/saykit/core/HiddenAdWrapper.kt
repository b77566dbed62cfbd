/*
 * Carries one AdInfo as a FilterEvent, printed as Hidden(adInfo=…).
 */
package pellevan.saykit.core

data class HiddenAdWrapper(
    val adInfo: AdInfo,
) : FilterEvent {

    override fun toString(): String = "Hidden(adInfo=$adInfo)"
}
