/*
 * Gathers the durations of named actions and, on the first flush, turns each into an Analytics
 * params object. Each object carries the duration as its value, the attributes given when the
 * action was recorded, and a shared snapshot of memory, uptime, manufacturer and settings values.
 * record stores entries in pendingEvents, and flush copies them before setting the map to null, so
 * a tracker handles one batch and ignores any records after that. Counts and sizes are rounded
 * before being added.
 */
package com.alviza.android.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;

import com.alviza.android.GlobalSettings;
import com.alviza.android.Settings;
import com.alviza.android.utils.analytics.Analytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PerformanceTracker {
    /**
     * Insertion-ordered map from action name to a pair: a negated duration in ms for actions, or
     * the latest end timestamp under the null key. flush sets it to null, which turns record into
     * a no-op.
     */
    private LinkedHashMap<String, Pair<Long, Analytics.Params>> pendingEvents = new LinkedHashMap<>();
    private Context context;

    public PerformanceTracker(Context context) {

        this.context = context;
    }

    public void record(String action, long startTime, boolean flush, Analytics.Params attributes) {
        if (pendingEvents != null) {
            long endTime = System.currentTimeMillis();
            // Durations are stored negated so sendEvents can tell them apart from the positive
            // timestamp under the null key. Recording the same action again replaces its value but
            // keeps its first position.
            pendingEvents.put(action, Pair.create((-1) * (endTime - startTime), attributes));
            // The null key keeps the position of its first insertion and always holds the newest
            // end time.
            pendingEvents.put(null, Pair.create(endTime, attributes));
            if (flush) {
                flush(null);
            }
        }
    }

    private void flush(View view) {
        // The copy gives the delayed runnable its own snapshot, which stays intact after
        // pendingEvents is set to null below.
        final LinkedHashMap<String, Pair<Long, Analytics.Params>> events = new LinkedHashMap<>(pendingEvents);
        // record passes null, so events are processed at once on the calling thread; a view would
        // defer them by 10 seconds.
        if (view == null)  {
            sendEvents(events);
        } else {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendEvents(events);
                }
            }, 10 * 1000L);
        }
        pendingEvents = null;
    }

    @SuppressLint("NewApi")
    private void sendEvents(LinkedHashMap<String, Pair<Long, Analytics.Params>> events) {
        List<Pair<String, String>> additionalAttributes = collectSystemInfo();

        Long lastTime = -1L;
        for (Map.Entry<String, Pair<Long, Analytics.Params>> entry : events.entrySet()) {
            Long time = entry.getValue().first;
            String actionName = entry.getKey();
            // lastTime starts at the first positive value seen and is moved forward by each
            // null-key entry.
            if (lastTime == -1L && time > 0) {
                lastTime = time;
            }

            if (actionName == null) {
                lastTime = time;
                continue;
            }

            Analytics.Params params = null;
            // A negative value between 0 and -10000 is a stored duration under 10 s, so -300
            // becomes an event value of 300 ms. Longer durations are dropped.
            if (time < 0L && time > -10000L) {
                long duration = (-1) * time;
                params = Analytics.createEventParamsWithValue(null,
                        "Performance", "Performance", actionName, duration);
            } else if (time > lastTime && lastTime > 0L){
                long duration = time - lastTime;
                if (duration < 30000) {
                    params = Analytics.createEventParamsWithValue(null,
                            "Performance", "Performance", actionName, duration);
                }
                lastTime = time;
            }


            if (params != null) {
                // Entry attributes are copied in with getString, then the shared system info is
                // added to the same params.
                Analytics.Params entryParams = entry.getValue().second;
                if (entryParams != null) {
                    Bundle bundle = entryParams.toBundle();
                    for (String key : bundle.keySet()) {
                        params.addParam(key, bundle.getString(key));
                    }
                }

                for (Pair<String, String> p : additionalAttributes) {
                    params.addParam(p.first, p.second);
                }
            }
        }
    }

    protected List<Pair<String, String>> collectSystemInfo() {
        ArrayList<Pair<String, String>> list = new ArrayList<>();

        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memInfo);
        // availMem divided by 0x100000 gives mebibytes, rounded down to a multiple of 10, so 1537
        // becomes 1530.
        list.add(Pair.create("available-memory-mb", String.valueOf(roundTo((int) (memInfo.availMem / 0x100000L), 10))));
        if (GlobalSettings.isAtLeastJellyBean) {
            // totalMem is read only on Jelly Bean and later. 1.5 GiB free out of 3 GiB gives 50.
            String value = String.valueOf(Math.round((double)memInfo.availMem / memInfo.totalMem * 100));
            addIfPresent(value, "available-memory-percent", list);
        }
        // Minutes since boot are rounded down to a multiple of 5, so 127 becomes 125.
        list.add(Pair.create("minutes-since-boot", String.valueOf(roundTo((int) (SystemClock.elapsedRealtime() / 60000L),
                5))));
        list.add(Pair.create("manufacturer", Build.MANUFACTURER));
        addSettingsInfo(list);
        return list;
    }

    protected void addSettingsInfo(ArrayList<Pair<String, String>> list) {
        list.add(Pair.create("backup-status", Settings.getBackupStatus().name()));
        list.add(Pair.create("open-dialer", String.valueOf(Settings.isOpenDialer())));
        addIfPresent(formatCount(Settings.getLastContactsCount()), "contactsCount", list);
        addIfPresent(formatCount(Settings.getLastCallsCount()), "callsCount", list);
        addIfPresent(formatCount(Settings.getLastSmsCount()), "smsCount", list);
    }

    private void addIfPresent(String value, String key, ArrayList<Pair<String, String>> list) {
        if (value != null) {
            list.add(Pair.create(key, value));
        }
    }

    private String formatCount(int count) {
        // Negative counts give null and are skipped by addIfPresent. Other counts are rounded down
        // to a multiple of 50, so 137 becomes 100.
        return count > -1 ? String.valueOf(roundTo(count, 50)) : null;
    }

    private int roundTo(Integer i, int places) {
        // Integer division truncates before anything else, so the result is the absolute value
        // rounded down to a multiple of places: -137 with 50 gives 100. Math.round changes nothing
        // here.
        return Math.round(Math.abs(i / places)) * places;
    }
}
