/*
 * Abstract elapsed time whose subclasses report their length in milliseconds.
 */
package pellevan.saykit.core;

public abstract class ElapsedTime {
    public abstract long getMillis();
}
