/*
 * One getter through which its holder reaches the SDK's log.
 */
package pellevan.saykit.core;

/**
 * Gives the log to the part that holds it.
 */
public interface LoggerHolder {
    Logger getLogger();
}
