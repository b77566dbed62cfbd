/*
 * Both show methods lower the decided flag, wait for an activity and ask on the main thread.
 * answer() then saves the choice with a seconds timestamp, forwards it to MAX and raises the flag,
 * which releases awaitDecision. The Google path first refreshes the consent info, loads a form
 * only when one is available, and shows it through ShowConsentFormLambda. Any FormError ends the
 * question without saving an answer.
 */
package pellevan.saykit.core

import android.app.Activity
import android.app.AlertDialog
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Asks for the player's GDPR consent with the SDK's own dialog or Google's consent form, keeps
 * the answer and passes it to MAX. Which one asks, and when, is the start's choice.
 */
class ConsentManager(@JvmField val services: ConsentServices) {
    /**
     * Starts true, so awaitDecision returns at once before any question is asked. Each show method
     * lowers it, and either answer() or the Google error path raises it again.
     */
    private val decided = MutableStateFlow(true)
    private val formHolder = ConsentFormHolder()

    /**
     * The config holds int flags and only 1 counts as true, so 0 or any other number turns off
     * both publishing and the Google form.
     */
    fun gdprSettings(): GdprSettings = RemoteConfigStore.config.runtime.let {
        GdprSettings(it.gdpr_published == 1, it.gdpr_timestamp, it.google_consent_enabled == 1)
    }

    /** Waits while a consent question is open. */
    suspend fun awaitDecision() {
        decided.first { it }
    }

    suspend fun showConsent() {
        services.logger.log("[ConsentManager][showConsent]")
        decided.value = false
        val activity = services.activityProvider.awaitActivity()
        val texts = services.localization
        // Built and shown on the main thread, and the coroutine resumes with the pressed button's
        // value. setCancelable(false) keeps back presses and outside taps from closing the dialog
        // unanswered.
        val consent = withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation ->
                AlertDialog.Builder(activity)
                    .setTitle(texts.getText("sk_gdpr_title"))
                    .setMessage(texts.getText("sk_gdpr_text"))
                    .setCancelable(false)
                    .setPositiveButton(texts.getText("sk_gdpr_accept")) { _, _ -> continuation.resume(true) }
                    .setNegativeButton(texts.getText("sk_gdpr_decline")) { _, _ -> continuation.resume(false) }
                    .show()
            }
        }
        answer(consent)
    }

    suspend fun showGoogleConsent() {
        services.logger.log("[ConsentManager][showGoogleConsent]")
        decided.value = false
        val activity = services.activityProvider.awaitActivity()
        val information = UserMessagingPlatform.getConsentInformation(services.context)
        val error = withContext(Dispatchers.Main) { askGoogle(activity, information) }
        if (error != null) {
            // A failed form leaves the player unanswered, so the next start asks again.
            val failure = GoogleConsentError(error).toString()
            services.logger.log("[ConsentManager][showGoogleConsent] $failure")
            services.eventTracker.track("sk_error", extra = "[ConsentManager][showGoogleConsent]", extra2 = failure)
            decided.value = true
            return
        }
        // Read after the form closes. NOT_REQUIRED counts as consent, and any other status, such
        // as REQUIRED or UNKNOWN, is saved as a refusal.
        val status = information.consentStatus
        answer(status == ConsentInformation.ConsentStatus.OBTAINED || status == ConsentInformation.ConsentStatus.NOT_REQUIRED)
    }

    /** Shows [form]; the error it was dismissed with, if any. */
    suspend fun showForm(form: ConsentForm?): FormError? {
        form ?: return null
        val activity = services.activityProvider.awaitActivity()
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation -> form.show(activity) { continuation.resume(it) } }
        }
    }

    private suspend fun askGoogle(activity: Activity, information: ConsentInformation): FormError? {
        val updateError = suspendCancellableCoroutine<FormError?> { continuation ->
            information.requestConsentInfoUpdate(
                activity,
                ConsentRequestParameters.Builder().build(),
                { continuation.resume(null) },
                { continuation.resume(it) },
            )
        }
        // An unavailable form is not an error: null is returned and the caller saves the status as
        // it stands.
        if (updateError != null || !information.isConsentFormAvailable) return updateError
        // Set in the failure callback before that callback resumes, so its value is in place once
        // the suspension returns.
        var loadError: FormError? = null
        formHolder.form = suspendCancellableCoroutine<ConsentForm?> { continuation ->
            UserMessagingPlatform.loadConsentForm(
                services.context,
                { continuation.resume(it) },
                { loadError = it; continuation.resume(null) },
            )
        }
        return loadError ?: ShowConsentFormLambda(this, formHolder)()
    }

    private fun answer(consent: Boolean) {
        // The timestamp is in seconds, by integer division; for example 12345 ms gives 12.
        services.consentStore.save(consent, System.currentTimeMillis() / 1000)
        services.consentMediation.setConsent(consent)
        // Raised last, so a coroutine resumed by awaitDecision finds the answer already saved and
        // passed to MAX.
        decided.value = true
    }
}
