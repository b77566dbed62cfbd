/*
 * Marker interface with no methods, implemented by PurchaseMarkerImpl.
 */
package pellevan.saykit.core;

public interface PurchaseMarker {
}
