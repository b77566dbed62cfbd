// Stand-in for Facebook's app events logger: keeps each purchase and event it is sent, where
// tests read them.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    /** Each purchase as {amount, currency code}, in order. */
    public static final List<Object[]> purchases = Collections.synchronizedList(new ArrayList<>());

    /** The name of each event logged, in order. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        purchases.add(new Object[] {purchaseAmount, currency.getCurrencyCode()});
    }

    public void logEvent(String eventName, Bundle parameters) {
        // Drops the parameters and sends nothing; Facebook's logger sends the event with them.
        events.add(eventName);
    }
}
