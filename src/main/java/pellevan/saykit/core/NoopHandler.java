/*
 * Adds no members, so it carries the HandlerMarker and OfferwallEvent types and nothing else.
 */
package pellevan.saykit.core;

public final class NoopHandler implements HandlerMarker, OfferwallEvent {
}
