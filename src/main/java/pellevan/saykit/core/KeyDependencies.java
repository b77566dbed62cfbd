/*
 * Supplies the four inputs a report key is built from, each typed only as Object.
 */
package pellevan.saykit.core;

/**
 * The parts of a report key: settings, config checksum, uptime and device id.
 */
public interface KeyDependencies {
    Object settings();

    Object checksumProvider();

    Object uptimeTracker();

    Object deviceIdProvider();
}
