/*
 * Runs once a day as a TimelyTask and compares today's stored duplicate count with the count saved
 * the previous run. A sharp rise posts a notification that opens MergerStartActivity. Any other
 * result starts MergerMatchService to recount in the background. Runs that were missed are not
 * made up.
 */
package com.alviza.android.merger;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.alviza.android.Settings;
import com.alviza.android.utils.GlobalUtils;
import com.alviza.android.utils.LogUtils;
import com.alviza.android.utils.timelytask.TimelyTask;

public class DuplicatesCatcher extends TimelyTask {

    public DuplicatesCatcher() {
        super("DuplicatesCatcher");
    }

    @Override
    protected String parseTaskData(Intent intent) {
        LogUtils.verbose("Running Duplicates Catcher");

        int prev = Settings.getFoundDuplicatesPrev();
        int now = Settings.getFoundDuplicates();

        // The current count is saved before the branch, so the next run compares against today's
        // value whichever way this run goes.
        Settings.setFoundDuplicatesPrev(now);
        if (isSignificantIncrease(prev, now)) {
            LogUtils.verbose("Duplicates increase was significant but user wasn't notified yet");

            showDuplicatesNotification(prev, now);
        } else {
            Intent find = new Intent(this, MergerMatchService.class);
            find.putExtra("com.alviza.android.merger.notification_threshold", Integer.MAX_VALUE);
            find.putExtra("com.alviza.android.merger.source", "DuplicatesCatcherAlert");
            // A unique data URI built from uptime keeps each service intent distinct from earlier
            // ones.
            find.setData(Uri.parse("custom://" + SystemClock.uptimeMillis()));

            startService(find);
        }

        return null;
    }

    private void showDuplicatesNotification(int prev, int now) {
        Intent intent = new Intent();
        intent.setClass(this, MergerStartActivity.class);
        GlobalUtils.showNotification(this, "duplicates-catcher", 30428,
                getString(R.string.duplicates_found_title),
                getString(R.string.duplicates_found_text, (now - prev)), intent, R.drawable.notification_icon);
    }

    public static boolean isSignificantIncrease(int prev, int now) {
        // A rise counts only when the current total is above 40 and the previous value is not
        // negative. Example: prev 20, now 45 → true, since 45 > 40 and 45 > 40. Prev 40, now 48 →
        // false, since 48 ≤ 80 and the gain of 8 is ≤ 10. Prev -1 → always false.
        boolean ret = now > 40 && prev >= 0;

        ret = ret && (now > prev * 2 || now - prev > 10);

        return ret;
    }

    @Override
    public long getIntervalMillis() {
        // 86,400,000 ms, one day.
        return 24 * 60 * 60 * 1000; // daily
    }

    @Override
    public boolean shouldRunMissed() {
        return false;
    }

}
