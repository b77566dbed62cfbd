/*
 * Combines four wider container interfaces and adds the members read by the banner, loader,
 * offerwall and support-page code. DiComponent implements it and passes itself on through
 * coreDepsLazy. Several getters here overlap with those of other views, such as getContext and
 * getLoggerProvider, and they resolve to the same container objects.
 */
package pellevan.saykit.core;

import android.app.Activity;
import android.content.Context;
import kotlin.Lazy;
import kotlinx.coroutines.CoroutineScope;

/**
 * The container as the banner controllers, the Amazon loader, the rewarded pre-bidding loader,
 * the offerwall and the support page take it.
 */
public interface CoreDependencies extends AdDependencies, SdkHost, AdHost, SdkServices {
    CoroutineScope getScope();

    Offerwall getOfferwall();

    Logger getLoggerProvider();

    SettingsProvider getSettingsProvider();

    SdkState getSdkState();

    PlatformProvider getPlatformProvider();

    Context getContext();

    ActivityProvider getActivityProvider();

    SupportPageViewModel createSupportPageViewModel(Activity activity);

    Lazy<SupportRouter> getSupportRouterLazy();

    // The live requests report bad input through it.
    AnalyticsTracker getAnalyticsEvents();
}
