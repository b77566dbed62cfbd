/*
 * A live-updates event named imp_rew that carries the given ad info.
 */
package pellevan.saykit.core;

public final class ImpressionRewardedEvent extends LiveUpdatesEvent {
    public ImpressionRewardedEvent(LiveUpdatesAdInfo liveUpdatesAdInfo) {
        super("imp_rew", liveUpdatesAdInfo);
    }
}
