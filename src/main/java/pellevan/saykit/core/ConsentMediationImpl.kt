/*
 * Logs the consent value, then hands it to AppLovin's privacy settings with the app context.
 * ConsentManager calls it after each saved answer.
 */
package pellevan.saykit.core

import com.applovin.sdk.AppLovinPrivacySettings

/** Passes the player's consent to MAX. */
class ConsentMediationImpl(@JvmField val services: ConsentServices) {
    fun setConsent(consent: Boolean) {
        services.logger.log("[ConsentMediation][setConsent] consent=$consent")
        AppLovinPrivacySettings.setHasUserConsent(consent, services.context)
    }
}
