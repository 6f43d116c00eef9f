/*
 * Tests CallReminderActivity, which opens from an intent naming a contact and a number, shows a
 * reminder dialog with call and snooze buttons, and posts a notification under a fixed tag with
 * the msg_id extra as its id. A test contacts provider is registered so the activity can load the
 * contact's photo. The notification actions and the snooze alarm carry intents back to the same
 * activity, which the tests read from the shadows instead of launching; a perform_action extra
 * makes the activity place the call at once without a dialog.
 */
package com.alviza.android.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alviza.android.host.ContactsProvider;
import com.alviza.android.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CallReminderTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Contacts are inserted and read, so both permissions are granted before the provider is
        // registered under the contacts authority.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** A contact with an 8x8 photo; returns its contact id. */
    private long addContactWithPhoto() {
        // Returns a raw contact id; the contact id that the reminder uses is looked up from it
        // below.
        long rawId = ContactsProvider.addContact(app.getContentResolver(), null, null, "Dana Levi",
                Collections.<String>emptyList(), Collections.singletonList("+15550100"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The photo is an 8x8 PNG, so an image width of 8 in the dialog shows that the photo came
        // from this row and not from a placeholder.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photo = new ContentValues();
        photo.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        photo.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        photo.put(Photo.PHOTO, png.toByteArray());
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, photo);
        // The raw contact row holds the id of the contact it belongs to, which the reminder intent
        // needs.
        Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.CONTACT_ID}, "_id = ?", new String[]{String.valueOf(rawId)}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /**
     * Builds the reminder intent; msg_id 7 becomes the notification id that reminderNotification
     * reads.
     */
    static Intent reminder(Context context, String name, String number, long contactId) {
        return new Intent(context, CallReminderActivity.class)
                .putExtra("com.alviza.android.contact_name", name)
                .putExtra("com.alviza.android.phone_number", number)
                .putExtra("com.alviza.android.contact_id", contactId)
                .putExtra("com.alviza.android.msg_id", 7);
    }

    static Dialog shownDialog(FragmentActivity activity, String tag) {
        // Runs posted fragment transactions first. Returns null when no fragment has the tag,
        // which is how the no-dialog case is checked.
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Notification reminderNotification() {
        // Looks the notification up by the fixed reminder tag and id 7; it returns null once the
        // notification is cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("com.alviza.android.reminder_tag", 7);
    }

    @Test
    public void reminderShowsTheContactAndPostsItsNotification() {
        long id = addContactWithPhoto();
        FragmentActivity activity = Robolectric.buildActivity(CallReminderActivity.class,
                reminder(app, "Dana Levi", "+15550100", id)).setup().get();

        Dialog dialog = shownDialog(activity, "CallReminderDialog");
        assertTrue(dialog.isShowing());
        assertEquals("Dana Levi", text(dialog, R.id.name));
        assertEquals("+15550100", text(dialog, R.id.number));
        assertEquals("Call", text(dialog, R.id.positiveButton));
        assertEquals("Snooze", text(dialog, R.id.snoozeButton));
        ImageView pic = (ImageView) dialog.findViewById(R.id.pic);
        // A width of 8 matches the stored photo.
        assertEquals(8, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());

        Notification n = reminderNotification();
        assertEquals("Call reminder", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dana Levi", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Remind me later", n.actions[0].title.toString());
        // Remind me later relaunches the reminder with the same contact id, number and msg id.
        Intent later = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(CallReminderActivity.class.getName(), later.getComponent().getClassName());
        assertEquals(id, later.getLongExtra("com.alviza.android.contact_id", 0));
        assertEquals("+15550100", later.getStringExtra("com.alviza.android.phone_number"));
        assertEquals(7, later.getIntExtra("com.alviza.android.msg_id", 0));
        // Tapping the notification itself reopens the activity with perform_action set, the mode
        // covered by performActionCallsWithoutTheDialog.
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("perform_action", false));
    }

    @Test
    public void aSecondReminderLeavesTheFirstOnesRemindLaterWorking() throws Exception {
        Robolectric.buildActivity(CallReminderActivity.class, reminder(app, "Dana Levi", "+15550100", 0)).setup();
        // The second reminder overrides msg_id to 8 so it posts a separate notification; the one
        // checked below is the first, with id 7.
        Robolectric.buildActivity(CallReminderActivity.class,
                reminder(app, "Eli Cohen", "+15550111", 0).putExtra("com.alviza.android.msg_id", 8)).setup();

        PendingIntent later = reminderNotification().actions[0].actionIntent;
        // Sending twice checks that the action still works after its first use, and its saved
        // intent must still name the first contact, not the second.
        later.send();
        later.send();
        assertEquals("Dana Levi", shadowOf(later).getSavedIntent().getStringExtra("com.alviza.android.contact_name"));
    }

    @Test
    public void aRecreatedReminderShowsItsDialogOnce() {
        ActivityController<CallReminderActivity> reminder = Robolectric.buildActivity(CallReminderActivity.class,
                reminder(app, "Dana Levi", "+15550100", 0)).setup();
        // Recreating restores fragments from saved state; exactly one fragment afterwards means
        // the dialog was not added a second time.
        reminder.recreate();
        ShadowLooper.idleMainLooper();

        assertEquals(1, reminder.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void performActionCallsWithoutTheDialog() {
        // Only a number and the perform_action flag are needed for this path.
        Intent intent = new Intent(app, CallReminderActivity.class)
                .putExtra("com.alviza.android.phone_number", "+15550100")
                .putExtra("perform_action", true);
        FragmentActivity activity = Robolectric.buildActivity(CallReminderActivity.class, intent).setup().get();

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:%2B15550100", call.getDataString());
        assertTrue(activity.isFinishing());
        // The activity finishes after starting the call and never adds the reminder dialog.
        assertNull(shownDialog(activity, "CallReminderDialog"));
    }

    @Test
    public void numberOnlyReminderShowsThePlaceholderAndCallCancelsTheNotification() {
        FragmentActivity activity = Robolectric.buildActivity(CallReminderActivity.class,
                reminder(app, null, "+15550199", 0)).setup().get();
        Dialog dialog = shownDialog(activity, "CallReminderDialog");
        // With no name, the number is shown in the name field and the number field is left empty.
        assertEquals("+15550199", text(dialog, R.id.name));
        assertEquals("", text(dialog, R.id.number));
        ImageView pic = (ImageView) dialog.findViewById(R.id.pic);
        // With contact id 0 there is no photo, so the image comes from the contact_placeholder
        // drawable.
        assertEquals(shadowOf(pic.getDrawable()).getCreatedFromResId(), R.drawable.contact_placeholder);

        dialog.findViewById(R.id.positiveButton).performClick();
        assertEquals("tel:%2B15550199", shadowOf(app).getNextStartedActivity().getDataString());
        // Calling cancels the reminder notification and finishes the activity.
        assertNull(reminderNotification());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void snoozeOnTheReminderSchedulesItAgain() {
        FragmentActivity activity = Robolectric.buildActivity(CallReminderActivity.class,
                reminder(app, "Dana Levi", "+15550100", 0)).setup().get();
        shownDialog(activity, "CallReminderDialog").findViewById(R.id.snoozeButton).performClick();

        Dialog snoozer = shownDialog(activity, "snooze-dialog");
        ListView list = (ListView) snoozer.findViewById(R.id.list);
        // The first snooze choice is 15 minutes.
        assertEquals("15 minutes", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // Taken before the click, so the trigger time minus this is at least 15 minutes; the 5 s
        // margin covers time spent before the alarm is set, giving an accepted delay of 900000 to
        // 904999 ms.
        long before = System.currentTimeMillis();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        long delay = alarm.triggerAtTime - before;
        assertTrue(String.valueOf(delay), delay >= 15 * 60000 && delay < 15 * 60000 + 5000);
        // The alarm relaunches the reminder with the contact, a 15 min. label in msg_no_popup, and
        // the reminder dialog as its source.
        Intent again = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CallReminderActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("Dana Levi", again.getStringExtra("com.alviza.android.contact_name"));
        assertEquals("15 min.", again.getStringExtra("com.alviza.android.msg_no_popup"));
        assertEquals("Reminder Dialog", again.getStringExtra("com.alviza.android.source"));
        // Once the looper has run after the snooze, the activity finishes and the notification is
        // cancelled.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertNull(reminderNotification());
    }
}
