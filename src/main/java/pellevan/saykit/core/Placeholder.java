/*
 * Adds no members and only carries the Listener type.
 */
package pellevan.saykit.core;

public final class Placeholder implements Listener {
}
