/*
 * Keeps a local SQLite cache for caller ID in two tables. The ids table holds one row per
 * normalized number with the last fetched name, spam flag, report count and write time. The
 * spammers table holds one row per number and source, with whitelist and blocked flags. A single
 * instance built on the application context serves all callers, and numbers pass through
 * normalizeNumber before both writes and reads so keys match. onUpgrade applies schema steps
 * cumulatively, a query failing on a missing column goes to fixSqliteError to add it, and Identity
 * consults the spammers table so a user whitelist clears a spam flag.
 */
package com.alviza.android.callerid;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.Settings;
import com.alviza.android.database.ObservableSQLiteOpenHelper;
import com.alviza.android.utils.CrashlyticsPlus;
import com.alviza.android.utils.LogUtils;
import com.alviza.android.utils.PhoneNumberUtils;

import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public class CallerIdDBHelper extends ObservableSQLiteOpenHelper {
    /**
     * onUpgrade has one step per version below this value, so raising it needs a matching
     * oldVersion block there.
     */
    static final int DATABASE_VERSION = 7;
    private static final String DATABASE_NAME = "cplus_callerid";
    private static final String TABLE_NAME = "ids";
    private static final String TABLE_NAME_SPAMMERS = "spammers";

    /**
     * Order matters: Spammer.fromCursor reads these by index, taking name from index 1 and data
     * from index 2.
     */
    private static final String[] SPAMMER_COLUMNS = {
            "_id",
            "name",
            "data",
            "source",
            "whitelisted",
    };

    /**
     * These are the ids table's columns, read by position in
     * Identity.fromCursor.
     */
    private static final String[] ID_COLUMNS = {
            "data",
            "name",
            "spammer",
            "spam_reports",
            "date",
    };

    private Map<String, HashSet<String>> identityCache = null;

    private static CallerIdDBHelper instance;

    private CallerIdDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, ContactsColumns.NUMBER);
    }

    /**
     * Synchronized so that two threads cannot each build an instance on first use.
     */
    public static synchronized CallerIdDBHelper getInstance() {
        if (instance == null) {
            instance = new CallerIdDBHelper(ContactsPlusBaseApplication.getInstance());
        }
        return instance;
    }

    @SuppressLint("SqlResolve")
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        // The primary key on the number column allows at most one cached identity per normalized
        // number; writeIdentity relies on this to replace a row on each write.
        String createTable = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                ContactsColumns.NUMBER + " TEXT NOT NULL PRIMARY KEY," +
                ContactsColumns.NAME + " TEXT," +
                ContactsColumns.SPAMMER + " BOOLEAN," +
                ContactsColumns.SPAM_REPORTS + " INTEGER," +
                "date INTEGER" +
                ")";
        db.execSQL(createTable);
        createSpammerTable(db);
    }

    private void createSpammerTable(SQLiteDatabase db) {
        String createTable = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_SPAMMERS + "(" +
                SpammerColumns.ID + " INTEGER PRIMARY KEY," +
                SpammerColumns.NAME + " TEXT," +
                SpammerColumns.DATA + " TEXT," +
                SpammerColumns.SOURCE + " TEXT," +
                SpammerColumns.WHITELISTED + " BOOLEAN DEFAULT 0," +
                SpammerColumns.BLOCKED + " BOOLEAN DEFAULT 0" +
                ")";
        db.execSQL(createTable);

        // Index failures are logged rather than thrown, so the table still exists for callers. The
        // unique index on data and source allows one row per number per source, so a number may
        // appear once from user and once from top_spammers.
        try {
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS spammers_data ON " + TABLE_NAME_SPAMMERS + "(" + SpammerColumns.DATA + "," + SpammerColumns.SOURCE + ")");
        } catch (Exception e) {
            LogUtils.warn("Failed to create unique index", e);
        }

        try {
            // The name built here is spammers_blocked, the same index that addBlockedColumn drops
            // before recreating it.
            db.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_NAME_SPAMMERS + "_blocked ON " + TABLE_NAME_SPAMMERS + "(" + SpammerColumns.BLOCKED + ")");
        } catch (Exception e) {
            LogUtils.warn("Failed to create blocked index", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            createTables(db);
            // createTables made the current schema; the steps below would add its columns again.
            return;
        }
        // These blocks are not exclusive: each one runs for every older version, in order. From
        // oldVersion 4, addWhitelistedColumn, addBlockedColumn and sanityCheck run; from 3, the
        // index rebuild runs first as well.
        if (oldVersion < 4) {
            try {
                db.execSQL("DROP INDEX IF EXISTS spammers_data");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS spammers_data ON " + TABLE_NAME_SPAMMERS + "(" +
                        SpammerColumns.DATA + "," + SpammerColumns.SOURCE + ")");
            } catch (Exception e) {
                LogUtils.error("Error upgrading caller ID database", e);
            }
        }
        if (oldVersion < 5) {
            addWhitelistedColumn(db);
        }
        if (oldVersion < 6) {
            addBlockedColumn(db);
        }
        if (oldVersion < 7) {
            sanityCheck(db);
        }
    }

    /**
     * Probes each table with a one-row query. A query that throws, for example on a missing table
     * or column, leads to that table being dropped and rebuilt empty, so its cached rows are lost.
     */
    private void sanityCheck(SQLiteDatabase db) {
        LogUtils.verbose("running sanity check");
        // Sanity check
        Cursor cur = null;
        try {
            cur = db.query(TABLE_NAME, new String[]{ContactsColumns.NUMBER}, null,
                    null, null, null, ContactsColumns.NUMBER + " DESC", "1");
            LogUtils.verbose("successfully queried ids table");
        } catch (Exception e) {
            db.execSQL("drop table if exists " + TABLE_NAME);
            // This statement repeats the ids schema from createTables and has to stay identical to
            // it.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + ContactsColumns.NUMBER + " TEXT NOT NULL PRIMARY KEY," + ContactsColumns.NAME + " TEXT," + ContactsColumns.SPAMMER + " BOOLEAN," + ContactsColumns.SPAM_REPORTS + " INTEGER," + "date INTEGER)"
            );
            LogUtils.verbose("Re-created ids table");
        } finally {
            if (cur != null) cur.close();
        }

        try {
            // Selecting blocked and whitelisted means a table lacking either column fails the
            // probe and is rebuilt with both.
            cur = db.query(TABLE_NAME_SPAMMERS, new String[]{SpammerColumns.BLOCKED, SpammerColumns.WHITELISTED},
                    null, null, null, null, SpammerColumns.BLOCKED + " DESC",
                    "1");
            LogUtils.verbose("successfully queried spammers table");
        } catch (Exception e) {
            LogUtils.verbose("Error while querying spammers table, recreating table and indexes");
            db.execSQL("drop table if exists " + TABLE_NAME_SPAMMERS);
            createSpammerTable(db);
        } finally {
            if (cur != null) cur.close();
        }

        LogUtils.verbose("completed sanity check");
    }

    /**
     * SQLite's ALTER TABLE ADD COLUMN fails when the column already exists. This therefore runs
     * only where the column is absent: from onUpgrade below version 5, or from fixSqliteError
     * after a missing-column error.
     */
    private void addWhitelistedColumn(SQLiteDatabase db) {
        final String addColumn = "ALTER TABLE " + TABLE_NAME_SPAMMERS + " ADD COLUMN " +
                SpammerColumns.WHITELISTED + " BOOLEAN DEFAULT 0";
        db.execSQL(addColumn);
    }

    /**
     * Like addWhitelistedColumn, this needs the column to be absent. The index is dropped and
     * rebuilt only after the column exists, because the index covers that column.
     */
    private void addBlockedColumn(SQLiteDatabase db) {
        final String addColumn = "ALTER TABLE " + TABLE_NAME_SPAMMERS + " ADD COLUMN " + SpammerColumns.BLOCKED + " BOOLEAN DEFAULT 0";
        db.execSQL(addColumn);

        db.execSQL("DROP INDEX IF EXISTS spammers_blocked");
        db.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_NAME_SPAMMERS + "_blocked ON " + TABLE_NAME_SPAMMERS + "(" + SpammerColumns.BLOCKED + ")");

        // Every user-sourced row that is not whitelisted is set to blocked 1. For example, a user
        // row with whitelisted 0 becomes blocked, while a top_spammers row or a whitelisted user
        // row keeps the default 0.
        ContentValues cv = new ContentValues();
        cv.put(SpammerColumns.BLOCKED, 1);
        int count = db.updateWithOnConflict(TABLE_NAME_SPAMMERS, cv, SpammerColumns.WHITELISTED + "=? AND " + SpammerColumns.SOURCE + "=?",
                new String[]{"0", SpammerSource.user.name()}, SQLiteDatabase.CONFLICT_REPLACE);

        LogUtils.verbose("Marked " + count + " numbers as blocked in onUpgrade");
    }

    /**
     * With a null source, any source matches and the ordering picks the row: source DESC puts user
     * before top_spammers, and whitelisted DESC puts a whitelisted row first within a source.
     * Returns null for an empty number, an unopenable database, no match, or an SQLiteException.
     */
    public Spammer querySpammer(String number, SpammerSource spammerSource) {
        if (TextUtils.isEmpty(number)) {
            LogUtils.warn("Spammer query with empty number " + number);
            return null;
        }

        SQLiteDatabase db = openReadableDb();
        if (db == null) {
            return null;
        }

        Cursor res = null;
        try {
            final String n = normalizeNumber(number);
            String[] args = {n};
            if (spammerSource != null) args = new String[]{n, spammerSource.name()};

            res = db.query(TABLE_NAME_SPAMMERS, SPAMMER_COLUMNS,
                    SpammerColumns.DATA + "=?" + (spammerSource != null ? " AND " + SpammerColumns.SOURCE + "=?" : ""),
                    args, null, null, SpammerColumns.SOURCE + " DESC, " + SpammerColumns.WHITELISTED + " DESC");

            if (Settings.isAlvizaDebug()) LogUtils.logCursorRows(res);

            if (res != null && res.moveToFirst()) {
                return Spammer.fromCursor(res);
            } else {
                return null;
            }
        } catch (SQLiteException e) {
            // The repair attempt still leaves this call returning null; a later call can succeed
            // if the missing column was added.
            fixSqliteError(e);
            return null;
        } finally {
            if (res != null) res.close();
        }
    }

    /**
     * Dialable numbers are rewritten by PhoneNumberUtils.toE164, and all others pass through
     * unchanged. storeIdentity, queryIdentity and querySpammer all call this, so a number written
     * in one format is found from any input that maps to the same result.
     */
    public String normalizeNumber(String originalNumber) {
        originalNumber = PhoneNumberUtils.isDialable(originalNumber) ? PhoneNumberUtils.toE164(originalNumber) : originalNumber;

        return originalNumber;
    }

    public Identity queryIdentity(String number) {
        if (TextUtils.isEmpty(number)) {
            LogUtils.warn("Identity query with empty number " + number);
            return null;
        }

        final String normalizedNumber = normalizeNumber(number);
        return queryIdentityRow(normalizedNumber);
    }

    /**
     * Expects an already normalized number. fromCursor is called while the cursor is still open,
     * and building the Identity may itself read the spammers table.
     */
    private Identity queryIdentityRow(String normalizedNumber) {
        SQLiteDatabase db = openReadableDb();
        if (db == null) {
            return null;
        }

        Cursor res = null;
        try {
            res = db.query(TABLE_NAME, ID_COLUMNS, ContactsColumns.NUMBER + "=?", new String[]{normalizedNumber},
                    null, null, null);

            if (res != null && res.moveToFirst()) {
                return Identity.fromCursor(res);
            }
        } catch (SQLiteException e) {
            LogUtils.error("Can't open caller-id DB", e);
        } finally {
            if (res != null) res.close();
        }

        return null;
    }

    /**
     * Replies that are null or carry an error key are dropped, so failed lookups leave no row.
     * Normalization happens here, before the write.
     */
    synchronized void storeIdentity(String number, JSONObject identity) {
        if (identity == null || identity.has("error")) return;

        final String n = normalizeNumber(number);
        writeIdentity(n, identity);
    }

    /**
     * Synchronized on the same lock storeIdentity already holds, so writes do not interleave. The
     * replace conflict mode overwrites any existing row for the number and refreshes its date.
     * Missing JSON fields fall back to optBoolean's false and optInt's 0.
     */
    private synchronized void writeIdentity(String n, JSONObject identity) {
        SQLiteDatabase db = openWritableDb();
        if (db == null || identity == null || identity.has("error")) return;

        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.clear();
            cv.put(ContactsColumns.NUMBER, n);
            cv.put(ContactsColumns.NAME, identity.optString("name"));
            cv.put(ContactsColumns.SPAMMER, identity.optBoolean("spam"));
            cv.put(ContactsColumns.SPAM_REPORTS, identity.optInt("spam_reports"));
            cv.put("date", System.currentTimeMillis());
            db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Works by matching the SQLite error text. A missing blocked column is checked before a
     * missing whitelisted one, and either ALTER attempt, whether it succeeds or fails, returns
     * without reporting. Any other error goes to CrashlyticsPlus.logException.
     */
    void fixSqliteError(SQLiteException e) {
        if (e.getMessage() != null && e.getMessage().contains("no such column: ")) {
            LogUtils.error("Attempting fix for - " + e.getMessage());

            if (e.getMessage().contains("no such column: " + SpammerColumns.BLOCKED)) {
                try {
                    addBlockedColumn(getWritableDatabase());
                    return;
                } catch (Exception e1) {
                    LogUtils.error("Couldn't add " + SpammerColumns.BLOCKED + " column", e1);
                    return;
                }
            } else if (e.getMessage().contains("no such column: " + SpammerColumns.WHITELISTED)) {
                try {
                    addWhitelistedColumn(getWritableDatabase());
                    return;
                } catch (Exception e1) {
                    LogUtils.error("Couldn't add " + SpammerColumns.WHITELISTED + " column", e1);
                    return;
                }
            }
        }

        CrashlyticsPlus.logException("Unable to fix SQLite issue", e);
    }

    /**
     * Turns a failure to open into null, which callers treat as no result instead of an exception.
     */
    private SQLiteDatabase openReadableDb() {
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
        } catch (SQLiteException | NoSuchMethodError e) {
            LogUtils.error("Can't open readable database", e);
        }

        return db;
    }

    private SQLiteDatabase openWritableDb() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (SQLiteException | NoSuchMethodError e) {
            LogUtils.error("Can't open writable database", e);
        }
        return db;
    }

    /**
     * Constant names are stored as text in the source column and read back with valueOf, so
     * renaming a constant makes stored rows with the old name unreadable by fromCursor.
     */
    public enum SpammerSource {
        user,
        top_spammers,
    }

    public static class Spammer {
        public long id;
        public String data;
        public String sourceName;
        public SpammerSource sourceType;
        public boolean whitelisted;

        Spammer(long id, String data, String name, SpammerSource sourceType, boolean whitelisted) {
            this.id = id;
            this.data = data;
            this.sourceName = name;
            this.sourceType = sourceType;
            this.whitelisted = whitelisted;
        }

        @Override
        public String toString() {
            return "Spammer: " + id + " / " + data + " / " + sourceName + " / " + sourceType + " / " + whitelisted;
        }

        static Spammer fromCursor(Cursor c) {
            // Reads by position in SPAMMER_COLUMNS order. whitelisted is true only for a stored 1,
            // and a source text that names no SpammerSource constant makes valueOf throw
            // IllegalArgumentException.
            return new Spammer(c.getLong(0), c.getString(2), c.getString(1), SpammerSource.valueOf(c.getString(3)), c.getInt(4) == 1);
        }
    }

    public static class Identity {
        public String number;
        public String name;
        public boolean spam;
        int spamReports;

        /**
         * A spam flag from the cache or server is overridden when the user's own spammers row
         * marks the number whitelisted. With s true and a user row whitelisted 1, spam ends up
         * false; with no user row, or one not whitelisted, spam stays true.
         */
        Identity(String n, String i, boolean s, int r) {
            number = n;
            name = i;
            if (s) {
                // Check whitelist
                Spammer sp = getInstance().querySpammer(n, SpammerSource.user);
                s = sp == null || !sp.whitelisted;
            }
            spam = s;
            spamReports = r;
        }

        static Identity fromCursor(Cursor c) {
            String number = c.getString(0);
            String name = c.getString(1);
            // A stored name that is the literal text "null" is read back as no name, so isBlank
            // treats it as empty.
            if ("null".equals(name)) name = null;
            return new Identity(number, name, c.getInt(2) != 0, c.getInt(3));
        }

        /**
         * True only when there is no name, no spam flag after the whitelist check, and zero
         * reports; lookupIdentity turns such identities into a null result.
         */
        public boolean isBlank() {
            return TextUtils.isEmpty(name) && !spam && spamReports == 0;
        }
    }

    public interface SpammerColumns {
        String ID = "_id";
        String DATA = "data";
        String NAME = "name";
        String SOURCE = "source";
        String WHITELISTED = "whitelisted";
        String BLOCKED = "blocked";
    }

    /**
     * NUMBER maps to the data column, which is the ids table's primary key.
     */
    private interface ContactsColumns {
        String NUMBER = "data";
        String NAME = "name";
        String SPAMMER = "spammer";
        String SPAM_REPORTS = "spam_reports";
    }
}
