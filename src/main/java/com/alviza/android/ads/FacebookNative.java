/*
 * Describes Facebook native ads by network name plus placement ID, for example "facebook(123)", or
 * just "facebook" when the ID is null or empty.
 */
package com.alviza.android.ads;

import android.text.TextUtils;

class FacebookNative extends CustomEventNative {

    private static String getNetworkName() {
        return "facebook";
    }


    public static class FacebookStaticNativeAd extends StaticNativeAd {


        private String placementId;

        @Override
        public String getDescription() {
            return getNetworkName() + (TextUtils.isEmpty(placementId)?"":"("+placementId+")");
        }

    }
}
