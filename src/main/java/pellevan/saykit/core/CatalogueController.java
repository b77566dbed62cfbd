package pellevan.saykit.core;

/**
 * What the catalogue start takes: the platform's app, which gives the context.
 */
public interface CatalogueController {
    CatalogueController getHost();

    CatalogueController getPlatform();

    ContextProvider getApp();
}
