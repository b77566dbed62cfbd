/*
 * Declares no members, so implementing it adds only the type.
 */
package pellevan.saykit.core;

public interface Listener {
}
