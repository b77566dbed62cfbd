/*
 * Keeps the capacity given at construction in a public final field.
 */
package pellevan.saykit.core;

/**
 * The event buffer with the capacity it was made with.
 */
public final class EventBufferImpl implements EventBuffer {
    public final int capacity;

    public EventBufferImpl(int capacity) {
        this.capacity = capacity;
    }
}
