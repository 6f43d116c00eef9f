package com.alviza.android.ads;

import com.alviza.android.utils.analytics.Analytics;

public class AdsManager {

    public static void trackAdClick(String remoteName, UNIT unit, String adVariant, boolean targeted) {
        Analytics.createEventParams(null, "Monetization", "Ads", "Ad clicks")
                .put("Source", remoteName).put("Ad", unit.key)
                .put("Ad-Variant", adVariant)
                .put("targeted", targeted ? "yes" : "no")
                .put("waterfall", Waterfall.getInstance().describeNetworks());
    }
}
