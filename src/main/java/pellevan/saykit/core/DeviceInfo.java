package pellevan.saykit.core;

/**
 * The device as the SDK names it; DeviceInfoImpl holds its id.
 */
public interface DeviceInfo {
}
