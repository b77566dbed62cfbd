/*
 * Empty abstract base class; it declares no fields or methods of its own.
 */
package pellevan.saykit.core;

public abstract class AdState {
}
