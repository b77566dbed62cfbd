// Stand-in for Unity's player: it holds the game's activity and records each message that the
// plug-in sends to a Unity object, in order, where the example and the tests read them.
package com.unity3d.player;

import android.app.Activity;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as {object, method, payload}. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String payload) {
        messages.add(new String[] {gameObject, method, payload});
    }
}
