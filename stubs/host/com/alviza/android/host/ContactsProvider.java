// Stand-in for the phone's contacts provider (authority com.android.contacts): raw contacts, data
// rows, aggregated contacts and aggregation exceptions over an in-memory SQLite database.
package com.alviza.android.host;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.List;

public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1, CONTACTS_ID = 2, CONTACTS_DATA = 3, RAW = 4, RAW_ID = 5,
            RAW_DATA = 6, DATA = 7, DATA_ID = 8, PHONES = 9, PHONES_ID = 10, EMAILS = 11, EMAILS_ID = 12,
            AGG = 13, CONTACTS_PHOTO = 14;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(a, "contacts/#/data", CONTACTS_DATA);
        MATCHER.addURI(a, "contacts/#/photo", CONTACTS_PHOTO);
        MATCHER.addURI(a, "raw_contacts", RAW);
        MATCHER.addURI(a, "raw_contacts/#", RAW_ID);
        MATCHER.addURI(a, "raw_contacts/#/data", RAW_DATA);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/phones/#", PHONES_ID);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/emails/#", EMAILS_ID);
        MATCHER.addURI(a, "aggregation_exceptions", AGG);
    }

    /**
     * In view_contacts, photo_uri and photo_thumb_uri are always NULL and in_visible_group is
     * always 1. Android's contacts provider instead gives photo content uris for a contact with a
     * photo and reports real group visibility.
     */
    private static final String SCHEMA[] = {
        "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER,"
                + " lookup TEXT, photo_id INTEGER, photo_file_id INTEGER, custom_ringtone TEXT,"
                + " send_to_voicemail INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0,"
                + " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER,"
                + " has_phone_number INTEGER NOT NULL DEFAULT 0, contact_last_updated_timestamp INTEGER)",
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT, data_set TEXT, sourceid TEXT,"
                + " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
                + " deleted INTEGER NOT NULL DEFAULT 0, aggregation_mode INTEGER NOT NULL DEFAULT 0,"
                + " starred INTEGER NOT NULL DEFAULT 0, times_contacted INTEGER NOT NULL DEFAULT 0,"
                + " display_name TEXT, display_name_alt TEXT, sort_key TEXT, sort_key_alt TEXT,"
                + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                + " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0,"
                + " data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12,"
                + " data13, data14, data15, data_sync1, data_sync2, data_sync3, data_sync4)",
        "CREATE INDEX data_raw ON data (raw_contact_id)",
        "CREATE INDEX raw_contact ON raw_contacts (contact_id)",
        "CREATE TABLE agg_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL,"
                + " raw_contact_id1 INTEGER, raw_contact_id2 INTEGER, UNIQUE (raw_contact_id1, raw_contact_id2))",
        // link_type1 is the account type of the contact's name raw contact, as Samsung's provider
        // gives it.
        "CREATE VIEW view_contacts AS SELECT c._id AS _id, c.name_raw_contact_id AS name_raw_contact_id,"
                + " c.lookup AS lookup, r.display_name AS display_name, r.display_name_alt AS display_name_alt,"
                + " r.sort_key AS sort_key, r.sort_key_alt AS sort_key_alt, c.photo_id AS photo_id,"
                + " c.photo_file_id AS photo_file_id, NULL AS photo_uri, NULL AS photo_thumb_uri,"
                + " c.custom_ringtone AS custom_ringtone, c.send_to_voicemail AS send_to_voicemail,"
                + " c.starred AS starred, c.times_contacted AS times_contacted,"
                + " c.last_time_contacted AS last_time_contacted, c.has_phone_number AS has_phone_number,"
                + " c.contact_last_updated_timestamp AS contact_last_updated_timestamp,"
                + " 1 AS in_visible_group, 1 AS in_default_directory, r.account_type AS link_type1"
                + " FROM contacts c LEFT JOIN raw_contacts r ON r._id = c.name_raw_contact_id",
        "CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_type AS account_type,"
                + " r.account_name AS account_name, r.data_set AS data_set, r.sourceid AS sourceid,"
                + " c.display_name AS display_name, c.display_name_alt AS display_name_alt,"
                + " c.sort_key AS sort_key, c.lookup AS lookup, c.photo_id AS photo_id,"
                + " c.photo_file_id AS photo_file_id, c.starred AS starred, c.in_visible_group AS in_visible_group,"
                + " c.has_phone_number AS has_phone_number, c.times_contacted AS times_contacted,"
                + " c.last_time_contacted AS last_time_contacted, c.link_type1 AS link_type1"
                + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " JOIN view_contacts c ON c._id = r.contact_id WHERE r.deleted = 0",
    };

    /** Display name sources, best first: the raw contact's name is data1 of the best row. */
    private static final String[] NAME_KINDS = {
        StructuredName.CONTENT_ITEM_TYPE, Nickname.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE,
        Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE
    };

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** A uri's rows: the table or view, plus the condition and values the uri itself adds. */
    private static class Target {
        String table;
        String where;
        String[] args;

        Target(String table, String where, String... args) {
            this.table = table;
            this.where = where;
            this.args = args;
        }

        String selection(String selection) {
            if (TextUtils.isEmpty(where)) return selection;
            return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
        }

        String[] args(String[] selectionArgs) {
            if (selectionArgs == null || selectionArgs.length == 0) return args;
            String[] all = new String[args.length + selectionArgs.length];
            System.arraycopy(args, 0, all, 0, args.length);
            System.arraycopy(selectionArgs, 0, all, args.length, selectionArgs.length);
            return all;
        }
    }

    /** Queries read the views; writes go to the tables. */
    private static Target target(Uri uri, boolean write) {
        String id = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(uri.getPathSegments().size() - 1) : null;
        String data = write ? "data" : "view_data";
        switch (MATCHER.match(uri)) {
            case CONTACTS: return new Target(write ? "contacts" : "view_contacts", null);
            case CONTACTS_ID: return new Target(write ? "contacts" : "view_contacts", "_id = ?", id);
            case CONTACTS_DATA: return new Target("view_data", "contact_id = ?", uri.getPathSegments().get(1));
            // The contact's photo row (its data15 holds the picture).
            case CONTACTS_PHOTO: return new Target("view_data", "contact_id = ? AND mimetype = ?",
                    uri.getPathSegments().get(1), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            case RAW: return new Target("raw_contacts", null);
            case RAW_ID: return new Target("raw_contacts", "_id = ?", id);
            case RAW_DATA: return new Target(data, "raw_contact_id = ?", uri.getPathSegments().get(1));
            case DATA: return new Target(data, null);
            case DATA_ID: return new Target(data, "_id = ?", id);
            case PHONES: return new Target(data, "mimetype = ?", Phone.CONTENT_ITEM_TYPE);
            case PHONES_ID: return new Target(data, "mimetype = ? AND _id = ?", Phone.CONTENT_ITEM_TYPE, id);
            case EMAILS: return new Target(data, "mimetype = ?", Email.CONTENT_ITEM_TYPE);
            case EMAILS_ID: return new Target(data, "mimetype = ? AND _id = ?", Email.CONTENT_ITEM_TYPE, id);
            case AGG: return new Target("agg_exceptions", null);
            // Other paths, such as contacts/lookup/<key> or data/phones/filter/<text>, throw here,
            // though Android's contacts provider serves them.
            default: throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    /** As on a phone, reading needs READ_CONTACTS and writing WRITE_CONTACTS. */
    private void enforce(String permission) {
        if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: requires " + permission);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        enforce(Manifest.permission.READ_CONTACTS);
        if (uri.getPathSegments().size() == 2 && "phone_lookup".equals(uri.getPathSegments().get(0))) {
            return phoneLookup(uri, projection);
        }
        Target t = target(uri, false);
        return helper.getReadableDatabase().query(t.table, projection, t.selection(selection), t.args(selectionArgs),
                null, null, TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every uri in this stub, unlike Android's contacts provider, which returns
        // the MIME type of the contacts, raw contacts or data the uri names.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        enforce(Manifest.permission.WRITE_CONTACTS);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        int match = MATCHER.match(uri);
        switch (match) {
            case RAW: {
                // Each new raw contact gets its own aggregated contact.
                v.remove(RawContacts.CONTACT_ID);
                // Android's provider may join a new raw contact with others that match by name or
                // number. Here contacts merge only through a KEEP_TOGETHER exception.
                long rawId = db.insertOrThrow("raw_contacts", null, v);
                ContentValues c = new ContentValues();
                c.put("name_raw_contact_id", rawId);
                c.put("lookup", "0r" + rawId);
                c.put("contact_last_updated_timestamp", System.currentTimeMillis());
                ContentValues link = new ContentValues();
                link.put(RawContacts.CONTACT_ID, db.insertOrThrow("contacts", null, c));
                db.update("raw_contacts", link, "_id = ?", new String[] { String.valueOf(rawId) });
                return ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId);
            }
            case RAW_DATA:
            case DATA:
            case PHONES:
            case EMAILS: {
                if (match == RAW_DATA) v.put(Data.RAW_CONTACT_ID, Long.parseLong(uri.getPathSegments().get(1)));
                if (match == PHONES) v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                if (match == EMAILS) v.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(v.getAsString(Data.MIMETYPE))
                        && TextUtils.isEmpty(v.getAsString(StructuredName.DISPLAY_NAME))) {
                    v.put(StructuredName.DISPLAY_NAME, joinName(v));
                }
                // This insert never marks the raw contact dirty, never raises its version and
                // never fills a phone row's normalized number, all of which Android's provider
                // does.
                long id = db.insertOrThrow("data", null, v);
                refresh(db, v.getAsString(Data.RAW_CONTACT_ID));
                return ContentUris.withAppendedId(Data.CONTENT_URI, id);
            }
            case AGG:
                setException(db, v);
                return AggregationExceptions.CONTENT_URI;
            default:
                throw new UnsupportedOperationException("Insert not supported on " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        enforce(Manifest.permission.WRITE_CONTACTS);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (MATCHER.match(uri) == AGG) {
            setException(db, values);
            return 1;
        }
        Target t = target(uri, true);
        // Values are written exactly as given. Setting is_super_primary neither sets is_primary
        // nor clears the flag on the contact's other rows of that kind, and starred set on a
        // contact is not copied to its raw contacts. Android's provider does both, and from
        // Android 10 it always reports times_contacted as 0.
        int count = db.update(t.table, values, t.selection(selection), t.args(selectionArgs));
        refresh(db, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        enforce(Manifest.permission.WRITE_CONTACTS);
        SQLiteDatabase db = helper.getWritableDatabase();
        int match = MATCHER.match(uri);
        Target t = target(uri, true);
        String sel = t.selection(selection);
        String[] args = t.args(selectionArgs);
        int count;
        if (match == CONTACTS || match == CONTACTS_ID || match == RAW || match == RAW_ID) {
            // Raw contacts are only marked deleted (sync adapters remove them), which takes them
            // out of their contact; a contact left without raw contacts goes away.
            String raws = match == RAW || match == RAW_ID ? "SELECT _id FROM raw_contacts" + where(sel)
                    : "SELECT r._id FROM raw_contacts r WHERE r.contact_id IN (SELECT _id FROM contacts" + where(sel) + ")";
            count = (int) android.database.DatabaseUtils.longForQuery(db,
                    "SELECT COUNT(*) FROM " + t.table + where(sel), args);
            if (uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)) {
                db.execSQL("DELETE FROM data WHERE raw_contact_id IN (" + raws + ")", args);
                db.execSQL("DELETE FROM raw_contacts WHERE _id IN (" + raws + ")", args);
            } else {
                db.execSQL("UPDATE raw_contacts SET deleted = 1, contact_id = NULL WHERE _id IN (" + raws + ")", args);
            }
        } else if (match == AGG) {
            throw new UnsupportedOperationException("Delete not supported on " + uri);
        } else {
            count = db.delete(t.table, sel, args);
        }
        refresh(db, null);
        return count;
    }

    private static String where(String selection) {
        return TextUtils.isEmpty(selection) ? "" : " WHERE " + selection;
    }

    /**
     * Stores the exception of a pair of raw contacts, ordered by id as the platform keeps them.
     * KEEP_TOGETHER moves every raw contact of the second one's contact into the first one's
     * contact, which keeps its display name; the emptied contact is removed. AUTOMATIC clears it.
     */
    private void setException(SQLiteDatabase db, ContentValues values) {
        int type = values.getAsInteger(AggregationExceptions.TYPE);
        long raw1 = values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1);
        long raw2 = values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2);
        String[] pair = { String.valueOf(Math.min(raw1, raw2)), String.valueOf(Math.max(raw1, raw2)) };
        db.delete("agg_exceptions", "raw_contact_id1 = ? AND raw_contact_id2 = ?", pair);
        // AUTOMATIC only drops the stored row, and KEEP_SEPARATE only stores one, so contacts
        // merged earlier stay merged. Android's provider re-aggregates the pair, splitting it for
        // KEEP_SEPARATE.
        if (type == AggregationExceptions.TYPE_AUTOMATIC) {
            return;
        }
        ContentValues row = new ContentValues();
        row.put(AggregationExceptions.TYPE, type);
        row.put(AggregationExceptions.RAW_CONTACT_ID1, pair[0]);
        row.put(AggregationExceptions.RAW_CONTACT_ID2, pair[1]);
        db.insertOrThrow("agg_exceptions", null, row);
        if (type == AggregationExceptions.TYPE_KEEP_TOGETHER) {
            db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)"
                    + " WHERE contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)"
                    + " AND (SELECT contact_id FROM raw_contacts WHERE _id = ?) IS NOT NULL",
                    new Object[] { raw1, raw2, raw1 });
            refresh(db, null);
        }
    }

    /**
     * Recomputes derived columns: the display name of the raw contact (all of them when null),
     * then the contacts: removed without raw contacts, named after a member raw contact that has a
     * name (the current one kept), and has_phone_number.
     */
    private static void refresh(SQLiteDatabase db, String rawId) {
        Object[] kinds = new Object[NAME_KINDS.length + 1];
        System.arraycopy(NAME_KINDS, 0, kinds, 0, NAME_KINDS.length);
        kinds[NAME_KINDS.length] = rawId;
        db.execSQL("UPDATE raw_contacts SET display_name = (SELECT d.data1 FROM data d"
                + " WHERE d.raw_contact_id = raw_contacts._id AND d.mimetype IN (?1, ?2, ?3, ?4, ?5)"
                + " AND d.data1 IS NOT NULL AND d.data1 != ''"
                + " ORDER BY CASE d.mimetype WHEN ?1 THEN 0 WHEN ?2 THEN 1 WHEN ?3 THEN 2 WHEN ?4 THEN 3 ELSE 4 END,"
                + " d._id LIMIT 1) WHERE ?6 IS NULL OR _id = ?6", kinds);
        db.execSQL("UPDATE raw_contacts SET display_name_alt = display_name, sort_key = display_name,"
                + " sort_key_alt = display_name WHERE ?1 IS NULL OR _id = ?1", new Object[] { rawId });
        if (rawId == null) {
            db.execSQL("DELETE FROM contacts WHERE NOT EXISTS (SELECT 1 FROM raw_contacts r"
                    + " WHERE r.contact_id = contacts._id AND r.deleted = 0)");
        }
        db.execSQL("UPDATE contacts SET name_raw_contact_id = COALESCE((SELECT r._id FROM raw_contacts r"
                + " WHERE r._id = contacts.name_raw_contact_id AND r.contact_id = contacts._id AND r.deleted = 0"
                + " AND r.display_name IS NOT NULL), (SELECT r._id FROM raw_contacts r"
                + " WHERE r.contact_id = contacts._id AND r.deleted = 0 ORDER BY r.display_name IS NULL, r._id LIMIT 1)),"
                + " has_phone_number = EXISTS (SELECT 1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " WHERE r.contact_id = contacts._id AND r.deleted = 0 AND d.mimetype = ?1)"
                + " WHERE ?2 IS NULL OR _id = (SELECT contact_id FROM raw_contacts WHERE _id = ?2)",
                new Object[] { Phone.CONTENT_ITEM_TYPE, rawId });
    }

    /** The display name the platform builds from a structured name's parts. */
    private static String joinName(ContentValues v) {
        StringBuilder name = new StringBuilder();
        for (String part : new String[] { StructuredName.PREFIX, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
                StructuredName.FAMILY_NAME, StructuredName.SUFFIX }) {
            String value = v.getAsString(part);
            if (!TextUtils.isEmpty(value)) {
                name.append(name.length() > 0 ? " " : "").append(value);
            }
        }
        return name.length() > 0 ? name.toString() : null;
    }

    /**
     * Adds one contact through the provider's ordinary inserts: a raw contact of the account, its
     * structured name and one data row per email and phone. Returns the raw contact id.
     */
    public static long addContact(ContentResolver resolver, String accountType, String accountName,
                                  String displayName, List<String> emails, List<String> phones) {
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_TYPE, accountType);
        raw.put(RawContacts.ACCOUNT_NAME, accountName);
        long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
        if (!TextUtils.isEmpty(displayName)) {
            insertData(resolver, rawId, StructuredName.CONTENT_ITEM_TYPE, displayName, null);
        }
        for (String email : emails) {
            insertData(resolver, rawId, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_HOME);
        }
        for (String phone : phones) {
            insertData(resolver, rawId, Phone.CONTENT_ITEM_TYPE, phone, Phone.TYPE_MOBILE);
        }
        return rawId;
    }

    private static void insertData(ContentResolver resolver, long rawId, String mimetype, String value, Integer type) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, rawId);
        v.put(Data.MIMETYPE, mimetype);
        v.put(Data.DATA1, value);
        v.put(Data.DATA2, type);
        resolver.insert(Data.CONTENT_URI, v);
    }

    // Phone lookup and photos, which the contact model and the contacts photo loader read.

    /**
     * phone_lookup/<number>: a row per phone whose number, spaces, dashes, dots and brackets
     * dropped, equals the given one so stripped (a phone's provider matches more loosely). _id is
     * the contact id.
     */
    private Cursor phoneLookup(Uri uri, String[] projection) {
        String strip = "replace(replace(replace(replace(replace(data1, ' ', ''), '-', ''), '.', ''), '(', ''), ')', '')";
        return helper.getReadableDatabase().rawQuery("SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection))
                + " FROM (SELECT contact_id AS _id, lookup, display_name, photo_id, photo_file_id, times_contacted,"
                + " starred, last_time_contacted, link_type1, data1 AS number, data2 AS type, data3 AS label"
                + " FROM view_data WHERE mimetype = ? AND " + strip + " = ?) ORDER BY _id",
                new String[] { Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment().replaceAll("[ .()-]", "") });
    }

    /** display_photo/<file id>: the display photo file addPhoto stored. */
    @Override
    public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        List<String> path = uri.getPathSegments();
        java.io.File file = new java.io.File(getContext().getCacheDir(), "display_photo_" + (path.size() == 2 ? path.get(1) : ""));
        if (path.size() != 2 || !"display_photo".equals(path.get(0)) || !file.exists()) {
            throw new java.io.FileNotFoundException("No photo at " + uri);
        }
        return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Gives a raw contact's contact a photo as a phone stores one: a photo data row holding the
     * thumbnail, whose id is the contact's photo_id, and when there is a display photo, its file,
     * whose id (the row's id here) is the contact's photo_file_id.
     */
    public static void addPhoto(Context context, long rawId, byte[] thumbnail, byte[] displayPhoto) throws java.io.IOException {
        ContentResolver resolver = context.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, rawId);
        v.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        v.put(ContactsContract.CommonDataKinds.Photo.PHOTO, thumbnail);
        long photoId = ContentUris.parseId(resolver.insert(Data.CONTENT_URI, v));
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.PHOTO_ID, photoId);
        if (displayPhoto != null) {
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(context.getCacheDir(), "display_photo_" + photoId))) {
                out.write(displayPhoto);
            }
            contact.put(ContactsContract.Contacts.PHOTO_FILE_ID, photoId);
        }
        try (Cursor raw = resolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId),
                new String[] { RawContacts.CONTACT_ID }, null, null, null)) {
            raw.moveToFirst();
            resolver.update(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, raw.getLong(0)), contact, null, null);
        }
    }
}
