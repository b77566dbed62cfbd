/*
 * Java interface that ActivityTracker implements; the awaitActivity extension reads it.
 */
package pellevan.saykit.core;

import android.app.Activity;

/**
 * Gives the activity the game runs in.
 */
public interface ActivityProvider {
    Activity getActivity();
}
