/*
 * Immutable record of one mediated network's answer: whether it bid and loaded, its error code,
 * its credentials map and its mediated network name, all fixed at construction.
 */
package pellevan.saykit.core;

import java.util.Map;

/**
 * One network's answer in a MAX waterfall; latency is a Kotlin Duration packed into a long.
 */
public final class NetworkResponseData {
    public final boolean bidding;
    public final boolean loaded;
    public final long latency;
    public final int errorCode;
    public final Map<String, Object> credentials;
    public final String mediatedNetworkName;

    /**
     * Arguments are stored as passed and none is validated, so a null map or name passes through.
     */
    public NetworkResponseData(boolean bidding, boolean loaded, long latency, int errorCode, Map<String, Object> credentials, String mediatedNetworkName) {
        this.bidding = bidding;
        this.loaded = loaded;
        this.latency = latency;
        this.errorCode = errorCode;
        this.credentials = credentials;
        this.mediatedNetworkName = mediatedNetworkName;
    }
}
