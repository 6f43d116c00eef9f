/*
 * Records, in default shared preferences, the day of year on which a broadcast carrying a
 * preference key arrived; it also holds a fixed survey address.
 */
package com.alviza.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class StatisticsUtils {

    public static final Uri surveyUrl = Uri.parse("http://www.survey-site.example/survey");

    public static class StatisticsActionPreferencesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Broadcasts without this extra are ignored.
            String keyPref = intent.getStringExtra("statisticsPrefKey");
            if (keyPref != null) {
                int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                // The default -2 matches no day of year, so the first broadcast for a key always
                // writes; later ones write only when the day has changed.
                if (prefs.getInt(keyPref, -2) != day) {
                    prefs.edit().putInt(keyPref, day).apply();
                }
            }
        }
    }
}
