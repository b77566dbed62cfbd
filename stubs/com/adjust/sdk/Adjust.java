// Stand-in for the Adjust SDK: keeps the events it is asked to track, in order.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Adjust {
    public static final List<AdjustEvent> events = Collections.synchronizedList(new ArrayList<>());

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
    }
}
