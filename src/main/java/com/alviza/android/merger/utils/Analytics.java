/*
 * Static wrappers over the EasyTracker analytics API. Each tracking call first writes a verbose
 * line through LogUtils and then sends a page view, an event or a timing to the tracker from
 * EasyTracker.getTracker. initTracker hands a context to the EasyTracker instance and ignores
 * null. Page names are built by joining segments into a slash-separated path.
 */
package com.alviza.android.merger.utils;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

public class Analytics {
    /**
     * Each segment gets a leading slash, so trackPage("contacts", "merge") reports
     * "/contacts/merge", and calling it with no segments reports an empty name.
     */
    public static void trackPage(String... pageSegments) {
        PageNameBuilder pageNameBuilder = new PageNameBuilder();
        for (String segment : pageSegments) {
            pageNameBuilder.appendSegment(segment);
        }
        String pageName = pageNameBuilder.build();
        LogUtils.logVerbose("Tracking page: " + pageName);
        EasyTracker.getTracker().trackView(pageName);
    }

    public static synchronized void initTracker(Context context) {
        if (context != null) {
            EasyTracker.getInstance().setContext(context);
        }
    }

    public static void trackEvent(String category, String action, String label) {
        // Uses a value of 1, which the four-argument form leaves out of its log line.
        trackEvent(category, action, label, 1L);
    }

    public static void trackEvent(String category, String action, String label, long value) {
        // A value of 1 is dropped from the log text and any other value is appended; for example,
        // value 5 logs "cat/act/lbl - 5".
        LogUtils.logVerbose("tracking event: " + category + "/" + action + "/" + label +
                (value == 1 ? "" : " - " + value));
        EasyTracker.getTracker().sendEvent(category, action, label, value);
    }

    public static void trackTiming(String category, long timeInMillis, String action) {
        LogUtils.logVerbose("Tracking time for " + category + " / " + action + " : " + timeInMillis);
        EasyTracker.getTracker().sendTiming(category, timeInMillis,
                action, null);
    }

    /**
     * Accumulates the path in one StringBuilder, so a builder is created fresh for each trackPage
     * call.
     */
    private static class PageNameBuilder {
        private final StringBuilder path = new StringBuilder();

        void appendSegment(String pageSegment) {
            path.append("/").append(pageSegment);
        }

        String build() {
            return path.toString();
        }
    }
}
