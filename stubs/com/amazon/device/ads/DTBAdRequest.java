// Stand-in for an APS bid request: it answers through the callback after a short delay. It fails
// before APS is registered or when a slot id holds "fail"; otherwise it bids.
package com.amazon.device.ads;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DTBAdRequest {
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ApsStandIn");
        thread.setDaemon(true);
        return thread;
    });

    private List<DTBAdSize> sizes = List.of();

    public DTBAdRequest(DTBAdNetworkInfo networkInfo) {
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = Arrays.asList(sizes);
    }

    public void loadAd(DTBAdCallback callback) {
        List<DTBAdSize> requested = sizes;
        TIMER.schedule(() -> {
            if (!AdRegistration.isInitialized()) {
                callback.onFailure(new AdError(AdError.ErrorCode.NETWORK_ERROR, "APS is not registered"));
            } else if (requested.isEmpty() || requested.stream().anyMatch(size -> size.slotUUID.contains("fail"))) {
                callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "No bid"));
            } else {
                callback.onSuccess(new DTBAdResponse("https://aps.example/impression/" + requested.get(0).slotUUID));
            }
        }, 30, TimeUnit.MILLISECONDS);
    }
}
