/*
 * Reports each emitted volume reading as an analytics event. Each value must be a Pair of a
 * Boolean and a Number, or the casts throw. onVolumeChanged logs both and tracks sk_volume with
 * the flag as 1 or 0 and the volume as an int, so (true, 7) is sent as 1 and 7. It never suspends.
 */
package pellevan.saykit.core;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class VolumeTracker implements FlowCollector {
    public final VolumeMonitor monitor;

    public VolumeTracker(VolumeMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final Object emit(Object value, Continuation continuation) {
        return this.onVolumeChanged((Pair) value);
    }

    public final Unit onVolumeChanged(Pair pair) {
        boolean hasVolume = ((Boolean) pair.component1()).booleanValue();
        int volume = ((Number) pair.component2()).intValue();
        this.monitor.dependencies.getLogger().log("[VolumeTracker] hasVolume=" + hasVolume + " value=" + volume);
        AnalyticsEvents.track(this.monitor.dependencies.getEventSink(), "sk_volume", null, null, null, hasVolume ? 1 : 0, volume, 0, null, null, 3998);
        return Unit.INSTANCE;
    }
}
