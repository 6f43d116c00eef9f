/*
 * Sends Analytics page views and events to the Facebook app events logger as named events. There
 * is a single shared instance, built from the context of the first getInstance call. Names are
 * cleaned and cut to 40 characters before logging.
 */
package com.alviza.android.utils.analytics;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

public class FacebookTracker extends AnalyticsTracker {

    private static FacebookTracker instance;
    private final AppEventsLogger logger;

    private FacebookTracker(Context context) {
        logger = AppEventsLogger.newLogger(context);
    }

    /**
     * The context from the first call creates the logger, and contexts passed later are ignored.
     */
    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new FacebookTracker(context);
        }
        return instance;
    }

    @Override
    public void trackPage(Context context, String page, Analytics.Params params, boolean isTiming) {
        // Timing pages, such as those from Analytics.trackPage, are dropped here.
        if (!isTiming) {
            // Each character other than letters, digits, space, underscore or hyphen, together
            // with the spaces around it, becomes one underscore, so "A & B" becomes "A_B".
            page = page.replaceAll(" *[^0-9A-Za-z _\\-] *", "_");
            page = (page.length() > 40 ? page.substring(0, 40) : page);
            logger.logEvent(page, params != null ? params.toBundle() : null);
        }
    }

    @Override
    public void trackEvent(Context context, String category, String action, String label, Long value, Analytics.Params params) {
        // Category is left out of the event name. Action "Sign in" with label "Authentication
        // failed" gives "Sign in - Authentication failed", which is 31 characters and needs no
        // truncation.
        String event = action + " - " + label;
        event = event.replaceAll(" *[^0-9A-Za-z _\\-] *", "_");
        event = (event.length() > 40 ? event.substring(0, 40) : event);
        Bundle bundle = (params != null ? params.toBundle() : null);
        // With a value, the numeric overload of logEvent is used; otherwise the event is logged
        // with parameters only.
        if (value == null) {
            logger.logEvent(event, bundle);
        } else {
            logger.logEvent(event, value, bundle);
        }
    }
}
