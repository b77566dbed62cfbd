/*
 * Lists the bidding modes, each with the key text that stands for it.
 */
package pellevan.saykit.core;

import kotlin.enums.EnumEntriesKt;

public enum BiddingMode {
    Default("default"),
    Floor("floor"),
    PostBidding("post_bid"),
    PreBidding("pre_bid"),
    Lite("lite");

    /**
     * Can differ from the constant's name; for example, PostBidding has the key post_bid.
     */
    public final String key;

    static {
        EnumEntriesKt.enumEntries(new BiddingMode[]{Default, Floor, PostBidding, PreBidding, Lite});
    }

    BiddingMode(String key) {
        this.key = key;
    }
}
