/*
 * Empty class whose only role is to implement PurchaseMarker.
 */
package pellevan.saykit.core;

public final class PurchaseMarkerImpl implements PurchaseMarker {
}
