/*
 * The narrow view that ConsentManager and ConsentMediationImpl read through. DiComponent
 * implements it with its shared logger, app context, tracker, activity tracker, localization,
 * consent store and mediation.
 */
package pellevan.saykit.core;

import android.content.Context;

/**
 * What the GDPR consent takes from the container.
 */
public interface ConsentServices {
    Logger getLogger();

    Context getContext();

    AnalyticsTracker getEventTracker();

    ActivityProvider getActivityProvider();

    LocalizationSource getLocalization();

    ConsentStoreImpl getConsentStore();

    ConsentMediationImpl getConsentMediation();
}
