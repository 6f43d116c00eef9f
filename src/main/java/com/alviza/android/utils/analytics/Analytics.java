/*
 * Routes page views and events to one swappable AnalyticsTracker, which defaults to a tracker that
 * only logs errors until setTracker is called. Delayed page views and all events are posted to a
 * static Handler with a one-second delay and return a Params object straight away. Callers can
 * then chain addParam on it, and the values are read when the send runs. Immediate page tracking
 * passes no params and marks the page as timing, which trackers may treat differently.
 */
package com.alviza.android.utils.analytics;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.alviza.android.utils.CrashlyticsPlus;
import com.alviza.android.utils.LogUtils;

public class Analytics {

    private static AnalyticsTracker tracker = new NoTracker();
    /**
     * A no-argument Handler binds to the Looper of the thread that first loads this class, and all
     * delayed sends run on that thread.
     */
    private static final Handler handler = new Handler();

    public static void setTracker(AnalyticsTracker tracker) {
        // Replaces the tracker for all later sends, including delayed ones already posted, since
        // the field is read when they run.
        Analytics.tracker = tracker;
    }

    public static Params trackPageDelayed(final Context context, String...categories) {
            // Categories are joined with " - ", so ("Contacts", "Detail") becomes page "Contacts -
            // Detail".
            final String page = TextUtils.join(" - ", categories);
            final Params params = new Params();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendPage(context, params, page, false);
                }
            }, 1000);
            return params;
    }

    public static void trackPage(Context context, String...categories) {
        String page = TextUtils.join(" - ", categories);
        sendPage(context, null, page, true);
    }

    public static TimingParams createTimingParams(String... categories) {
        return new TimingParams(TextUtils.join(" - ", categories));
    }

    private static void sendPage(final Context context, Params params, String page, boolean isTiming) {
        if (isTiming) {
            LogUtils.verbose("Analytics", "Start tracking page time: " + page + (params == null ? "" : ", " + params));
        } else {
            LogUtils.verbose("Analytics", "Tracking page: " + page + (params == null ? "" : ", " + params));
        }
        tracker.trackPage(context, page, params, isTiming);
        // Every page sent is also written to the Crashlytics log, whatever the tracker.
        CrashlyticsPlus.log(page);
    }


    public static Params createEventParams(Context context, String category, String action, String label) {
        return createEventParamsWithValue(context, category, action, label, null);
    }

    /**
     * The same Params instance is captured by the runnable and returned, so parameters added
     * within the one-second delay are included in the event.
     */
    public static Params createEventParamsWithValue(final Context context, final String category, final String action, final String label, final Long value) {
        final Params params = new Params();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendEvent(context, category, action, label, value, params);
            }
        }, 1000);
        return params;
    }

    private static void sendEvent(final Context context, final String category, String action, String label, Long value, Params params) {
        // The value is appended only when present, for example "Sign in - Sign in - Authentication
        // failed" with no value.
        String event = category + " - " + action + " - " + label + (value == null ? "" : " - " + value);
        LogUtils.verbose("Analytics", "Tracking event: " + event + (params == null ? "" : ", " + params));
        tracker.trackEvent(context, category, action, label, value, params);
    }

    public static class Params {
        private Bundle params = new Bundle();

        public Params addParam(String key, String value) {
            params.putString(key, value);
            return this;
        }

        /**
         * An empty parameter set yields null rather than an empty Bundle.
         */
        public Bundle toBundle() {
            return (params.isEmpty() ? null : params);
        }

        @Override
        public String toString() {
            return params.toString();
        }

        public Params setSource(String source) {
            return addParam("Source", source);
        }

        public Params setScreenName(String screen) {
            return addParam("Screen Name", screen);
        }
    }

    public static class TimingParams extends Params {

        private String label;

        @Override
        public Params addParam(String key, String value) {
            return addTimingParam(key, value);
        }

        /**
         * Private, so instances come only from createTimingParams.
         */
        private TimingParams(String label) {
            this.label = label;
        }

        public TimingParams addTimingParam(String key, String value) {
            super.addParam(key, value);
            return this;
        }

    }

    /**
     * Default tracker: every page or event sent before setTracker is called is logged as an error
     * and not recorded.
     */
    private static class NoTracker extends AnalyticsTracker {

        @Override
        public void trackPage(Context context, String page, Analytics.Params params, boolean isTiming) {
            LogUtils.error("Error tracking page - " + page);
        }

        @Override
        public void trackEvent(Context context, String category, String action, String label, Long value, Params params) {
            LogUtils.error("Error tracking event - " + category + " - " + action + " - " + label);
        }

    }

}
