package com.alviza.android.utils.timelytask;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Pair;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.utils.LogUtils;

import java.util.Calendar;
import java.util.Date;

public class TimelyTaskUtils {



    public static void scheduleTask(Context context, TimelyTask task, boolean dontRunImmediately) {
        // Extras don't count when PendingIntents are matched but the data URI does, so the
        // class-named URI keeps each task's alarm separate even though every one uses request code
        // 0.
        Intent intent;
        if (task.runsAsComponent()) {
            intent = new Intent(context, task.getClass());
            intent.putExtra("TASK_TYPE", task.getTaskClassName());
            intent.setData(Uri.parse("custom://" + task.getTaskClassName()));
        } else {
            intent = new Intent(context, ContactsPlusBaseApplication.getInstance().getAlarmReceiverClass());
            intent.putExtra("TASK_TYPE", task.getTaskClassName());
            intent.setData(Uri.parse("custom://" + task.getTaskClassName()));
        }

        Pair<Integer, Integer> timePair = task.getScheduledTime();

        if (timePair == null) {
            // A missed run is caught up only when the task allows it and the caller didn't ask to
            // skip immediate runs.
            scheduleAlarm(context, intent, task.getIntervalMillis(), !dontRunImmediately && task.shouldRunMissed(), task.runsAsComponent());
        } else {
            scheduleAt(context, intent, task.getIntervalMillis(), timePair.first, timePair.second, !dontRunImmediately && task.shouldRunMissed(), task.runsAsComponent());
        }
    }


    /**
     * Passing -1 for hour and minute makes scheduleAt use 00:05.
     */
    public static void scheduleAlarm(Context context, Intent i, long frequencyMillis, boolean tryAndCatchFailedOnes, boolean componentAlarm) {
        scheduleAt(context, i, frequencyMillis, -1, -1, tryAndCatchFailedOnes, componentAlarm);
    }

    /**
     * A frequencyMillis above 0 gives a repeating alarm and exactly -1 gives a single one.
     */
    public static void scheduleAt(Context context, Intent i, long frequencyMillis, int hour, int minute, boolean tryAndCatchFailedOnes, boolean componentAlarm) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar c = Calendar.getInstance();
        Date d = new Date();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, hour>=0 ? hour :0);
        c.set(Calendar.MINUTE, minute>=0 ? minute : 5);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Today's trigger time before any shift, kept to decide later whether today's run was
        // missed.
        final Calendar currentRunTime = (Calendar) c.clone();
        if (Calendar.getInstance().getTimeInMillis() > c.getTimeInMillis()) {
            // Moves the start past now by whole intervals. Example: target 00:05, now 10:00,
            // interval 4 h. Elapsed time is 9 h 55 m, and 9h55m / 4h = 2, plus 1 gives 3
            // intervals, so the first alarm is at 12:05.
            c.add(Calendar.MILLISECOND, (int) (((Calendar.getInstance().getTimeInMillis() - c.getTimeInMillis()) / frequencyMillis + 1) * frequencyMillis));
        }

        // The same intent data and request code give the same PendingIntent as the earlier
        // registration. So cancel removes the old alarm, and FLAG_UPDATE_CURRENT refreshes its
        // extras.
        PendingIntent pending = componentAlarm ? PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT) :
                PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.cancel(pending);
        if (frequencyMillis > 0) {
            if (componentAlarm) {
                LogUtils.silentLog("Registering alarm to  " + c.getTimeInMillis() + " inexact repeating - " + i.getStringExtra("TASK_TYPE"));
                // RTC alarms don't wake the device; they fire when it is next awake.
                manager.setInexactRepeating(AlarmManager.RTC, c.getTimeInMillis(), frequencyMillis, pending);
            } else {
                manager.setRepeating(AlarmManager.RTC, c.getTimeInMillis(), frequencyMillis, pending);
                LogUtils.silentLog("Registering alarm to  " + c.getTimeInMillis() + " repeating - " + i.getStringExtra("TASK_TYPE"));
            }
        } else if (frequencyMillis == -1) {
            LogUtils.silentLog("Registering alarm to  " + c.getTimeInMillis() + " one time run - " + i.getStringExtra("TASK_TYPE"));
            manager.set(AlarmManager.RTC, c.getTimeInMillis(), pending);
        }

        // if time already passed...
        if (tryAndCatchFailedOnes) {
            // Compares against the unshifted time, so any call after today's target time counts as
            // a missed run and queues an extra one.
            if (System.currentTimeMillis() > currentRunTime.getTimeInMillis()) {
                // The appended path gives a different data URI, and so a separate PendingIntent
                // that leaves the repeating alarm in place. This also changes the caller's intent
                // i.
                i.setData(i.getData().buildUpon().appendPath(".alarmType.single").build());
                PendingIntent pendingNow = componentAlarm ? PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT) :
                        PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                LogUtils.silentLog("Registering alarm to run now! - " + i.getStringExtra("TASK_TYPE"));
                // The catch-up run fires 120,000 ms, two minutes, from now.
                manager.set(AlarmManager.RTC, System.currentTimeMillis() + 120000, pendingNow);
            }
        }

    }


    public static void scheduleDelayed(Context context, Class<? extends TimelyTask> taskClass, long delayMillis) {
        Intent i = new Intent(context, ContactsPlusBaseApplication.getInstance().getAlarmReceiverClass());
        i.putExtra("TASK_TYPE", taskClass.getName());
        // A URI based on uptime makes each delayed alarm distinct, so a new one doesn't replace an
        // earlier one still pending.
        i.setData(Uri.parse("custom://" + SystemClock.uptimeMillis()));
        setSingleAlarm(context, i, delayMillis);
    }



    /**
     * Always sends a broadcast, so i must target a receiver, and i must already carry a data URI
     * because a path is appended to it.
     */
    public static void setSingleAlarm(Context context, Intent i,
                                      long delayInMs) {
        final AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        i.setData(i.getData().buildUpon().appendPath(".alarmType.single").build());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delayInMs, pi);
    }

}
