/*
 * Builds an analytics event for an ad click, tagged with the ad's network description, the unit
 * key, the variant, a yes or no targeted flag and the current waterfall description.
 */
package com.alviza.android.ads;

import com.alviza.android.utils.analytics.Analytics;

public class AdsManager {

    public static void trackAdClick(String remoteName, UNIT unit, String adVariant, boolean targeted) {
        Analytics.createEventParams(null, "Monetization", "Ads", "Ad clicks")
                .addParam("Source", remoteName).addParam("Ad", unit.key)
                .addParam("Ad-Variant", adVariant)
                .addParam("targeted", targeted ? "yes" : "no")
                .addParam("waterfall", Waterfall.getInstance().describeNetworks());
    }
}
