/*
 * Tests a snooze screen that takes a target intent in an extra and shows a list dialog of delays.
 * Picking a row schedules an alarm whose pending intent reopens the target, carrying the row's
 * label in an extra, then shows a toast and finishes the activity. The helpers work as a chain:
 * snoozeFor builds the activity, CallReminderTest.shownDialog finds the dialog by tag, pick clicks
 * a row by position, and alarms reads back what was scheduled. Rows 0 to 3 are fixed delays and
 * row 4 opens a custom date and time dialog.
 */
package com.alviza.android.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.alviza.android.help.HighlightSetting;
import com.alviza.android.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SnoozeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The target travels as a parcelable extra, and setup() drives the activity through create,
     * start and resume, so the snooze dialog already exists when this returns.
     */
    private FragmentActivity snoozeFor(Intent target) {
        Intent intent = new Intent(app, SnoozeActivity.class).putExtra("com.alviza.android.data", target);
        return Robolectric.buildActivity(SnoozeActivity.class, intent).setup().get();
    }

    private static void pick(Dialog snoozer, int position) {
        ListView list = (ListView) snoozer.findViewById(R.id.list);
        // performItemClick needs a row view, so a fresh one is built from the adapter; the
        // position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void eachFixedDelaySetsAnAlarmThatReopensTheTarget() {
        // Expected time for the last row: tomorrow at 10:00:00.000, so a run at 23:00 on one day
        // expects 10:00 the next day.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        // -1 marks the row whose trigger is a fixed clock time rather than an offset from now; 15
        // * 60000 is 900000 ms.
        long[] delays = {15 * 60000L, 3600000L, 7200000L, -1};
        String[] labels = {"15 min.", "1 hour", "2 hours", "Tomorrow morning"};
        for (int position = 0; position < 4; position++) {
            Intent target = new Intent(app, HighlightSetting.class);
            FragmentActivity activity = snoozeFor(target);
            // Read just before the click, so before + delay falls within the 5000 ms tolerance of
            // the scheduled trigger.
            long before = System.currentTimeMillis();
            pick(CallReminderTest.shownDialog(activity, "snooze-dialog"), position);

            ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
            if (delays[position] < 0) {
                assertEquals(tomorrow.getTimeInMillis(), alarm.triggerAtTime, 5000);
            } else {
                assertEquals(before + delays[position], alarm.triggerAtTime, 5000);
            }
            // getSavedIntent gives the intent the pending intent was built from, which is what the
            // alarm will launch.
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(HighlightSetting.class.getName(), fired.getComponent().getClassName());
            assertEquals(labels[position], fired.getStringExtra("com.alviza.android.msg_no_popup"));
            assertEquals("Reminder set", ShadowToast.getTextOfLatestToast());
            // Finishing is posted to the main looper, so it must be idled before isFinishing can
            // be checked.
            ShadowLooper.idleMainLooper();
            assertTrue(activity.isFinishing());
        }
    }

    /**
     * Row 4 comes after the four fixed delays, and the custom-time dialog it opens becomes the
     * latest dialog.
     */
    private static AlertDialog openCustomTime(Dialog snoozer) {
        pick(snoozer, 4);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling after the click lets posted click handling and dismissal run before the caller
     * asserts.
     */
    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void customTimeInThePastSaysSoAndAPickedDateSchedules() {
        FragmentActivity activity = snoozeFor(new Intent(app, HighlightSetting.class));
        Dialog snoozer = CallReminderTest.shownDialog(activity, "snooze-dialog");

        // Untouched, the pickers hold the current minute, which has begun already.
        press(openCustomTime(snoozer));
        // A past time is rejected with a toast, schedules nothing, and leaves the snooze list open
        // for another pick.
        assertEquals("That time has already passed", ShadowToast.getTextOfLatestToast());
        assertNull(alarms().getNextScheduledAlarm());
        assertTrue(snoozer.isShowing());

        AlertDialog custom = openCustomTime(snoozer);
        // Tapping the day field opens a DatePickerDialog; a date two days ahead makes 09:30 on
        // that date lie in the future at any time of the run.
        custom.findViewById(R.id.day).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DATE, 2);
        datePicker.updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        press(datePicker);
        custom.findViewById(R.id.hour).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(9, 30);
        press(timePicker);
        press(custom);

        // The expected trigger is that date at 09:30:00.000, with seconds and millis zeroed
        // because the pickers hold only minutes.
        next.set(Calendar.HOUR_OF_DAY, 9);
        next.set(Calendar.MINUTE, 30);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(next.getTimeInMillis(), alarm.triggerAtTime, 5000);
        assertEquals("Custom", shadowOf(alarm.operation).getSavedIntent().getStringExtra("com.alviza.android.msg_no_popup"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void snoozeWithoutATargetRemindsToCallWithTheGivenExtras() {
        // No target extra is given, only contact extras, so the snooze must build its own target.
        Intent intent = new Intent(app, SnoozeActivity.class)
                .putExtra("com.alviza.android.contact_name", "Dana Levi")
                .putExtra("com.alviza.android.phone_number", "+15550100");
        FragmentActivity activity = Robolectric.buildActivity(SnoozeActivity.class, intent).setup().get();
        // Row 1 is the one-hour delay.
        pick(CallReminderTest.shownDialog(activity, "snooze-dialog"), 1);

        Intent fired = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        // Without a target, the alarm opens CallReminderActivity and carries the phone number over
        // unchanged.
        assertEquals(CallReminderActivity.class.getName(), fired.getComponent().getClassName());
        assertEquals("+15550100", fired.getStringExtra("com.alviza.android.phone_number"));
    }

    @Test
    public void aTargetOutsideThisAppIsRefused() {
        // An explicit component in another package.
        Intent outside = new Intent(Intent.ACTION_VIEW).setClassName("com.example.other", "com.example.other.Main");
        FragmentActivity activity = snoozeFor(outside);
        // The activity finishes during setup and never shows the snooze dialog.
        assertTrue(activity.isFinishing());
        assertNull(CallReminderTest.shownDialog(activity, "snooze-dialog"));
    }
}
