/*
 * Holds API-level checks computed once at class load from Build.VERSION.SDK_INT. Other code
 * branches on these booleans instead of comparing versions inline.
 */
package com.alviza.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;

public class GlobalSettings {
    public static final boolean isAtLeastJellyBeanMr1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    public static final boolean isAtLeastJellyBeanMr2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    public static final boolean isAtLeastJellyBean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    public static final boolean isAtLeastKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    public static final boolean isAtLeastLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean isAtLeastLollipopMr1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    public static final boolean isAtLeastMarshmallow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean isAtLeastNougat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    public static final boolean isAtLeastNougatMr1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    // Missing runtime permissions can only be found from API 23 on.
    public static final boolean permissionsReportEnabled = isAtLeastMarshmallow;

    /**
     * InlinedApi is suppressed because the newer constant is only chosen when the device is at
     * least Lollipop.
     */
    @SuppressLint("InlinedApi")
    public static class LollipopProxy {
        /**
         * On Lollipop and later this picks FLAG_ACTIVITY_NEW_DOCUMENT, otherwise
         * FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET.
         */
        public static final int LLP_HTML_FLAG = isAtLeastLollipop ? Intent.FLAG_ACTIVITY_NEW_DOCUMENT : Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
    }
}
