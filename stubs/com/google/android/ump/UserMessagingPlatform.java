// Stand-in for Google UMP: the entry that gives the consent information and loads the form.
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    /** The error the next shown form is dismissed with; a test sets it. */
    public static volatile FormError showError;

    private static ConsentInformation information = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context) {
        return information;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        // Always succeeds at once; UMP loads the form over the network and can call onFailure.
        onSuccess.onConsentFormLoadSuccess(new ConsentForm(information));
    }

    /** Forgets the answer and the error, for the next test. */
    public static void reset() {
        information = new ConsentInformation();
        showError = null;
    }
}
