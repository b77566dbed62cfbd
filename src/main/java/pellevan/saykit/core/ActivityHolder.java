/*
 * Wraps one Activity, fixed at construction, and returns that same Activity each time an
 * ActivityProvider caller asks for it.
 */
package pellevan.saykit.core;

import android.app.Activity;

public final class ActivityHolder implements ActivityProvider {
    public final Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final Activity getActivity() {
        return this.activity;
    }
}
