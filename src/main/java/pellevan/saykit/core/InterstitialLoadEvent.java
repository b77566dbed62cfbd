/*
 * A live-updates event named int_load that also carries whether the ad was preloaded and a delay
 * in seconds.
 */
package pellevan.saykit.core;

public final class InterstitialLoadEvent extends LiveUpdatesEvent {
    public final Double delaySeconds;
    public final boolean isPreloaded;

    public InterstitialLoadEvent(boolean isPreloaded, LiveUpdatesAdInfo liveUpdatesAdInfo, Double delaySeconds) {
        super("int_load", liveUpdatesAdInfo);
        this.isPreloaded = isPreloaded;
        this.delaySeconds = delaySeconds;
    }

    // The ping names them reload and dcpm.
    @Override
    public boolean getReload() {
        return isPreloaded;
    }

    @Override
    public Double getDcpm() {
        // Null when no delay was given.
        return delaySeconds;
    }
}
