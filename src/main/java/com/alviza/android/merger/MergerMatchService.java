/*
 * Finds groups of contacts that look like duplicates and passes them to MergerActivity. Each
 * intent loads email and name keys mapped to contact ids and turns each (kind, contact, key)
 * triple into one MergerInfoEntry. It then unites contacts that share any key into MergeHolder
 * groups, tracked per id in holdersById, and keeps the groups that span two or more contacts as
 * matches. Progress runs in three steps and goes to an optional listener and an ongoing
 * notification. A cancel broadcast raises a flag that is checked between and inside the steps.
 */
package com.alviza.android.merger;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.alviza.android.Settings;
import com.alviza.android.board.filters.SimFilter;
import com.alviza.android.events.EventManager;
import com.alviza.android.merger.info.InfoLoader;
import com.alviza.android.merger.info.MergerInfoEntry;
import com.alviza.android.merger.utils.MergerLogUtils;
import com.alviza.android.permissions.BaseIntentService;
import com.alviza.android.permissions.BasePermissionsUtil;
import com.alviza.android.utils.LogUtils;
import com.alviza.android.utils.analytics.Analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("StringFormatMatches")
public class MergerMatchService extends BaseIntentService {
    private NotificationCompat.Builder notificationBuilder;

	private NotificationManager notificationManager;
	private String appLabel = null;
	/**
	 * MergerCancelReceiver writes this on the main thread and checkCancelled reads it on the
	 * worker thread; volatile makes the write visible there. Nothing resets it to false, so once
	 * raised it stays raised for the life of this instance.
	 */
	private volatile boolean cancelled = false;
	private MergerCancelReceiver cancelReceiver = null;
    /**
     * Static, so one flag serves every instance in the process. onHandleIntent sets it on entry
     * and clears it in its finally block, so an intent that arrives mid-run returns at once
     * without doing any work.
     */
    private static boolean running = false;

    /**
     * The final result of a run: each MergeHolder here has more than one contact id and appears
     * once.
     */
    private final ArrayList<MergeHolder> matches = new ArrayList<>();
	/**
	 * Maps every processed contact id to the group it currently belongs to. Several ids point at
	 * the same holder, and when two groups merge, the absorbed group's ids are re-pointed at the
	 * surviving one.
	 */
	private final LongSparseArray<MergeHolder> holdersById = new LongSparseArray<>();
	/**
	 * Deduplicates entries by the composite key built in getEntry, so there is one MergerInfoEntry
	 * per loader kind, contact id and key.
	 */
	private final Map<String, MergerInfoEntry> entriesByKey = new HashMap<>();
	/**
	 * Every entry created for a contact, in creation order. assignHolders hands these lists to
	 * MergeHolder.addEntries, so loadEntries must fill them first.
	 */
	private final Map<Long, List<MergerInfoEntry>> entriesById = new HashMap<>();
    /**
     * Ids of SIM contacts to leave out of grouping. Null means no filtering: SIM contacts are
     * displayed, none exist, or the query gave no cursor.
     */
    private Set<Long> simContactIds = null;
    /**
     * Called from reportProgress on the thread running onHandleIntent; null means no callbacks.
     */
    private OnProgressListener progressListener = null;

	public MergerMatchService() {
		super("Contacts+ Merger service", false);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int resp;
        // Without READ_CONTACTS the intent is never queued: the service stops itself and asks not
        // to be restarted, because every query in the run reads the contacts provider.
        if (!BasePermissionsUtil.checkPermissionsLogged(this, null, true, new String[] { android.Manifest.permission.READ_CONTACTS })) {
            LogUtils.warn("stopping MergerMatchService - missing contacts permissions");
            stopSelf();
            resp = START_NOT_STICKY;
        } else {
            resp = super.onStartCommand(intent, flags, startId);
        }
        return resp;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		ApplicationInfo applicationInfo = getApplicationInfo();
		PackageManager packageManager = getApplicationContext().getPackageManager();
		// Falls back to the merger string resource when getApplicationInfo gives null.
		appLabel = applicationInfo != null ? (String) packageManager.getApplicationLabel(applicationInfo) : getString(R.string.merger);
		EventManager.scheduleEventNotification("merge_duplicates");
	}

	@Override
	public void onDestroy() {
		// Only onHandleIntent registers the receiver, so it may be absent. An
		// IllegalArgumentException from unregistering is swallowed so that this case still reaches
		// super.onDestroy.
		if (cancelReceiver != null) {
            try {
                unregisterReceiver(cancelReceiver);
            } catch (IllegalArgumentException e) {
                /* receiver was not registered */
            }
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        // The launch source is only passed on to analytics events and to the result intent.
        String source = intent.getStringExtra("com.alviza.android.merger.source");
        // The check and the set happen under one lock, so only one thread on this instance gets
        // past. The return sits outside the try, so a rejected intent leaves the flag of the run
        // in progress untouched.
        synchronized (this) {
            if (running) {
                return;
            }
            running = true;
        }
        try {
            // Fields outlive a single intent on the same instance, so earlier results are dropped.
            matches.clear();
            holdersById.clear();
            entriesByKey.clear();
            entriesById.clear();
            simContactIds = null;
            Analytics.trackPage(this, "Merger matching");
            LogUtils.Timing timing = new LogUtils.Timing(this);

            // A value of 0, which is also the default when the extra is missing, means a visible
            // run: a progress notification is shown and any match opens the results screen. A
            // higher value suppresses the progress notification and opens results only when at
            // least that many matches exist.
            int notificationThreshold = intent.getIntExtra("com.alviza.android.merger.notification_threshold", 0);

            // Registered once per service instance and kept across intents until onDestroy.
            if (cancelReceiver == null) {
                cancelReceiver = new MergerCancelReceiver();
                registerReceiver(cancelReceiver, new IntentFilter("com.alviza.android.merger.cancel"));
            }
            notificationBuilder = createProgressNotification(notificationThreshold);

            timing.restartLap();

            // Email and name keys each map to the ids of the contacts carrying that key;
            // entryCount() is the shared progress maximum for the first two steps.
            InfoEntriesHolder holder = new InfoEntriesHolder();
            holder.loadEntries(this);
            if (checkCancelled()) {
                return;
            }
            timing.lap("got entries from db", true);

            // Step 0: email keys take progress indexes from 0 and name keys continue from
            // emailEntries.size(), so both passes fill one bar segment against the same maximum.
            loadEntries(holder.emailEntries, InfoLoader.LOADERS.EMAIL, 0, holder.entryCount());
            loadEntries(holder.nameEntries, InfoLoader.LOADERS.NAME, holder.emailEntries.size(), holder.entryCount());
            if (checkCancelled()) {
                return;
            }
            // SIM ids must be known before grouping because assignHolders skips them. They are
            // loaded only when SIM contacts exist and are hidden from display.
            if (Settings.hasSimContacts(true) && !Settings.isDisplaySimContacts()) {
                simContactIds = loadSimContactIds();
            }

            // Step 1 must follow loadEntries, since assignHolders reads the per-contact entry
            // lists built in that pass.
            assignHolders(holder.emailEntries, 0, holder.entryCount());
            assignHolders(holder.nameEntries, holder.emailEntries.size(), holder.entryCount());
            if (checkCancelled()) {
                return;
            }
            // Step 2 keeps only the groups that span several contacts.
            collectDuplicateHolders();
            if (checkCancelled()) {
                return;
            }

            timing.lap("new matcher done", true);
            logMatches();
            timing.lap("done looking for duplicate entries", true);

            if (matches.size() > 0) {
                Analytics.createEventParamsWithValue(this, "Merge+", "Notifications",
                                                "Duplicates found notification", (long) matches.size())
                        .setSource(source);
            } else {
                Analytics.createEventParams(this, "Merge+", "Notifications", "No duplicates found notification")
                        .setSource(source);
            }
            // Stays null here, so updateNotification cancels the progress notification rather than
            // posting a new one.
            Notification notification = null;
            if (matches.size() > 0) {
                Settings.setFoundDuplicates(matches.size());
                Intent resultIntent = createResultIntent(source, matches);
                // If the match file cannot be saved, the run ends without starting any activity.
                if (resultIntent == null) {
                    return;
                }
                timing.finish("done");
                // With the default threshold of 0 this never returns, because a non-empty list has
                // at least 1 match. With a threshold of 5 and 3 matches, the count and the file
                // are saved but no screen opens.
                if (matches.size() < notificationThreshold) {
                    return;
                }
                startActivity(resultIntent);
            }
            updateNotification(notification);
        } finally {
            // Cleared on every exit from the try, including cancellations and early returns, so
            // the next intent can run.
            running = false;
        }
	}

    @Override
    public IBinder onBind(Intent intent) {
        return new MergerMatchServiceBinder();
    }

    /**
     * Lets a client bound in the same process reach this instance, for example to call
     * setProgressListener; getService is package-private.
     */
    public class MergerMatchServiceBinder extends Binder {
        MergerMatchService getService() {
            return MergerMatchService.this;
        }
    }

    /**
     * Reads the ids of the contacts selected by SimFilter.SIM_SELECTION, using only column 0.
     * Returns null when the provider gives no cursor, which leaves SIM contacts unfiltered.
     */
    private Set<Long> loadSimContactIds() {
        Cursor cursor = null;
        try {
            String[] projection = new String[] { ContactsContract.Contacts._ID, "link_type1" };
            cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, SimFilter.SIM_SELECTION, null, null);
            if (cursor == null) {
                return null;
            }
            Set<Long> ids = new HashSet<>(cursor.getCount());
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                ids.add(id);
            }
            LogUtils.verbose("Got " + ids.size() + " sim contact ids to filter");
            return ids;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * holdersById has one slot per contact id, so a group of three contacts is seen three times;
     * collecting into a HashSet adds each group to matches once. Progress is reported as step 2
     * over the number of ids.
     */
    private void collectDuplicateHolders() {
        Set<MergeHolder> filteredHolderValues = new HashSet<>();
        final int max = holdersById.size();
        for (int i = 0; i < holdersById.size(); i++) {
            reportProgress(i, max, 2);
            if (checkCancelled()) {
                return;
            }
            final MergeHolder holder = holdersById.valueAt(i);
            // A group of one contact, which includes any contact that shares no key with another,
            // is not a duplicate.
            if (holder.getContactIds().size() <= 1) {
                continue;
            }
            filteredHolderValues.add(holder);
        }
        matches.addAll(filteredHolderValues);
    }

    /**
     * Records the matching timing, then either posts the given notification or clears the progress
     * one, and marks the merge as completed in settings.
     */
    private void updateNotification(Notification notification) {
		Analytics.createTimingParams("Merger matching");
		if (notification != null) {
			notificationManager.notify(MergerActivity.notificationId, notification);
		} else {
			cancelNotification();
		}
		Settings.setMergeCompleted(true);
	}

	/**
	 * MergerActivity.saveMatchFile writes the matches under the files directory and reports
	 * success; on failure this returns null. The new-task flag is needed because the activity is
	 * started from a service context, and the results screen is kept out of recents.
	 */
	private Intent createResultIntent(String source, ArrayList<MergeHolder> matches) {
		Intent intent = new Intent(getApplicationContext(), MergerActivity.class);
		boolean saved = MergerActivity.saveMatchFile(matches, intent, getFilesDir(), this, getClass(), notificationManager);
        if (!saved) {
            intent = null;
        } else {
            intent.putExtra("com.alviza.android.merger.source", source);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
        }
		return intent;
	}

    /**
     * Throttled to every 100th index, so the listener and the notification see index 0, 100, 200
     * and so on. The log line appears only every 1000th index.
     */
    private void reportProgress(int index, int max, int step) {
        final int jump = 100;
        if (index % jump != 0) {
            return;
        }
        if (progressListener != null) {
            final OnProgressListener progressListener = this.progressListener;
            progressListener.onProgress(index, max, step);
        }
        if (index % 1000 == 0) {
            MergerLogUtils.logLevel(Log.VERBOSE, "Looking for merge matches " + index + " / " + max + " step=" + step);
        }
        if (notificationBuilder != null) {
            // Maps a step and its fraction onto one 0 to 100 bar, with each step taking up to 33
            // points. For step 1 at index 500 of 1000, percent is 50, so progress is 33 + 16 = 49.
            // Step 2 near its end reaches 66 + 33 = 99.
            float percent = (((float)index)/max)*100;
            int stepPercent = 33;
            int total = 3;
            // each of the three steps covers a third of the bar
            int progress = (int) (stepPercent*step) + (int) (percent/total);
            notificationBuilder.setProgress(100, progress, false);
            final Notification progressNotification = notificationBuilder.build();
            notificationManager.notify(MergerActivity.notificationId, progressNotification);
        }
    }

    /**
     * Unites contacts that share a key. For each key's id list it reuses the group of the first id
     * that already has one, or else starts a new group, then puts every non-SIM id into it. An id
     * already in a different group pulls that whole group in. Example: lists [1,2], [3], [2,3]
     * give group A for 1 and 2, then group B for 3; the third list finds A through id 2 and moves
     * every id of B into A.
     */
    private void assignHolders(Map<String, List<Long>> entries, int originalIndex, int max) {
        int index = originalIndex;
        for (List<Long> ids : entries.values()) {
            reportProgress(index++, max, 1);
            if (checkCancelled()) {
                break;
            }
            MergeHolder holder = null;
            for (Long id : ids) {
                holder = holdersById.get(id);
                if (holder != null) {
                    break;
                }
            }
            if (holder == null) {
                holder = new MergeHolder();
            }
            for (Long id : ids) {
                // A SIM id is never added to a group or recorded in holdersById, so it can never
                // link two groups.
                if (simContactIds != null && simContactIds.contains(id)) {
                    continue;   //ignore sim contacts
                }
                // A contact already in another group brings that whole group into this one.
                MergeHolder other = holdersById.get(id);
                if (other != null && other != holder) {
                    for (Long otherId : other.getContactIds()) {
                        holder.addEntries(entriesById.get(otherId), otherId);
                        holdersById.put(otherId, holder);
                    }
                }
                holder.addEntries(entriesById.get(id), id);
                holdersById.put(id, holder);
            }
        }
    }

    /**
     * Step 0: creates one MergerInfoEntry per key and contact through getEntry, which also files
     * it under the contact in entriesById. Returns true when stopped by cancellation and false
     * after a full pass. Progress advances once per key, not once per id.
     */
    private boolean loadEntries(Map<String, List<Long>> infoEntriesMap, InfoLoader.LOADERS loader, int originalIndex, int max) {
        int index = originalIndex;
        for (Map.Entry<String, List<Long>> entry: infoEntriesMap.entrySet()) {
            reportProgress(index++, max, 0);
            for (long id : entry.getValue()) {
                if (checkCancelled()) {
                    return true;
                }
                getEntry(loader, entry.getKey(), id);
            }
        }
        return false;
    }

    private void logMatches() {
		if (Settings.isAlvizaDebug()) {
            LogUtils.info("MERGER MATCHES DATA: ");
			LogUtils.info("matches=" + Arrays.toString(matches.toArray()) + "\n");
		}
	}

	/**
	 * Builds the key from the loader's ordinal, the contact id and the raw key; EMAIL (ordinal 0),
	 * id 42 and key "x" give "0.42.x". Neither the ordinal nor the id contains a dot, so different
	 * triples never collide. Repeating a triple returns the existing entry and adds nothing to
	 * entriesById.
	 */
	private MergerInfoEntry getEntry(InfoLoader.LOADERS loader, String key, long id) {
        String mapKey = loader.ordinal() + "." + id + "." + key;
        MergerInfoEntry entry = entriesByKey.get(mapKey);
        if (entry == null) {
            entry = loader.createEntry(id, key);
            entriesByKey.put(mapKey, entry);
            List<MergerInfoEntry> idEntries = entriesById.get(id);
            if (idEntries == null) {
                idEntries = new ArrayList<>();
                entriesById.put(id, idEntries);
            }
            idEntries.add(entry);
        }
        return entry;
	}

	/**
	 * On cancellation this clears the progress notification and stops the service; the caller must
	 * then return at once.
	 */
	private boolean checkCancelled() {
		if (cancelled) {
			cancelNotification();
			stopSelf();
			return true;
		}
		return false;
	}

    /**
     * Only a threshold of 0 gets a notification: an ongoing, indeterminate bar whose tap opens
     * MergerCancelActivity with the stop extra. Any other threshold returns null, and
     * reportProgress then skips notification updates.
     */
    private NotificationCompat.Builder createProgressNotification(int notificationThreshold) {
        if (notificationThreshold == 0) {
            String content = getString(R.string.working_magic_progress);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.merger_notification)
                    .setContentTitle(getString(R.string.working_magic))
                    .setContentIntent(PendingIntent.getActivity(this,
                            0,
                            new Intent(this, MergerCancelActivity.class).putExtra("merger.plus.stop", true),
                            0))
                    .setContentText(content)
                    .setTicker(getString(R.string.working_magic))
                    .setProgress(100, 3, true)
                    .setColor(getResources().getColor(R.color.notification_accent))
                    .setOngoing(true);
            final Notification progressNotification = builder.build();
            notificationManager.notify(MergerActivity.notificationId, progressNotification);
            return builder;
        }
        return null;
    }

    private void cancelNotification() {
		notificationManager.cancel(MergerActivity.notificationId);
	}

	/**
	 * Replaces any earlier listener; passing null stops the callbacks.
	 */
	public void setProgressListener(OnProgressListener progressListener) {
		this.progressListener = progressListener;
	}

    /**
     * Receives the throttled progress: progress is the index within the current step, max is that
     * step's total, and step is 0, 1 or 2 for loading, grouping and filtering.
     */
    public interface OnProgressListener {
        public void onProgress(int progress, int max, int step);
    }

    /**
     * Stops the service and raises the flag. The worker notices only at its next checkCancelled
     * call, so the item in progress finishes first.
     */
    private class MergerCancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
            cancelled = true;
        }
    }
}
