/*
 * Adds no members of its own; it only carries the NoopMarker type.
 */
package pellevan.saykit.core;

public final class NoopListener implements NoopMarker {
}
