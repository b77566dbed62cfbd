/*
 * Sends an sk_iap_accepted analytics event with the stored text.
 */
package pellevan.saykit.core

internal class IapAcceptedTracker(private val owner: IapController, private val text: String) {
    fun track() {
        owner.host.analyticsTracker.sendEvent(
            name = "sk_iap_accepted",
            text = text
        )
    }
}
