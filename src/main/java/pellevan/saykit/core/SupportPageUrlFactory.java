package pellevan.saykit.core;

import okhttp3.HttpUrl;

public final class SupportPageUrlFactory implements SupportPageUrlBuilder, LoggerHolder {
    public final LoggerHolder loggerHolder;

    public SupportPageUrlFactory(ServiceContainer container) {
        this.loggerHolder = container;
    }

    @Override
    public final Logger getLogger() {
        return loggerHolder.getLogger();
    }

    public final String create(String token) {
        // The token grants access to the support page, so its value stays out of the log
        this.loggerHolder.getLogger().log("[SupportPageUrlFactory][create] token=***");
        // HttpUrl.Builder percent-encodes the token, so characters such as '&' or spaces can't
        // break the query string.
        return new HttpUrl.Builder().scheme("https").host("helpdesk.example").addPathSegment("gamesupport").addQueryParameter("token", token).build().toString();
    }
}
