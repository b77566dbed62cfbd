/*
 * Marker interface with no methods; DelegatingStoreProvider implements it.
 */
package pellevan.saykit.core;

public interface EventSink {
}
