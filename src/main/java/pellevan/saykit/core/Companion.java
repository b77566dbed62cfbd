/*
 * An empty holder with no state, created once for Compression's Companion field.
 */
package pellevan.saykit.core;

public final class Companion {
}
