/*
 * Base class for background tasks that run on the wakeful service's worker thread:
 * handleIntentWork calls runTask. runTask stores prefs and the application context for subclasses,
 * calls parseTaskData, and records the run under "<SimpleName>_lastRun". A non-empty result is
 * stored with a millisecond timestamp under "<SimpleName>_result". TimelyTaskUtils.scheduleTask
 * reads getIntervalMillis, getScheduledTime, shouldRunMissed and runsAsComponent to register the
 * alarm.
 */
package com.alviza.android.utils.timelytask;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import com.alviza.android.Settings;
import com.alviza.android.utils.LogUtils;

public abstract class TimelyTask extends WakefulIntentService{

    public static long lastRunTime = 0l;
    /**
     * Hours until a one-off extra run after each run; 0 or less schedules none. Example: 6 gives a
     * delay of 1000 * 3600 * 6 = 21,600,000 ms.
     */
    protected int repeatHours = -1;

    private final Class<? extends TimelyTask> taskClass;
    private String taskName="";
    protected SharedPreferences prefs;
    protected Context appContext;

    public TimelyTask(String name) {
        super(name);
        taskClass = getClass();
        taskName = taskClass.getSimpleName();
    }

    public void runTask(Intent intent) {
        // Both fields are set before parseTaskData runs, so subclasses can use them there.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        appContext = getApplicationContext();
        String result = getTaskData(intent);
        Settings.markTimestamp(getLastRunKey());
        if (!TextUtils.isEmpty(result)) {
            Settings.setTimestampString(taskName + "_result", +System.currentTimeMillis() + " - " + result);
        }

        if (repeatHours > 0) {
            // time for the new run
            LogUtils.silentLog("Registering alarm for another run " + String.valueOf(getClass()));
            TimelyTaskUtils.scheduleDelayed(appContext, taskClass, 1000L * 3600 * repeatHours);
        }
    }


    protected String getLastRunKey() {
        return taskName + "_lastRun";
    }


    /**
     * @return a data string of what happened; when not empty it is kept in the settings
     */
    protected final String getTaskData(Intent intent) {
        return parseTaskData(intent);
    }

    /**
     * @return a data string of what happened; when not empty it is kept in the settings
     */
    protected abstract String parseTaskData(Intent intent);

    /**
     * @return task interval in millis
     */
    public abstract long getIntervalMillis();

    public boolean shouldRunMissed() {
        return false;
    }


    public final String getTaskClassName() {
        return getClass().getName();
    }

    @Override
    protected void handleIntentWork(Intent intent) {
        runTask(intent);
    }


    /**
     * Null means the alarm isn't tied to a time of day. A pair is read as (hour, minute) by
     * TimelyTaskUtils.scheduleAt.
     */
    public Pair<Integer, Integer> getScheduledTime() {
        return null;
    }


    /**
     * When true, alarms start this service directly instead of going through the application's
     * alarm receiver.
     */
    public boolean runsAsComponent() {
        return false;
    }
}
