/*
 * Wraps one AdInfo value as a Marker and keeps it in a public field as given.
 */
package pellevan.saykit.core;

public final class AdDataWrapper implements Marker {
    public final AdInfo data;

    public AdDataWrapper(AdInfo adInfo) {
        this.data = adInfo;
    }
}
