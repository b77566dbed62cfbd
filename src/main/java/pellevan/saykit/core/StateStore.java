/*
 * Marker interface with no methods; AdjustInitializer casts it to StateStoreImpl.
 */
package pellevan.saykit.core;

public interface StateStore {
}
