// Stand-in for an APS bid.
package com.amazon.device.ads;

public class DTBAdResponse {
    private final String impressionUrl;

    public DTBAdResponse(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }
}
