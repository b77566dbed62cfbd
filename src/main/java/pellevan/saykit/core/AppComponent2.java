package pellevan.saykit.core;

import android.content.Context;

/**
 * The container as the banner controllers, the Amazon loader and the rewarded pre-bidding
 * loader take it.
 */
public interface AppComponent2 extends AdDependencies, SdkHost, AdHost, SdkServices {
    Context getContext();

    // The live requests report bad input through it.
    AnalyticsTracker getAnalyticsEvents();
}
