/*
 * Empty class that implements ProviderMarker and nothing more.
 */
package pellevan.saykit.core;

public final class MarkerImpl implements ProviderMarker {
}
