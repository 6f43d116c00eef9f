/*
 * Each time the alarm fires, stores the current wall-clock time under lastAlarm in the
 * WakefulIntentService preferences file. apply writes asynchronously, so onReceive returns without
 * waiting on disk.
 */
package com.alviza.android.utils.timelytask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the alarm that WakefulIntentService.ensureAlarmScheduled sets: records when it fired,
 * which that method reads back as "lastAlarm".
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.getSharedPreferences("com.alviza.android.dailyTask.WakefulIntentService", Context.MODE_PRIVATE)
                .edit().putLong("lastAlarm", System.currentTimeMillis()).apply();
    }
}
