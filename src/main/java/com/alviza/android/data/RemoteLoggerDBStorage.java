/*
 * SQLite store for pending log items, used by RemoteLogger. Each row keeps the timestamp, the tag
 * and the bundle serialized as JSON text. saveItems returns the table's row count, loadItems
 * returns parallel lists of row ids and items, and deleteItems removes rows by id. All three
 * synchronize on the instance, so calls from the writer thread and from the send service do not
 * overlap.
 */
package com.alviza.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import com.alviza.android.utils.JSONUtils;
import com.alviza.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteLoggerDBStorage extends SQLiteOpenHelper implements RemoteLogger.IRemoteLoggerStorage {
    public RemoteLoggerDBStorage(Context context) {
        // Database file "cplus_logs", schema version 1.
        super(context, "cplus_logs", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The integer primary key gives each row an id that loadItems returns and deleteItems
        // uses.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "logs" + "(_id INTEGER PRIMARY KEY," +
                "timestamp LONG,tag TEXT,data TEXT" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public long saveItems(Collection<DataItem> items) {
        synchronized (this) {
            SQLiteDatabase db;
            try {
                // Returns -1 if the database cannot be opened; RemoteLogger then sees a count
                // below its threshold.
                db = getWritableDatabase();
            } catch (SQLiteException e) {
                LogUtils.verbose("Error writing logs to database: " + e);
                return -1;
            }

            try {
                db.beginTransaction();

                for (DataItem item : items) {
                    JSONObject inner = JSONUtils.bundleToJson(item.getData());

                    // Items whose bundle cannot be converted to JSON are skipped without aborting
                    // the batch.
                    if (inner == null)
                        continue;

                    ContentValues values = new ContentValues();
                    values.put("timestamp", item.getTimestamp());
                    values.put("tag", item.getTag());
                    values.put("data", inner.toString());

                    // Returning before setTransactionSuccessful makes the finally block roll back
                    // every insert from this call.
                    if (db.insert("logs", null, values) == -1)
                        return -1;
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Returns the total number of rows in the table, not the number inserted, so the
            // caller can compare it to the batch threshold.
            return DatabaseUtils.queryNumEntries(getReadableDatabase(), "logs");
        }
    }

    @Override
    public Pair<List<Long>, List<DataItem>> loadItems(int limit) {
        synchronized (this) {
            List<Long> ids = new ArrayList<>();
            List<DataItem> items = new ArrayList<>();

            Pair<List<Long>, List<DataItem>> res = Pair.create(ids, items);

            Cursor cursor;
            try {
                // No ordering or SQL limit is given; the loop below stops once limit items are
                // collected.
                cursor = getReadableDatabase().query("logs", new String[]{"_id", "timestamp", "tag", "data"}, null, null, null, null, null);
            } catch (SQLiteException e) {
                LogUtils.verbose("Error querying for logs in database: ", e);
                return res;
            }

            if (cursor != null) {
                // A row whose data is not valid JSON is skipped, and its id is not added to the
                // list.
                while (cursor.moveToNext() && items.size() < limit) {
                    try {
                        long id = cursor.getLong(0);
                        long timestamp = cursor.getLong(1);
                        String tag = cursor.getString(2);
                        JSONObject data = new JSONObject(cursor.getString(3));

                        ids.add(id);
                        items.add(new DataItem(timestamp, tag, JSONUtils.jsonToBundle(data)));
                    } catch (JSONException ignored) {
                    }
                }
                cursor.close();
            }

            return res;
        }
    }

    @Override
    public void deleteItems(Collection<Long> ids) {
        synchronized (this) {
            try {
                // Builds the id list inline; for example, ids 3, 4 and 7 give "_id IN (3,4,7)".
                getWritableDatabase().delete("logs", "_id IN (" + TextUtils.join(",", ids) + ")", null);
            } catch (SQLiteException e) {
                LogUtils.verbose("Error deleteing logs from database: ", e);
            }
        }
    }
}
