/*
 * Lists the ad placements; each key is both the analytics label and the per-unit field name in
 * Waterfall's network configs. Every constant is in group 0 except PROFILE, and toString prints
 * forms such as "sms (0)".
 */
package com.alviza.android.ads;

public enum UNIT {
    CALLS("calls"), SMS("sms"), PROFILE("profile", 1), POPUP("sms_popup"), POST_CALL("post_call_popup");

    public final String key;
    public final int group;

    private int clickCount = 0;
    private long lastShownTime = 0;
    public long lastClickTime = 0;
    private boolean enabled = false;


    UNIT(String key) {
        this(key, 0);
    }

    UNIT(String key, int group) {
        this.key = key;
        this.group = group;
    }

    @Override
    public String toString() {
        return key + " (" + clickCount + ")";
    }

}
