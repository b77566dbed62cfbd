/*
 * Supplies a Logger through its single getter, with nothing else declared.
 */
package pellevan.saykit.core;

public interface LogSource {
    Logger getLogger();
}
