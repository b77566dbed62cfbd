/*
 * Derives the PlayerPrefs file name from the package name; for example, com.example.game gives
 * com.example.game.v2.playerprefs.
 */
package pellevan.saykit.core

import android.content.Context

/** The app's settings; [playerPrefsName] names Unity's PlayerPrefs file of this app. */
class AppSettingsImpl(context: Context) : AppSettings {
    @JvmField
    val playerPrefsName: String = "${context.packageName}.v2.playerprefs"
}
