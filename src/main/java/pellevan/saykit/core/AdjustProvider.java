/*
 * Narrows the container to what Adjust's start reads, adding two getters to AppServices.
 */
package pellevan.saykit.core;

/**
 * What Adjust's start reads from the container: the app services, the deep-link router and the
 * device.
 */
public interface AdjustProvider extends AppServices {
    DeepLinkSource getDeeplinkRouter();

    DeviceInfo getDeviceInfo();
}
