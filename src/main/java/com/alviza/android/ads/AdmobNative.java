/*
 * Declares the AdMob native network type, with one static cache map shared by all instances.
 */
package com.alviza.android.ads;

import java.util.HashMap;
import java.util.Map;

public class AdmobNative extends CustomEventNative {
    private static final Map<String, Object> cache = new HashMap<>();

    private enum AdType {
        install, content, both
    }
}
