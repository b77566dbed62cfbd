// Stand-in for Firebase Analytics: keeps each event it is sent, where tests read them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    /** Each event as {name, parameters}, in order. */
    public final List<Object[]> events = Collections.synchronizedList(new ArrayList<>());

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        // Only kept here; Firebase Analytics queues the event for upload.
        events.add(new Object[] {name, params});
    }
}
