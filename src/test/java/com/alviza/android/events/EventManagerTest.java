/*
 * Checks EventManager.scheduleEventNotification, which reads an event's delay and data from
 * preferences prefixed remoteParam_, records the event's time in Settings, and sets an RTC alarm
 * whose broadcast carries the data as a bundle. setRemote writes those preferences, and alarms
 * reads the AlarmManager of the context EventManager kept. A missing, zero or unparseable delay,
 * or data that is not JSON, sets no alarm but still records the time.
 */
package com.alviza.android.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.alviza.android.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

    private static void setRemote(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("remoteParam_" + key, value).commit();
    }

    /** EventManager keeps the application it first saw; each Robolectric test makes a new one. */
    private static ShadowAlarmManager alarms() {
        // The alarm is set through the kept context, which may belong to an earlier test's
        // application, so its AlarmManager is the one to inspect.
        Context context = ReflectionHelpers.getStaticField(EventManager.class, "appContext");
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void eventSetsAnAlarmCarryingItsData() {
        setRemote("event_merge_duplicates_delay", "3600");
        setRemote("event_merge_duplicates_data", "{\"title\":\"Merged\"}");
        long before = System.currentTimeMillis();
        EventManager.scheduleEventNotification("merge_duplicates");

        assertTrue(Settings.getTimestamp("merge_duplicates", 0) >= before);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The delay is in seconds: 3600 puts the trigger at least 3,600,000 ms after the time
        // taken before the call.
        assertTrue(alarm.getTriggerAtMs() >= before + 3600 * 1000);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(EventManager.class.getName(), broadcast.getAction());
        // The JSON {"title":"Merged"} arrives as the "data" bundle extra with title read back as a
        // string.
        assertEquals("Merged", broadcast.getBundleExtra("data").getString("title"));
    }

    @Test
    public void noAlarmWithoutAPositiveDelayOrWithBadData() {
        // Alarms from an earlier test can sit on the kept context's AlarmManager, so they are
        // cleared before the check for none.
        alarms().getScheduledAlarms().clear();
        EventManager.scheduleEventNotification("outgoing_call");
        setRemote("event_outgoing_call_delay", "0");
        EventManager.scheduleEventNotification("outgoing_call");
        setRemote("event_outgoing_call_delay", "soon");
        EventManager.scheduleEventNotification("outgoing_call");
        setRemote("event_outgoing_call_delay", "60");
        setRemote("event_outgoing_call_data", "not json");
        // Four attempts: no delay set, zero, unparseable, and a valid 60 with bad data; none of
        // them may set an alarm.
        EventManager.scheduleEventNotification("outgoing_call");

        assertNull(alarms().getNextScheduledAlarm());
        // The time is recorded even though no alarm was set.
        assertTrue(Settings.getTimestamp("outgoing_call", 0) > 0);
    }
}
