/*
 * A live-updates event named rew_load that also records whether the ad was preloaded.
 */
package pellevan.saykit.core;

public final class RewardedLoadEvent extends LiveUpdatesEvent {
    public final boolean isPreloaded;

    public RewardedLoadEvent(boolean isPreloaded, LiveUpdatesAdInfo liveUpdatesAdInfo) {
        super("rew_load", liveUpdatesAdInfo);
        this.isPreloaded = isPreloaded;
    }

    // The ping names it reload.
    @Override
    public boolean getReload() {
        return isPreloaded;
    }
}
