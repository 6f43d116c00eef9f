/*
 * Schedules a delayed broadcast for a named event, with the delay and payload read from remote
 * parameters. The event's timestamp is recorded first, so it is recorded even when nothing gets
 * scheduled. A delay in seconds greater than zero sets a one-shot RTC alarm. When it fires, the
 * alarm broadcasts an intent whose action is this class's name and whose "data" extra is a Bundle
 * built from the event's JSON. Any parsing or scheduling failure is logged and swallowed.
 */
package com.alviza.android.events;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.Settings;
import com.alviza.android.utils.JSONUtils;
import com.alviza.android.utils.LogUtils;

import org.json.JSONObject;

public class EventManager {
    private static final String className = EventManager.class.getName();
    private static final Context appContext = ContactsPlusBaseApplication.getInstance();

    public static void scheduleEventNotification(String event) {
        Settings.markTimestamp(event);
        // The remote value is a whole number of seconds. A missing value skips scheduling, and
        // zero or a negative value does the same at the check below.
        String postNotificationDelayStr = Settings.getRemoteParam("event_" + event + "_delay");
        if (postNotificationDelayStr != null) {
            try {
                int postNotificationDelay = Integer.valueOf(postNotificationDelayStr);
                if (postNotificationDelay > 0) {
                    LogUtils.verbose("Scheduling post-event notification for " + event);
                    String data = Settings.getRemoteParam("event_" + event + "_data");
                    Bundle bundle = JSONUtils.jsonToBundle(new JSONObject(data));

                    Intent intent = new Intent(className);
                    intent.putExtra("data", bundle);
                    // The current time truncated to int is the request code. Alarms scheduled at
                    // different moments therefore get separate PendingIntents instead of replacing
                    // each other.
                    PendingIntent contentIntent = PendingIntent.getBroadcast(appContext, (int) System.currentTimeMillis(), intent, 0);

                    AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
                    // Multiplying by 1000L makes the arithmetic long. A delay of 3,000,000 seconds
                    // would overflow an int once converted to milliseconds.
                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + postNotificationDelay * 1000L, contentIntent);
                }
            } catch (Exception e) {
                LogUtils.verbose("Error scheduling event " + event, e);
            }
        }
    }
}
