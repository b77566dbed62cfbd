/*
 * Implements Recorder without adding any member, so only what Recorder itself defines applies.
 */
package pellevan.saykit.core;

public final class NoopRecorder implements Recorder {
}
