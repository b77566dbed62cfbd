/*
 * Checks consent through a started game. RemoteConfigStore reads the consent and GDPR fields from
 * the runtime config, and the consent manager shows either the SDK's own AlertDialog or Google's
 * UMP form. The answer lands in the consent store and in AppLovin's privacy settings. Each ask is
 * launched on the component's app scope, because showConsent and awaitDecision suspend until a
 * decision is made; the test presses the dialog's buttons while until runs the main looper.
 */
package pellevan.saykit.features

import android.app.AlertDialog
import android.content.DialogInterface
import com.applovin.sdk.AppLovinPrivacySettings
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import pellevan.saykit.core.GdprSettings
import pellevan.saykit.core.RemoteConfigStore

@RunWith(RobolectricTestRunner::class)
class ConsentTest : FeatureTest() {
    @Test
    fun theSdksDialogKeepsTheAnswerAndPassesItToMax() {
        val component = start("""{"consent_required":1,"gdpr_published":1,"gdpr_timestamp":100}""")
        val consent = component.consentManager
        assertTrue(RemoteConfigStore.consentRequired)
        // googleConsentEnabled is false because the runtime did not name google_consent_enabled.
        assertEquals(GdprSettings(published = true, gdprTimestamp = 100, googleConsentEnabled = false), consent.gdprSettings())
        // The start asks first: the consent is required and not answered yet.
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { events(component, "saykit_loaded").isNotEmpty() }
        // Resetting clears the dialog from the start, so the loop below finds only the dialog it
        // opens.
        ShadowAlertDialog.reset()

        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            var decided = false
            component.appScope.launch { consent.showConsent(); consent.awaitDecision(); decided = true }
            until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            dialog.getButton(button).performClick()
            until { decided }
            ShadowAlertDialog.reset()
            val store = component.consentStore
            // The answer time must come after the config's gdpr_timestamp of 100.
            assertTrue(store.answered && store.answerTimestamp > 100)
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, store.consent)
            // AppLovin's consent flag follows the stored answer: false after the negative button
            // and true after the positive one.
            assertEquals(store.consent, AppLovinPrivacySettings.hasUserConsent(app))
        }
    }

    @Test
    fun googlesFormAnswersOrIsReportedWhenItFails() {
        // Not required, so the start asks nothing and the form is asked here alone.
        val component = start("""{"gdpr_published":1,"gdpr_timestamp":100,"google_consent_enabled":1}""")
        val consent = component.consentManager
        assertTrue(consent.gdprSettings().googleConsentEnabled)

        // With showError set, UMP's form fails with code 2. The decision then ends unanswered, and
        // an sk_error event carries the code and message.
        UserMessagingPlatform.showError = FormError(2, "no form")
        var decided = false
        component.appScope.launch { consent.showGoogleConsent(); consent.awaitDecision(); decided = true }
        until { decided }
        assertFalse(component.consentStore.answered)
        until { events(component, "sk_error").any { it.get("extra2").asString.contains("code=2, message=no form") } }

        UserMessagingPlatform.showError = null
        decided = false
        // With no error, showGoogleConsent returns without awaitDecision, and its answer is a
        // granted consent.
        component.appScope.launch { consent.showGoogleConsent(); decided = true }
        until { decided }
        assertTrue(component.consentStore.answered && component.consentStore.consent)
        assertTrue(AppLovinPrivacySettings.hasUserConsent(app))
    }
}
