/*
 * Supplies a component with the Android context plus its deep link source, settings and state
 * store.
 */
package pellevan.saykit.core;

import android.content.Context;

public interface AppServices {
    Context getContext();

    DeepLinkSource getDeepLinkSource();

    Settings getSettings();

    StateStore getStateStore();
}
