// Stand-in for Fabric (not served here): with() only marks it initialized; the kits do nothing
// more to set up.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static volatile boolean initialized = false;

    /**
     * Fabric's with takes Kit arguments and returns the Fabric instance; this one returns nothing.
     */
    public static void with(Context context, Object... kits) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
