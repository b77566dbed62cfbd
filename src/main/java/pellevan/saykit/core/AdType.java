/*
 * Lists the ad kinds, and asText maps each one to the lowercase text used for it.
 */
package pellevan.saykit.core;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AdType {
    Interstitial,
    None,
    Rewarded;

    /**
     * Built once from values(), so getEntries returns the same list on every call and no new array
     * is made.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public final String asText() {
        switch (this) {
            case Interstitial:
                return "interstitial";
            case Rewarded:
                return "rewarded";
            case None:
                return "none";
            // Unreachable while the switch has a case for every constant; a constant added without
            // a case would end up at this throw.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public static EnumEntries<AdType> getEntries() {
        return $ENTRIES;
    }
}
