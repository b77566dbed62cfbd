/*
 * A final class with only an empty public constructor and no state.
 */
package pellevan.saykit.core;

public final class EmptyHolder {

    public EmptyHolder()
    {
    }
}
