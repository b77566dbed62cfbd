/*
 * Lists the advertising-id manager, logger and settings that a consumer needs from the container.
 */
package pellevan.saykit.core;

import pellevan.shared.manager.AdvertisingIdManager;

public interface AdvertisingDependencies {
    AdvertisingIdManager getAdvertisingIdManager();

    Logger getLogger();

    Settings getSettings();
}
