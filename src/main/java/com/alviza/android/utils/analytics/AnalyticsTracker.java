/*
 * Contract that Analytics sends page views and events to, with optional parameters and a flag
 * marking timing pages.
 */
package com.alviza.android.utils.analytics;

import android.content.Context;

public abstract class AnalyticsTracker {

    public abstract void trackPage(Context context, String page, Analytics.Params params, boolean isTiming);

    public abstract void trackEvent(Context context, String category, String action, String label, Long value, Analytics.Params params);
}
