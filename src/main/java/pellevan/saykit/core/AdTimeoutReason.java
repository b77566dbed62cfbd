/*
 * Two ad timeout reasons, each carrying a fixed lowercase string key that its constructor stores
 * in the public key field.
 */
package pellevan.saykit.core;

import kotlin.enums.EnumEntriesKt;

public enum AdTimeoutReason {
    RewardedEmptyFill("rewarded_empty_fill"),
    InterstitialTimeout("interstitial_second_timeout");

    public final String key;

    static {
        EnumEntriesKt.enumEntries(new AdTimeoutReason[]{RewardedEmptyFill, InterstitialTimeout});
    }

    AdTimeoutReason(String key) {
        this.key = key;
    }
}
