/*
 * Invoking this object asks the ConsentManager to show the form the holder has at that moment.
 */
package pellevan.saykit.core

internal class ShowConsentFormLambda(
    private val consentManager: ConsentManager,
    private val formHolder: ConsentFormHolder
) {

    suspend operator fun invoke() = consentManager.showForm(formHolder.form)
}
