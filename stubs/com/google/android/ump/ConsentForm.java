// Stand-in for Google UMP: the consent form. It shows nothing: it is dismissed at once, with the
// error UserMessagingPlatform.showError when a test sets one, else with the consent obtained.
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        FormError error = UserMessagingPlatform.showError;
        if (error == null) information.consentStatus = ConsentInformation.ConsentStatus.OBTAINED;
        listener.onConsentFormDismissed(error);
    }
}
