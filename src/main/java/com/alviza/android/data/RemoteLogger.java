/*
 * Buffers data items in memory and moves them to storage on a background thread. When storage
 * holds 50 or more items and the client allows sending, it starts LogSendService, which uploads in
 * batches of 50 and deletes each batch the server accepts. The pending list is guarded by its own
 * monitor. Storage flushes and the upload loop both lock LogSendService.class, so they never run
 * at the same time.
 */
package com.alviza.android.data;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.alviza.android.permissions.BaseIntentService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RemoteLogger implements IDataLogger {
    private Context context;
    private IRemoteLoggerClient client;
    private IRemoteLoggerStorage storage;
    private List<DataItem> pending;

    public static interface IRemoteLoggerClient {
        public boolean canSend();
        public boolean send(Collection<DataItem> items);
    }

    public static interface IRemoteLoggerStorage {
        public long saveItems(Collection<DataItem> items);
        public Pair<List<Long>, List<DataItem>> loadItems(int limit);
        public void deleteItems(Collection<Long> ids);
    }

    public RemoteLogger(Context context) {
        this.context = context;
        this.client = RemoteLoggerSettings.getClient();
        this.storage = RemoteLoggerSettings.getStorage();
        // Accessed only while holding its own monitor; log fills it and the writer thread drains
        // it.
        this.pending = new ArrayList<>();

        // Background writer: waits for pending items and moves them to storage
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops for the process lifetime: it sleeps while nothing is pending and is woken
                // by notify in log.
                while (true) {
                    synchronized (pending) {
                        if (pending.isEmpty())
                            try {
                                pending.wait();
                            } catch (InterruptedException ignored) {
                            }
                    }

                    // Takes the lock shared with LogSendService so that a flush cannot interleave
                    // with a batch being loaded, sent and deleted.
                    synchronized (LogSendService.class) {
                        flush();
                    }
                }
            }
        });
        // Minimum priority keeps database writes from competing with foreground work.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private void flush() {
        // Copies and clears under the lock, then writes outside it, so log callers are not blocked
        // by the database.
        Collection<DataItem> items = new ArrayList<>();
        synchronized (pending) {
            items.addAll(pending);
            pending.clear();
        }

        // saveItems returns the table's row count or -1. Example: 49 stored rows plus one new item
        // gives 50, which triggers a send if canSend allows it.
        if (storage.saveItems(items) >= 50 && client.canSend())
            startSendService(context);
    }

    @Override
    public void log(DataItem item) {
        synchronized (pending) {
            pending.add(item);
            pending.notify();
        }
    }

    public static void startSendService(Context context) {
        Intent service = new Intent(context.getApplicationContext(), LogSendService.class);
        context.startService(service);
    }

    public static class LogSendService extends BaseIntentService {
        public LogSendService() {
            super("LogSendService", false);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            IRemoteLoggerClient client = RemoteLoggerSettings.getClient();
            IRemoteLoggerStorage storage = RemoteLoggerSettings.getStorage();

            synchronized (LogSendService.class) {
                // Each pass loads up to 50 items.
                Pair<List<Long>, List<DataItem>> data = storage.loadItems(50);
                Collection<Long> ids = data.first;
                Collection<DataItem> items = data.second;

                // The loop stops on an empty batch or a failed send; a failed batch stays in
                // storage for a later run.
                while (items.size() > 0 && client.send(items)) {
                    storage.deleteItems(ids);
                    data = storage.loadItems(50);
                    ids = data.first;
                    items = data.second;
                }
            }
        }
    }
}
