/*
 * Joins groups of duplicate contacts in the background. The groups arrive as a serialized list of
 * MergeHolder objects in a file named by an intent extra. Each joinable group's contact ids are
 * merged, and an ongoing notification shows progress. SIM contacts are removed from every group
 * first. When done, it builds an ACTION_VIEW result intent holding the resulting ids and names. In
 * this app's own package that intent sits behind a completion notification; in any other package
 * the activity is started directly. Lists are then told to refresh by broadcast.
 */
package com.alviza.android.merger;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.alviza.android.GlobalSettings;
import com.alviza.android.Settings;
import com.alviza.android.board.filters.SimFilter;
import com.alviza.android.merger.utils.ContactsJoinUtils;
import com.alviza.android.merger.utils.MergerLogUtils;
import com.alviza.android.permissions.BaseIntentService;
import com.alviza.android.permissions.BasePermissionsUtil;
import com.alviza.android.utils.LogUtils;
import com.alviza.android.utils.Query;
import com.alviza.android.utils.network.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class JoinerService extends BaseIntentService {
    private NotificationManager nm;
    private String appLabel = null;
    /**
     * True when the service class's Java package equals the application's package name, or when no
     * ApplicationInfo is available. It decides between notifying and launching the result
     * directly.
     */
    private boolean samePackage = false;
    /**
     * Set by onHandleIntent from the deserialized file and read by mergeContacts and the progress
     * notification.
     */
    private ArrayList<MergeHolder> holders = null;
    private LogUtils.Timing timing;
    /**
     * Reset at the start of each merge, and set when at least one SIM contact id was taken out of
     * a group.
     */
    private boolean removedAny = false;

    public JoinerService() {
        super("Contacts+ Joiner service", false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without READ_CONTACTS the service stops before the intent is queued, and
        // START_NOT_STICKY keeps the system from restarting it.
        if (BasePermissionsUtil.checkPermissionsLogged(this, null, true,
                new String[]{Manifest.permission.READ_CONTACTS}))
            return super.onStartCommand(intent, flags, startId);

        LogUtils.warn("stopping JoinerService - missing contacts permissions");
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        timing = new LogUtils.Timing(this);
        Context ctx = getApplicationContext();
        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo app = getApplicationInfo();
        // Falls back to the merger string resource as the notification title when no
        // ApplicationInfo is available.
        appLabel = (String) (app != null ? pm.getApplicationLabel(app) : getString(R.string.merger));
        samePackage = app == null || getClass().getPackage().getName().equals(app.packageName);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            ObjectInputStream in = null;
            FileInputStream fis = null;
            try {
                // The extra holds a File whose content is one serialized ArrayList<MergeHolder>
                // written by the caller.
                File file = ((File) intent.getSerializableExtra("com.alviza.android.merger.file"));

                fis = new FileInputStream(file);
                in = new ObjectInputStream(fis);
                @SuppressWarnings("unchecked")
                ArrayList<MergeHolder> resIntent = (ArrayList<MergeHolder>) in.readObject();
                holders = resIntent;
            } catch (Exception e) {
                MergerLogUtils.logErrorWithCause("Invalid list file in JoinerService", e);
                // An unreadable or missing file ends the request without merging, notifying or
                // broadcasting.
                return;
            } finally {
                NetworkUtils.closeQuietly(fis);
                NetworkUtils.closeQuietly(in);
            }
        }

        Pair<ArrayList<String>, ArrayList<String>> idAndNameLists = mergeContacts();

        // The current time in the URI path makes each result intent's data unique.
        final Intent resIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("contacts://share/merger_result/" + System.currentTimeMillis()));
        resIntent.putStringArrayListExtra("com.alviza.android.merged.friend.list.ids", idAndNameLists.first);
        resIntent.putStringArrayListExtra("com.alviza.android.merged.friend.list.names", idAndNameLists.second);
        resIntent.addFlags(GlobalSettings.LollipopProxy.LLP_HTML_FLAG | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if (removedAny) {
            // Tells the result screen that some contacts were left out because they live on the
            // SIM.
            resIntent.putExtra("skipped_ids", true);
        }

        if (samePackage) {
            // This uses the same notification id as the progress notification, which mergeContacts
            // cancels just before returning.
            PendingIntent mergeCompletedIntent = PendingIntent.getActivity(getApplicationContext(), 0, resIntent, 0);

            // Counts the groups that were joined.
            String s = String.valueOf(idAndNameLists.first.size());
            Notification notification = new NotificationCompat.Builder(JoinerService.this)
                    .setSmallIcon(R.drawable.merger_notification)
                    .setContentTitle(appLabel)
                    .setContentIntent(mergeCompletedIntent)
                    .setContentText(getString(R.string.contacts_joined, s))
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setColor(getResources().getColor(R.color.notification_accent))
                    .setTicker(getString(R.string.contacts_joined, s)).build();

            getNotificationManager().notify(MergerActivity.notificationId, notification);
        } else {
            startActivity(resIntent);
        }

        // Sent on both paths, so any listening list reloads after the merge.
        sendBroadcast(new Intent("com.alviza.android.refresh_list"));
    }

    private Pair<ArrayList<String>, ArrayList<String>> mergeContacts() {
        timing.restartLap();
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        removedAny = false;

        // The builder is kept and re-posted with new progress in the loop below, replacing the
        // same notification each time.
        NotificationCompat.Builder builder = showProgressNotification();

        Set<Long> simContactIds = null;
        // SIM ids are loaded once before the loop, and the same set is removed from every group.
        if (Settings.hasSimContacts(true)) {
            // Filter sim contacts out of the joins
            simContactIds = loadSimContactIds();
        }

        int nLeft = holders.size();
        for (MergeHolder holder : holders) {
            // Progress is shown before each group is handled. With 3 groups it reads 0/3, 1/3,
            // then 2/3, and the notification is cancelled without ever showing 3/3.
            builder.setProgress(holders.size(), holders.size() - nLeft, false);// non-indeterminated
            getNotificationManager().notify(MergerActivity.notificationId, builder.build());
            nLeft--;

            if (!holder.isJoinable())
                continue;

            // This is the holder's own live set, so the SIM removal below changes the holder
            // itself.
            Set<Long> ids2join = holder.getContactIds();
            long id = -1;
            synchronized (ids2join) {
                if (simContactIds != null)
                    removedAny |= ids2join.removeAll(simContactIds);

                if (ids2join.isEmpty()) {
                    // A group whose every member was a SIM contact is skipped without joining.
                    LogUtils.error("ids to join is empty! " + (simContactIds != null ? "(has sim contacts)" : "(no sim contacts)"));
                    continue;
                }
                // An arbitrary member of the set is the fallback id. It is used when the join
                // returns zero or a negative value.
                id = ids2join.iterator().next();

                // The id returned by the join is taken as the merged contact's id when it is
                // positive.
                long resId = ContactsJoinUtils.joinContacts(this, ids2join, true);
                id = resId > 0 ? resId : id;

                ids.add(String.valueOf(id));
                // Both lists get exactly one entry per joined group, so index i in ids matches
                // index i in names.
                names.add(holder.getName());
                MergerLogUtils.logVerbose("Merged " + ids2join + " into " + id);
            }
        }
        getNotificationManager().cancel(MergerActivity.notificationId);

        timing.finish("done merging");

        return new Pair<ArrayList<String>, ArrayList<String>>(ids, names);
    }

    private NotificationCompat.Builder showProgressNotification() {
        PendingIntent stopJoiningIntent = PendingIntent.getActivity(this, 0,
                new Intent(JoinerService.this, MergerCancelActivity.class).putExtra("merger.plus.join.stop", true), 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(JoinerService.this)
                .setSmallIcon(R.drawable.merger_notification)
                .setContentTitle(getString(R.string.joining_contacts, String.valueOf(holders.size())))
                .setContentIntent(stopJoiningIntent)
                .setContentText(getString(R.string.joining_contacts_prograss))
                .setColor(getResources().getColor(R.color.notification_accent))
                .setOngoing(true)
                .setTicker(getString(R.string.joining_contacts, String.valueOf(holders.size())));

        Notification notification = builder.build();
        getNotificationManager().notify(MergerActivity.notificationId, notification);

        return builder;
    }

    private Set<Long> loadSimContactIds() {
        Cursor c = null;
        try {
            String[] projection = new String[]{ContactsContract.Contacts._ID, "link_type1"};
            // Uses SimFilter's selection. A null cursor makes this method return null, and then no
            // SIM filtering is done.
            c = Query.query(this, ContactsContract.Contacts.CONTENT_URI, projection, SimFilter.SIM_SELECTION, null, null);
            if (c == null)
                return null;

            Set<Long> ret = new HashSet<Long>(c.getCount());
            // Index 0 is _ID in the projection above.
            int idIndex = 0; // indices match projection order, correct if changing projection!

            while (c.moveToNext())
                ret.add(c.getLong(idIndex));

            LogUtils.verbose("Got " + ret.size() + " sim contact ids to filter");
            return ret;
        } finally {
            if (c != null)
                c.close();
        }
    }

    public NotificationManager getNotificationManager() {
        // Looked up on first use and then cached for the life of the service.
        if (nm == null)
            nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        return nm;
    }
}
