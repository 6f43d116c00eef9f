/*
 * Robolectric tests for the caller-id database helper, a singleton that the tests reset through
 * reflection so each one opens the database afresh. The first test stores and queries identities
 * and spammer rows by number and source, and shows that a whitelisted user entry clears an
 * identity's spam flag. The second builds each older schema by hand, lets the helper upgrade it,
 * and checks that spammer rows survive, gain a blocked column, and that identities still store and
 * load.
 */
package com.alviza.android.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallerIdDBHelperTest {
    private static final String NUMBER = "+12125550199";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetHelper();
    }

    /**
     * Nulls the private static instance field, so the next getInstance call builds a new helper.
     */
    private static void resetHelper() throws Exception {
        Field instance = CallerIdDBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Writes a spammer row directly, without going through the helper, so querySpammer is tested
     * against raw rows.
     */
    private static void addSpammer(SQLiteDatabase db, String source, boolean whitelisted) {
        ContentValues values = new ContentValues();
        values.put("name", "Telemarketer");
        values.put("data", NUMBER);
        values.put("source", source);
        values.put("whitelisted", whitelisted);
        db.insertOrThrow("spammers", null, values);
    }

    @Test
    public void querySpammerFindsByNumberAndSourceAndWhitelistClearsSpam() throws Exception {
        CallerIdDBHelper helper = CallerIdDBHelper.getInstance();
        helper.storeIdentity(NUMBER, new JSONObject().put("name", "Telemarketer").put("spam", true));
        assertTrue(helper.queryIdentity(NUMBER).spam);

        addSpammer(helper.getWritableDatabase(), "top_spammers", false);
        // A top_spammers row doesn't answer a query for the user source, because the source filter
        // is exact.
        assertNull(helper.querySpammer(NUMBER, CallerIdDBHelper.SpammerSource.user));
        CallerIdDBHelper.Spammer top = helper.querySpammer(NUMBER, CallerIdDBHelper.SpammerSource.top_spammers);
        assertEquals(CallerIdDBHelper.SpammerSource.top_spammers, top.sourceType);
        assertEquals(NUMBER, top.data);
        assertEquals("Telemarketer", top.sourceName);

        addSpammer(helper.getWritableDatabase(), "user", true);
        CallerIdDBHelper.Spammer own = helper.querySpammer(NUMBER, CallerIdDBHelper.SpammerSource.user);
        assertEquals(CallerIdDBHelper.SpammerSource.user, own.sourceType);
        assertTrue(own.whitelisted);
        // Any source: the user's own entry comes first.
        assertEquals(own.id, helper.querySpammer(NUMBER, null).id);
        assertNull(helper.querySpammer("+12125550198", null));
        // The whitelisted user row overrides the spam flag stored earlier, so queryIdentity now
        // reports not spam.
        assertFalse(helper.queryIdentity(NUMBER).spam);
    }

    /**
     * Each older schema, read from the upgrade steps: 1 had the ids table only; 2 and 3 added
     * spammers, unique by number; 4 by number and source; 5 added whitelisted; 6 blocked.
     */
    @Test
    public void upgradesFromEachOlderVersion() throws Exception {
        // The loop covers every version below the current one, so adding a schema version extends
        // it automatically.
        for (int version = 1; version < CallerIdDBHelper.DATABASE_VERSION; version++) {
            app.deleteDatabase("cplus_callerid");
            SQLiteDatabase db = app.openOrCreateDatabase("cplus_callerid", 0, null);
            db.execSQL("CREATE TABLE ids(data TEXT NOT NULL PRIMARY KEY,name TEXT,spammer BOOLEAN,spam_reports INTEGER,date INTEGER)");
            if (version >= 2) {
                db.execSQL("CREATE TABLE spammers(_id INTEGER PRIMARY KEY,name TEXT,data TEXT,source TEXT"
                        + (version >= 5 ? ",whitelisted BOOLEAN DEFAULT 0" : "")
                        + (version >= 6 ? ",blocked BOOLEAN DEFAULT 0" : "") + ")");
                db.execSQL("CREATE UNIQUE INDEX spammers_data ON spammers(data" + (version >= 4 ? ",source" : "") + ")");
                // One user spammer row is seeded so the upgrade's handling of existing rows can be
                // checked.
                db.execSQL("INSERT INTO spammers(name,data,source) VALUES(?,?,?)", new Object[]{"Caller", NUMBER, "user"});
            }
            // The stored version is what makes the helper treat the file as an older database and
            // run the upgrade steps.
            db.setVersion(version);
            db.close();

            resetHelper();
            CallerIdDBHelper helper = CallerIdDBHelper.getInstance();
            CallerIdDBHelper.Spammer spammer = helper.querySpammer(NUMBER, CallerIdDBHelper.SpammerSource.user);
            assertEquals("version " + version, version >= 2, spammer != null);
            // Before 6, the user's own spammers become blocked.
            Cursor blocked = helper.getReadableDatabase().rawQuery("SELECT blocked FROM spammers", null);
            // After a version 1 upgrade the spammers table exists but has no rows, so the count is
            // zero.
            assertEquals("version " + version, version >= 2 ? 1 : 0, blocked.getCount());
            if (blocked.moveToFirst()) assertEquals("version " + version, version < 6 ? 1 : 0, blocked.getInt(0));
            blocked.close();
            helper.storeIdentity(NUMBER, new JSONObject().put("name", "Caller"));
            assertEquals("version " + version, "Caller", helper.queryIdentity(NUMBER).name);
            // The helper is closed before the next pass deletes the database file.
            helper.close();
        }
    }
}
