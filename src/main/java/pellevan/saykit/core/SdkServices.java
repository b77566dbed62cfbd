package pellevan.saykit.core;

/**
 * The services that GsonProvider and the live requests take from the container.
 */
public interface SdkServices extends GsonSource {
}
