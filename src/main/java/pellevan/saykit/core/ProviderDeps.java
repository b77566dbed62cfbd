/*
 * Supplies a component with the HTTP client provider and the network.
 */
package pellevan.saykit.core;

public interface ProviderDeps {
    HttpClientProvider getHttpClient();

    Network getNetwork();
}
