/*
 * Plain holder for a waterfall's latency and its network responses.
 */
package pellevan.saykit.core;

import java.util.List;

/**
 * A MAX waterfall: its latency (a Kotlin Duration packed into a long) and the networks that
 * loaded or failed, in MAX's order.
 */
public final class WaterfallData implements Waterfall {
    public final long latency;
    /**
     * The list is stored as passed, not copied, so later changes the caller makes to it show here.
     */
    public final List<NetworkResponseData> responses;

    public WaterfallData(long latency, List<NetworkResponseData> responses) {
        this.latency = latency;
        this.responses = responses;
    }
}
