/*
 * Mutable holder of an event history: a list of event records, a list of analyzed event names and
 * a first start timestamp stored as an int. Both lists start empty and non-null, but the setters
 * accept any list. The getters hand out the stored lists themselves, so a caller that modifies one
 * changes this object.
 */
package pellevan.saykit.core;

import java.util.ArrayList;
import java.util.List;

public final class EventHistory {
    private List<EventRecord> Data = new ArrayList<>();
    private List<String> AnalyzedEvents = new ArrayList<>();
    private int FirstStartTimestamp;

    public final List<String> getAnalyzedEvents() {
        return this.AnalyzedEvents;
    }

    public final List<EventRecord> getData() {
        return this.Data;
    }

    public final int getFirstStartTimestamp() {
        return this.FirstStartTimestamp;
    }

    public final void setAnalyzedEvents(List<String> analyzedEvents) {
        this.AnalyzedEvents = analyzedEvents;
    }

    public final void setData(List<EventRecord> data) {
        this.Data = data;
    }

    public final void setFirstStartTimestamp(int firstStartTimestamp) {
        this.FirstStartTimestamp = firstStartTimestamp;
    }
}
