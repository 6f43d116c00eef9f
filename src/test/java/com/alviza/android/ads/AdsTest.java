/*
 * Robolectric tests for the ad waterfall and for ad-click tracking. Waterfall reads its network
 * list from the remoteParam_waterfall preference, falls back to a two-entry default when that is
 * missing or not valid JSON, and gives no networks to a subscriber. The click test wires a native
 * ad into an AdOnAWire view, drives a tap through AdContainer's touch interception, and checks the
 * analytics event that is reported, including the waterfall description.
 */
package com.alviza.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.alviza.android.lib.R;
import com.alviza.android.premium.Account;
import com.alviza.android.utils.analytics.Analytics;
import com.alviza.android.utils.analytics.AnalyticsTracker;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Every test uses the application's default preferences, which hold both the remote parameter
     * and the subscription flag.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void waterfallComesFromTheRemoteParameterOrItsDefaults() throws Exception {
        // No remote parameter is stored yet, so the built-in two-network default applies.
        JSONArray defaults = new Waterfall().getNetworks();
        assertEquals(2, defaults.length());
        assertEquals("facebook", defaults.getJSONObject(0).getString("network"));
        assertEquals("admob", defaults.getJSONObject(1).getString("network"));

        prefs().edit().putString("remoteParam_waterfall", "[{\"network\":\"dummy\"}]").commit();
        assertEquals("dummy", new Waterfall().getNetworks().getJSONObject(0).getString("network"));

        // Unparseable JSON is treated like a missing parameter: the default list of two comes back
        // instead of an exception.
        prefs().edit().putString("remoteParam_waterfall", "{not json").commit();
        assertEquals(2, new Waterfall().getNetworks().length());
    }

    @Test
    public void premiumUserGetsNoAdNetworks() {
        prefs().edit().putBoolean("subscription", true).commit();
        // The account is re-evaluated after the flag is set, and Waterfall is only built after
        // that.
        Account.getInstance().selectVariant();

        assertNull(new Waterfall().getNetworks());
        // describeNetworks renders the absent list as the literal text null.
        assertEquals("null", new Waterfall().describeNetworks());
    }

    /**
     * Keeps the last event as one "category - action - label" string with its params as a Bundle,
     * and ignores page views.
     */
    private static class RecordingTracker extends AnalyticsTracker {
        String event;
        Bundle params;

        @Override
        public void trackPage(Context context, String page, Analytics.Params params, boolean isTiming) {
        }

        @Override
        public void trackEvent(Context context, String category, String action, String label, Long value,
                Analytics.Params params) {
            event = category + " - " + action + " - " + label;
            this.params = params.toBundle();
        }
    }

    @Test
    public void tapOnTheAdIsTrackedWithTheWaterfall() {
        RecordingTracker tracker = new RecordingTracker();
        Analytics.setTracker(tracker);
        AdOnAWire wire = new AdOnAWire(RuntimeEnvironment.getApplication(), null);
        AdContainer container = wire.findViewById(R.id.container);

        // The ad network (not rebuilt) sets these private fields: the shown ad and its listener.
        FacebookNative.FacebookStaticNativeAd ad = new FacebookNative.FacebookStaticNativeAd();
        ReflectionHelpers.setField(ad, "listener", wire);
        ReflectionHelpers.setField(wire, "ad", ad);
        container.setAd(ad);

        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap.
        container.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        container.onInterceptTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Advancing the main looper by a second lets any posted click handling and tracking run
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("Monetization - Ads - Ad clicks", tracker.event);
        assertEquals("facebook", tracker.params.getString("Source"));
        assertEquals("sms_popup", tracker.params.getString("Ad"));
        assertEquals(Waterfall.getInstance().describeNetworks(), tracker.params.getString("waterfall"));
    }
}
