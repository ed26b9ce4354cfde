// Stand-in for the Facebook SDK app events (an ads service; not used over the network here): logged events are
// kept in memory, in order (getLoggedEvents), instead of being uploaded.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public final class AppEventsLogger {

    /** Name under which logPurchase records a purchase. */
    public static final String EVENT_NAME_PURCHASED = "fb_mobile_purchase";

    /** One logged event: its name, its value (the purchase amount, else null) and a copy of its parameters. */
    public static final class LoggedEvent {
        public final String name;
        public final BigDecimal valueToSum;
        public final Bundle params;

        LoggedEvent(String name, BigDecimal valueToSum, Bundle params) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.params = params;
        }
    }

    private static final List<LoggedEvent> EVENTS = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        record(new LoggedEvent(eventName, null, parameters == null ? null : new Bundle(parameters)));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Bundle params = new Bundle();
        params.putString("fb_currency", currency.getCurrencyCode());
        record(new LoggedEvent(EVENT_NAME_PURCHASED, purchaseAmount, params));
    }

    private static void record(LoggedEvent event) {
        synchronized (EVENTS) {
            EVENTS.add(event);
        }
    }

    /** Test hook: the events logged so far, oldest first. */
    public static List<LoggedEvent> getLoggedEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    /** Test hook: forgets the logged events. */
    public static void reset() {
        synchronized (EVENTS) {
            EVENTS.clear();
        }
    }
}
