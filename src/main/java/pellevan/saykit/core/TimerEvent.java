package pellevan.saykit.core;

/**
 * Event "timer", recording which ad type the timer belongs to.
 */
public final class TimerEvent extends LiveUpdatesEvent {
    public final AdType timerSource;

    public TimerEvent(AdType adType, LiveUpdatesAdInfo liveUpdatesAdInfo) {
        super("timer", liveUpdatesAdInfo);
        this.timerSource = adType;
    }

    // The ping names the ad type as its type.
    @Override
    public String getType() {
        return timerSource != null ? timerSource.asText() : null;
    }
}
