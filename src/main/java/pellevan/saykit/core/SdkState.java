/*
 * Shared read and write access to the active RemoteConfig and an offerwall-shown flag.
 */
package pellevan.saykit.core;

/**
 * The SDK's state as the offerwall and the ads read it: the config in use, and whether the
 * offerwall is showing.
 */
public interface SdkState {
    RemoteConfig getConfig();

    boolean getOfferwallShown();

    void setOfferwallShown(boolean shown);
}
