/*
 * Builds GridContact objects from contacts-provider cursor rows and keeps them in a static cache
 * of weak references keyed by contact id. loadContact reads columns by fixed position, so the
 * cursor must follow the order of the projections declared here: id, lookup key, name, photo id,
 * times contacted, starred, last contacted, sort key and photo file id. An optional link type
 * column is looked up by name. The whole cache expires together, because every lookup is measured
 * against the time of the most recent insert. All public methods are static and synchronized on
 * the class.
 */
package com.alviza.android.utils;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.alviza.android.Settings;
import com.alviza.android.board.GridContact;
import com.alviza.android.board.filters.SimFilter;
import com.alviza.android.model.BoardFilter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;

@SuppressLint("InlinedApi")
public class ContactsLoader {

    private static final HashMap<Long, WeakReference<GridContact>> contactCache = new HashMap<Long, WeakReference<GridContact>>();
    /**
     * Positions 0 to 8 here are the indexes loadContact reads; the alternative projections keep
     * the same positions but hold the alternative name and sort key.
     */
    public static final String[] BASE_PROJECTION = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_ID,
            ContactsContract.Contacts.TIMES_CONTACTED,
            ContactsContract.Contacts.STARRED,
            ContactsContract.Contacts.LAST_TIME_CONTACTED,
            ContactsContract.Contacts.SORT_KEY_PRIMARY,
            ContactsContract.Contacts.PHOTO_FILE_ID
    };
    private static final String[] PROJECTION_WITH_LINK_TYPE = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_ID,
            ContactsContract.Contacts.TIMES_CONTACTED,
            ContactsContract.Contacts.STARRED,
            ContactsContract.Contacts.LAST_TIME_CONTACTED,
            ContactsContract.Contacts.SORT_KEY_PRIMARY,
            ContactsContract.Contacts.PHOTO_FILE_ID,
            "link_type1"
    };
    private static final String[] ALT_PROJECTION = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE,
            ContactsContract.Contacts.PHOTO_ID,
            ContactsContract.Contacts.TIMES_CONTACTED,
            ContactsContract.Contacts.STARRED,
            ContactsContract.Contacts.LAST_TIME_CONTACTED,
            ContactsContract.Contacts.SORT_KEY_ALTERNATIVE,
            ContactsContract.Contacts.PHOTO_FILE_ID
    };
    private static final String[] ALT_PROJECTION_WITH_LINK_TYPE = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE,
            ContactsContract.Contacts.PHOTO_ID,
            ContactsContract.Contacts.TIMES_CONTACTED,
            ContactsContract.Contacts.STARRED,
            ContactsContract.Contacts.LAST_TIME_CONTACTED,
            ContactsContract.Contacts.SORT_KEY_ALTERNATIVE,
            ContactsContract.Contacts.PHOTO_FILE_ID,
            "link_type1"
    };

    /**
     * Read once at class load; when true, non-extended loads take the sort key column as the
     * custom name.
     */
    private static final boolean useSortKey = Settings.isDisplayNameAltSupported();
    private static boolean cacheDisabled = false;

    private static final String[] messagingAppPackages = new String[]{
            "com.waze", "com.whatsapp", "org.telegram.messenger",
            "com.viber.voip", "com.linkedin.android"
    };

    private static final HashSet<BoardFilter> boardFilters = new HashSet<BoardFilter>();
    private static final HashSet<Long> loadedIds = new HashSet<Long>();
    private static long lastCacheTime = 0L;

    /**
     * Returns the cached contact when one is alive and fresh, unless an extended load built it and
     * this call is not extended, in which case it is rebuilt. A row with an empty display name
     * returns null and is not cached. A new contact replaces any cache entry for its id and
     * restarts the expiry clock for the whole cache.
     */
    public static synchronized GridContact loadContact(Cursor cursor, long contactId,
                                                       boolean legacy, boolean loadUsageData, boolean extended) {
        GridContact contact = null;
        if (!cacheDisabled) {
            contact = getCachedContact(contactId);
        }

        if (contact == null || (contact.showInGrid && !extended)) {
            String name = cursor.getString(2);
            if (TextUtils.isEmpty(name)) {
                return null;
            }
            String lookupKey = cursor.getString(1);
            String altName = null;
            if (useSortKey && !extended) {
                // Catching IllegalStateException lets a cursor without column 7 load with no
                // alternative name.
                try {
                    altName = cursor.getString(7);
                } catch (IllegalStateException e) {
                    altName = null;
                }
            } else if (legacy) {
                final String middle = cursor.getString(12);
                final String last = cursor.getString(9);
                final String first = cursor.getString(10);
                final String suffix = cursor.getString(11);
                if (!TextUtils.isEmpty(last) &&
                        !TextUtils.isEmpty(first) &&
                        name.contains(last)) {
                    if (TextUtils.isEmpty(middle)) {
                        name = last + ", " + first;
                    } else {
                        name = last + ", " + middle + " " + first;
                        altName = last + ", " + first;
                    }

                    if (!TextUtils.isEmpty(suffix)) {
                        name += " " + suffix;
                    }
                }
            }

            // prefer the high-res photo file, fall back to the thumbnail photo id
            long photoId = -1L;
            BaseImageContact.PhotoType photoType = BaseImageContact.PhotoType.THUMBNAIL;
            // Extended loads read only the thumbnail id and keep the THUMBNAIL type.
            if (!extended) {
                try {
                    photoId = cursor.getLong(8);
                    photoType = BaseImageContact.PhotoType.HIGH_RES;
                } catch (IllegalStateException e) {
                }
                // A missing or non-positive photo file id falls back to the thumbnail id, and when
                // that is non-positive too, -1000 is stored with the THUMBNAIL type.
                if (photoId <= 0L) {
                    photoId = cursor.getLong(3);
                    if (photoId <= 0L) {
                        photoId = -1000L;
                    }
                    photoType = BaseImageContact.PhotoType.THUMBNAIL;
                }
            } else {
                photoId = cursor.getLong(3);
            }
            boolean starred = false;
            long lastContacted = 0L;
            // timesContacted is always read, while starred and last contacted stay false and 0
            // unless loadUsageData is set.
            int timesContacted = cursor.getInt(4);
            if (loadUsageData) {
                starred = cursor.getInt(5) != 0;
                lastContacted = cursor.getLong(6);
            }
            contactId = contactId == -1 ? cursor.getLong(0) : contactId; //update with the valid ID as opposed to the fake.
            contact = new GridContact(contactId, lookupKey, name, photoId, starred,
                    timesContacted, lastContacted);
            contact.photoType = photoType;
            if (!TextUtils.isEmpty(altName)) {
                contact.setCustomName(altName);
            }
            // getColumnIndex returns -1 for cursors without the link type column, so the SIM check
            // runs only with the WITH_LINK_TYPE projections.
            int typeColIndex = cursor.getColumnIndex("link_type1");
            if (typeColIndex > -1 && SimFilter.isSimAccountType(cursor.getString(typeColIndex))) {
                contact.type = GridContact.ContactType.SIM;
            }
            // Recording extended here is what makes a later non-extended call rebuild this contact
            // instead of reusing it.
            contact.showInGrid = extended;
            // Keyed by the resolved id, so a row loaded with the placeholder id is still found
            // later by its real id.
            contactCache.put(contactId, new WeakReference<GridContact>(contact));
            // A single timestamp covers all entries, so any insert keeps older entries valid for
            // another full window.
            lastCacheTime = System.currentTimeMillis();
        }
        return contact;
    }

    public static synchronized GridContact getCachedContact(long contactId) {
        // The default window is two hours: 2 * 60 * 60 * 1000 = 7,200,000 ms.
        return getCachedContactWithinAge(contactId, 2 * 60 * 60 * 1000);
    }

    /**
     * Once more than acceptableAge ms have passed since the last insert, returns null for every id
     * even though the entries stay in the map. Otherwise it returns the referenced contact, or
     * null when none was cached or it has been garbage-collected.
     */
    public static synchronized GridContact getCachedContactWithinAge(long contactId, long acceptableAge) {
        GridContact result = null;
        if (System.currentTimeMillis() - lastCacheTime > acceptableAge) {
        } else {
            WeakReference<GridContact> weakRef = contactCache.get(contactId);
            result = weakRef != null ? weakRef.get() : null;
        }
        return result;
    }

}
