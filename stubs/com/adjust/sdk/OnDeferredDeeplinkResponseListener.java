// Stand-in for the Adjust SDK: the listener that gets a deferred deep link; true lets Adjust open it.
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeferredDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
