/*
 * Keeps only the most recent native banner event, replacing any earlier one, and logs each event
 * through the owner's logger.
 */
package pellevan.saykit.core

class AdBannerNativeEventLogger(private val owner: AdBannerNativeLoader) {
    private var event: AdBannerNativeEvent? = null

    suspend operator fun invoke(event: AdBannerNativeEvent) {
        this.event = event
        owner.dependencies.logger().log("[AdBannerNativeLoader][event] $event")
    }
}
