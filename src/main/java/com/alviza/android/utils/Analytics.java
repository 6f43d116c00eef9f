/*
 * Static wrapper over a Google Analytics Tracker. initTracker must run before any track call,
 * since the tracker field is null until then. Page names are joined into slash paths and sent as
 * app views with the "&cd" screen field set. Events and timings clear that field first, so they do
 * not carry the last page name. In debug mode every tracked name is also appended on the UI thread
 * to an on-screen log view.
 */
package com.alviza.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.TextView;

import com.alviza.android.ContactsPlusBaseSettings;
import com.alviza.android.R;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class Analytics {
    private static Tracker tracker;

    private static Handler uiHandler;
    /**
     * Evaluated once at class load from the default preferences and fixed for the rest of the
     * process.
     */
    public static final boolean debugMode = ContactsPlusBaseSettings.isAnalyticsDebugMode();
    static TextView debugLogView;

    public static String getAppVersion(Context context) {
        String result;
        try {
            // Reads versionName from the package's own PackageInfo; "?" is returned if the lookup
            // fails.
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logWithLevel(0, "Package name not found " + e);
            result = "?";
        }
        return result;
    }

    /**
     * Each call builds a new tracker from the R.xml.analytics configuration and replaces the
     * previous one.
     */
    public static synchronized void initTracker(Context context) {
        tracker = GoogleAnalytics.getInstance(context)
                .newTracker(R.xml.analytics);
        tracker.enableAdvertisingIdCollection(true);
    }

    /**
     * Example: trackPage("contacts", "details") builds "/contacts/details"; with no arguments the
     * path is the empty string.
     */
    public static void trackPage(String... pages) {
        PageNameBuilder builder = new PageNameBuilder();
        for (String page : pages) {
            builder.appendPage(page);
        }

        String fullPath = builder.build();

        LogUtils.log("Tracking page: " + fullPath);
        tracker.set("&cd", fullPath);
        tracker.send(MapBuilder.createAppView().build());

        CrashlyticsPlus.log(fullPath);
        appendToDebugLog(fullPath);
    }

    public static void trackEvent(String category, String action, String label) {
        trackEvent(category, action, label, 1);
    }

    public static void trackEvent(String category, String action, String label, long value) {
        // Example: ("sync", "start", "auto", 1) gives "sync/start/auto", and value 3 gives
        // "sync/start/auto - 3".
        String screenName = category + "/" + action + "/" + label + (value == 1 ? "" : " - " + value);

        LogUtils.log("Tracking event: " + screenName);
        // Clears the screen name left by trackPage so the event is not tagged with it.
        tracker.set("&cd", null);
        tracker.send(MapBuilder.createEvent(category, action, label, value).build());

        appendToDebugLog(screenName);
    }

    public static void trackTiming(String category, long value, String name) {
        LogUtils.log("Tracking time for " + category + " / " + name + " : " + value);
        tracker.set("&cd", null);
        tracker.send(MapBuilder.createTiming(category, value, name, null).build());
    }

    private static void appendToDebugLog(final String message) {
        // Does nothing unless debug mode is on and a UI handler exists; the text update is posted
        // so that it runs on that handler's thread.
        if (debugMode && uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String text = (String) debugLogView.getText();

                    // trim the first line
                    text = text.substring(text.indexOf("\n") + 1);

                    text = text + "\n" + message;
                    debugLogView.setText(text);
                }
            });
        }
    }

    /**
     * Accumulates page segments, each prefixed with "/".
     */
    private static class PageNameBuilder {
        private final StringBuilder path = new StringBuilder();

        void appendPage(String page) {
            path.append("/").append(page);
        }

        String build() {
            return path.toString();
        }
    }
}
