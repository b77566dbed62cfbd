/*
 * Supplies a component with an Android context and the activity provider it reads activities from.
 */
package pellevan.saykit.core;

import android.content.Context;

public interface ActivityDeps {
    Context getContext();

    ActivityProvider getActivityProvider();
}
