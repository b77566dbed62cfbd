/*
 * One getter only, so any container that has a logger can supply a ConnectionMonitor.
 */
package pellevan.saykit.core;

/**
 * What ConnectionMonitor takes from the container: the log it reports changes to.
 */
public interface ConnectionStatusSource {
    Logger getLogger();
}
