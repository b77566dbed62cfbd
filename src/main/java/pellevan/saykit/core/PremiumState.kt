/*
 * Keeps the premium flag. When premium turns on, the flag remembers the game's interstitial and
 * banner switches before forcing both disable flags to true, and it puts them back when premium
 * turns off.
 */
package pellevan.saykit.core

import android.content.SharedPreferences
import pellevan.saykit.SayKit

/**
 * Premium: the player has paid for no ads. While it is on, interstitials and the banner stop, as
 * the game's own switches for them do; rewarded ads go on. It is kept in the preferences, unless
 * a change is made for this run only.
 */
class PremiumState(private val preferences: SharedPreferences) {
    /**
     * Starts from the stored flag, but ads stop only once apply or enable runs.
     */
    @Volatile
    var enabled: Boolean = preferences.getBoolean(KEY, false)
        private set

    // The game's own switches, given back when premium ends.
    private var gameDisableInterstitial = false
    private var gameDisableBanner = false

    /** Applies the stored state at the start. */
    fun apply() {
        if (enabled) stopAds()
    }

    fun enable(save: Boolean) {
        if (save) preferences.edit().putBoolean(KEY, true).apply()
        // Saving happens first, even when premium is already on. The early return then keeps
        // stopAds from overwriting the remembered switches with true.
        if (enabled) return
        enabled = true
        stopAds()
    }

    fun disable(save: Boolean) {
        if (save) preferences.edit().putBoolean(KEY, false).apply()
        if (!enabled) return
        enabled = false
        // The game gets back the values remembered at stopAds, so changes it made to these
        // switches while premium was on are replaced.
        SayKit.localConfig.disableInterstitial = gameDisableInterstitial
        SayKit.localConfig.disableBanner = gameDisableBanner
    }

    private fun stopAds() {
        gameDisableInterstitial = SayKit.localConfig.disableInterstitial
        gameDisableBanner = SayKit.localConfig.disableBanner
        SayKit.localConfig.disableInterstitial = true
        SayKit.localConfig.disableBanner = true
    }

    private companion object {
        const val KEY = "sk_premium"
    }
}
