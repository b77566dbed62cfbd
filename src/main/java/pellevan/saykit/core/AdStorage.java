package pellevan.saykit.core;

import android.content.SharedPreferences;

/**
 * The SDK's preferences, as the container gives them.
 */
public interface AdStorage extends SharedPreferences {
}
