/*
 * Each invocation hands the stored payload string unchanged to
 * SayKitBridge.onLocalizationsUpdated.
 */
package pellevan.bridge.unity

internal class LocalizationsUpdatedAction(
    private val payload: String
) {
    operator fun invoke() {
        SayKitBridge.onLocalizationsUpdated(payload)
    }
}
