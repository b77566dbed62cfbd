/*
 * Getter-only view; its remote config provider returns the game's local SayKitConfig, not the
 * remote config.
 */
package pellevan.saykit.core;

/**
 * What the ad manager's banner part takes from the container.
 */
public interface AdManagerServices {
    BannerController getBannerController();

    RemoteConfigProviderImpl getRemoteConfigProvider();

    pellevan.shared.platform.CurrentDuration getCurrentDuration();

    AnalyticsTracker getAnalyticsTracker();
}
