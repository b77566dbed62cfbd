/*
 * Marker interface with no methods; MarkerImpl implements it.
 */
package pellevan.saykit.core;

public interface ProviderMarker {
}
