/*
 * Drives the duplicate merger as a device would, through the Start host: contacts are added to the
 * host's provider, then the launcher, the boot receiver, the daily alarm, notification replies and
 * a wear message are delivered. MergerMatchService scans and groups duplicates by shared email or
 * name, and MergerActivity lists the groups, merges the ticked ones and reads the scan's match
 * file. The tests check the rendered screen text, notifications, started activities, the contact
 * count and the wake lock. idleBackground drains every live looper because the scan hands work
 * between threads.
 */
package com.alviza.android.merger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.app.RemoteInput;

import com.alviza.android.Settings;
import com.alviza.android.host.ContactsProvider;
import com.alviza.android.host.Start;
import com.alviza.android.utils.timelytask.OnAlarmReceiverBase;
import com.alviza.android.utils.timelytask.WakefulIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The merger's jobs, driven as a phone would: the host starts what the app asks for. */
@RunWith(RobolectricTestRunner.class)
public class MergerJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Start phone;

    @Before
    public void setUp() throws Exception {
        phone = new Start();
        phone.install();
    }

    private void addDuplicates() {
        // Each contact is written as name | email, with an optional phone and account type; this
        // set yields a group of three Johns (two share a name, Johnny shares an email) and a Mary
        // pair, and Jane stands alone.
        phone.addContact("John Smith | john@example.com");
        phone.addContact("John Smith | john@work.example");
        phone.addContact("Johnny | john@example.com");
        phone.addContact("Jane Doe | jane@example.com");
        phone.addContact("Mary Major | mary@example.com");
        // The account type field makes this second Mary a SIM contact.
        phone.addContact("Mary Major | | +1 555 0300 | vnd.sec.contact.sim/SIM");
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    private int contactCount() {
        try (Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
            // The Contacts table lists aggregated contacts, so raw contacts joined by a merge
            // count once.
            return c.getCount();
        }
    }

    @Test
    public void scanGroupsByEmailAndNameLeavingHiddenSimContactsOut() throws Exception {
        addDuplicates();
        // With displaySIMContacts false the SIM Mary is left out, so Mary has no partner and only
        // the Johns form a group.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("displaySIMContacts", false).commit();
        phone.launch(launcher());

        assertTrue(phone.topActivity() instanceof MergerActivity);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("John Smith (3)"));
        assertFalse(screen, screen.contains("Mary Major"));
        assertTrue(screen, screen.contains("1 groups of duplicates found"));
        // the progress notification went, and the match file was read and deleted
        assertEquals(0, shadowOf(notifications()).getActiveNotifications().length);
        assertFalse(new java.io.File(app.getFilesDir(), "merger_plus.matchFile").exists());
    }

    @Test
    public void contactsLinkingTwoGroupsMakeOneGroup() throws Exception {
        phone.addContact("Ann Lee | shared@example.com");
        phone.addContact("Bob Ray | shared@example.com");
        phone.addContact("Bob Ray | other@example.com");
        // Ann and Bob share an email, the two Bobs share a name, and Bob and Dan share another
        // email, so the links join all four into one group.
        phone.addContact("Dan Fox | other@example.com");
        phone.launch(launcher());

        String screen = phone.screen();
        assertTrue(screen, screen.contains("1 groups of duplicates found") && screen.contains("(4)"));
    }

    /**
     * Idles the main looper, then every other live looper, then the main one again, so work a
     * background thread posts back to the main thread also runs.
     */
    private static void idleBackground() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSecondScanOnTheSameServiceSeesOnlyTheContactsLeft() throws Exception {
        phone.addContact("Ann Lee | ann@example.com");
        // A second Ann in another account is inserted directly; the returned raw contact id is
        // used below to delete it.
        long second = ContactsProvider.addContact(app.getContentResolver(), "com.google", "user@gmail.com", "Ann Lee",
                Collections.singletonList("ann@work.example"), Collections.<String>emptyList());
        ServiceController<MergerMatchService> scan = Robolectric.buildService(MergerMatchService.class,
                new Intent(app, MergerMatchService.class)).create();
        scan.startCommand(0, 1);
        idleBackground();
        assertEquals(MergerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        app.getContentResolver().delete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, second), null, null);
        // The same service instance scans again after the deletion; one Ann is left, so there is
        // no group and no activity starts.
        scan.startCommand(0, 2);
        idleBackground();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void scanWithoutDuplicatesOpensNothing() throws Exception {
        phone.addContact("Jane Doe | jane@example.com");
        phone.addContact("John Smith | john@example.com");

        phone.launch(launcher());

        // Two contacts with nothing in common: no screen opens and no notification stays.
        assertNull(phone.topActivity());
        assertEquals(0, shadowOf(notifications()).getActiveNotifications().length);
    }

    @Test
    public void reviewListsGroupsWithBoxesWarningsAndZombieCheck() throws Exception {
        addDuplicates();
        phone.launch(launcher());

        String screen = phone.screen();
        assertTrue(screen, screen.contains("2 groups of duplicates found"));
        assertTrue(screen, screen.contains("[ ] Mary Major (2)") && screen.contains("[ ] John Smith (3)"));
        // SIM contacts are shown by default, so the note appears and the Mary pair is listed.
        assertTrue(screen, screen.contains("* Note: You have SIM contacts displayed"));
        // Merge stays disabled while no group is ticked; ticking one group enables it.
        assertTrue(screen, screen.contains("[ Merge ] (disabled)"));
        boolean zombieCheck = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The check passes if any log message reports no zombies.
            zombieCheck |= item.msg.contains("No zombies found");
        }
        assertTrue(zombieCheck);

        assertTrue(phone.tap("[ ] John Smith (3)"));
        phone.settle();
        assertTrue(phone.screen().contains("[ Merge ]\n"));
        // Select all ticks every group; tapping it again unticks them all and Merge is disabled
        // again.
        assertTrue(phone.tap("[ ] Select all"));
        phone.settle();
        screen = phone.screen();
        assertTrue(screen, screen.contains("[x] Mary Major (2)") && screen.contains("[x] John Smith (3)"));
        assertTrue(phone.tap("[x] Select all"));
        phone.settle();
        assertTrue(phone.screen().contains("[ Merge ] (disabled)"));

        // Tapping the group's title rather than its box opens its members, with each one's name
        // and email.
        assertTrue(phone.tap("John Smith (3)"));
        phone.settle();
        screen = phone.screen();
        assertTrue(screen, screen.contains("Name: Johnny") && screen.contains("Email: john@work.example"));
    }

    @Test
    public void mergeJoinsEachSelectedGroupIntoOneContact() throws Exception {
        addDuplicates();
        for (int i = 0; i < 10; i++) {
            // Ten more Johns with distinct emails join the group by name: 3 + 10 = 13.
            phone.addContact("John Smith | john" + i + "@example.com");
        }
        phone.launch(launcher());
        assertTrue(phone.screen().contains("John Smith (13)"));

        assertTrue(phone.tap("[ ] John Smith (13)"));
        phone.settle();
        // The first Merge asks for confirmation; the second tap is on the dialog's Merge button.
        assertTrue(phone.tap("Merge"));
        phone.settle();
        assertTrue(phone.screen(), phone.screen().contains("Merge the selected contacts?"));
        assertTrue(phone.tap("Merge"));
        phone.settle();

        // 13 Johns in one contact (joined in chunks of 11); Jane and the two Marys left apart
        assertEquals(4, contactCount());
        String screen = phone.screen();
        // The notification text is part of the host's screen text, and a refresh_list broadcast
        // was sent after the merge.
        assertTrue(screen, screen.contains("Notification: Merger | 1 groups of duplicates merged"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.alviza.android.refresh_list".equals(intent.getAction())));
    }

    private void replyByVoice(String reply) throws Exception {
        // An Integer.MAX_VALUE threshold is never reached, so the scan opens no screen itself and
        // only leaves its match file behind.
        Intent scan = new Intent(app, MergerMatchService.class)
                .putExtra("com.alviza.android.merger.notification_threshold", Integer.MAX_VALUE);
        phone.launch(scan);
        assertNull(phone.topActivity());
        // As the scan hands it on: the match file is named in the intent.
        Intent review = new Intent(app, MergerActivity.class).putExtra("com.alviza.android.merger.merge_all", true)
                .putExtra("com.alviza.android.merger.file", new File(app.getFilesDir(), "merger_plus.matchFile"));
        Bundle results = new Bundle();
        results.putCharSequence("com.alviza.android.reply", reply);
        // The reply is attached as a RemoteInput result under com.alviza.android.reply, the same
        // way a voice reply to a notification would reach the activity.
        RemoteInput.addResultsToIntent(new RemoteInput[] { new RemoteInput.Builder("com.alviza.android.reply").build() },
                review, results);
        phone.launch(review);
    }

    @Test
    public void voiceReplyYesMergesAllAndCloses() throws Exception {
        addDuplicates();
        replyByVoice("Yes");

        assertNull(phone.topActivity());
        // Both groups were merged: one John, one Mary, Jane, and the hidden-free count drops from
        // 6 to 4.
        assertEquals(4, contactCount());
        // The quick join ties the other two Johns to the first one only: two pairs, not three.
        try (Cursor c = app.getContentResolver().query(ContactsContract.AggregationExceptions.CONTENT_URI, null, null, null, null)) {
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void voiceReplyNoClosesAndOtherTextLeavesTheList() throws Exception {
        addDuplicates();
        replyByVoice("no");
        assertNull(phone.topActivity());
        // "no" closes without merging, so all 6 contacts remain; "maybe" is neither answer, so the
        // list stays open and nothing merges.
        assertEquals(6, contactCount());

        replyByVoice("maybe");
        assertTrue(phone.topActivity() instanceof MergerActivity);
        assertEquals(6, contactCount());
    }

    @Test
    public void cancelFromTheProgressNotificationStopsTheScan() throws Exception {
        addDuplicates();
        // scanning opens on the first progress report; the listener then holds the scan thread
        // until tapped opens, so the progress notification can be used mid-scan.
        CountDownLatch scanning = new CountDownLatch(1), tapped = new CountDownLatch(1);
        ServiceController<MergerMatchService> scan = Robolectric.buildService(MergerMatchService.class, launcher()).create();
        scan.get().setProgressListener((progress, max, step) -> {
            scanning.countDown();
            try {
                tapped.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        scan.startCommand(0, 1);
        assertTrue(scanning.await(10, TimeUnit.SECONDS));

        Notification progress = shadowOf(notifications()).getNotification(MergerActivity.notificationId);
        // Tapping the progress notification starts MergerCancelActivity, which finishes as soon as
        // it is created.
        progress.contentIntent.send();
        Intent cancel = shadowOf(app).getNextStartedActivity();
        assertEquals(MergerCancelActivity.class.getName(), cancel.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(MergerCancelActivity.class, cancel).create().get().isFinishing());
        // Runs what the cancel posted to the main thread before the scan thread is released.
        shadowOf(Looper.getMainLooper()).idle();
        tapped.countDown();
        idleBackground();

        // Once released, the scan stops itself, removes its progress notification and starts no
        // review screen.
        assertTrue(shadowOf(scan.get()).isStoppedBySelf());
        assertNull(shadowOf(notifications()).getNotification(MergerActivity.notificationId));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void fireDailyAlarm(String... denied) throws Exception {
        addDuplicates();
        // The boot receiver schedules the daily alarm; permissions are denied only afterwards, so
        // scheduling itself is unaffected.
        phone.launch(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(new ComponentName(app, MergerBootReceiver.class)));
        shadowOf(app).denyPermissions(denied);
        // past the second for which a permission check's answer is kept
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        // Sends the alarm's pending intent as AlarmManager would when it fires.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        phone.settle();
    }

    @Test
    public void dailyWatchNotifiesOfASignificantRise() throws Exception {
        Settings.setFoundDuplicatesPrev(20);
        // A previous count of 20 and a current one of 60 give a rise of 40, the only digits
        // expected in the notification text.
        Settings.setFoundDuplicates(60);
        fireDailyAlarm();

        Notification found = shadowOf(notifications()).getNotification("duplicates-catcher", 30428);
        assertEquals("40", found.extras.getCharSequence(Notification.EXTRA_TEXT).toString().replaceAll("\\D", ""));
        found.contentIntent.send();
        assertEquals(MergerStartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // After notifying, the previous count is moved up to the current 60.
        assertEquals(60, Settings.getFoundDuplicatesPrev());
    }

    @Test
    public void dailyWatchOtherwiseScansSilentlyWithItsThreshold() throws Exception {
        fireDailyAlarm();

        // two groups found: stored, but below the threshold no screen opens
        assertNull(phone.topActivity());
        // The daily scan stores its two groups as the found count, yet neither opens a screen nor
        // leaves a notification.
        assertEquals(2, Settings.getFoundDuplicates());
        assertEquals(0, shadowOf(notifications()).getActiveNotifications().length);
    }

    private static boolean wakeLockHeld() {
        PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(WakefulIntentService.class, "wakeLock");
        // The lock lives in a static field of WakefulIntentService; not held, or not yet created,
        // both count as released.
        return lock != null && lock.isHeld();
    }

    @Test
    public void theDailyAlarmsWakeLockGoesWhenItsRunCannotStart() throws Exception {
        // Without READ_CONTACTS the daily run cannot start, and the lock must still be released.
        fireDailyAlarm(Manifest.permission.READ_CONTACTS);
        assertFalse(wakeLockHeld());

        Context refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                // This context refuses every service start, to check that the lock is released
                // when starting the run throws.
                throw new IllegalStateException("Not allowed to start service " + service);
            }
        };
        // TASK_TYPE names the task class the receiver starts, here DuplicatesCatcher.
        new OnAlarmReceiverBase().onReceive(refusing, new Intent().putExtra("TASK_TYPE", DuplicatesCatcher.class.getName()));
        assertFalse(wakeLockHeld());
    }

    @Test
    public void wearMessageStartsAScanFromWearOnlyOnItsPath() throws Exception {
        addDuplicates();
        Intent other = new Intent().setComponent(new ComponentName(app, ListenerServiceFromWear.class))
                .setData(Uri.parse("wear://node/other-path"));
        phone.launch(other);
        assertNull(phone.topActivity());

        phone.launch(new Intent(other).setData(Uri.parse("wear://node/hello-world-wear")));
        assertTrue(phone.topActivity() instanceof MergerActivity);
        // The scan started from the watch marks the review screen with the source Wear.
        assertEquals("Wear", phone.topActivity().getIntent().getStringExtra("com.alviza.android.merger.source"));
    }
}
