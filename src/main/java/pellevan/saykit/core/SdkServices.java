package pellevan.saykit.core;

/**
 * The services that GsonProvider, the trackers and the live requests take from the container.
 */
public interface SdkServices extends GsonSource, PlayerPrefsDependencies {
}
