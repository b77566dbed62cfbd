/*
 * A mutable slot that ConsentManager's form load fills and ShowConsentFormLambda reads. It stays
 * null until a form has loaded.
 */
package pellevan.saykit.core

import com.google.android.ump.ConsentForm

/** The Google consent form last loaded, which ShowConsentFormLambda shows. */
internal class ConsentFormHolder {
    var form: ConsentForm? = null
}
