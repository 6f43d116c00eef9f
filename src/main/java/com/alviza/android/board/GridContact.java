/*
 * Holds one contact for a grid: ids, names, call statistics, flags and an optional second detail
 * carrying a phone number. findByNumber resolves a phone number to a contact through the contacts
 * PhoneLookup provider, retrying once with a normalized form. Search and index keys are derived
 * from the display name, and the search keys are cached on first use. Custom serialization writes
 * the fields in a fixed order, and equality rests on the contact id alone.
 */
package com.alviza.android.board;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.alviza.android.Settings;
import com.alviza.android.model.ISearchable;
import com.alviza.android.utils.BaseImageContact;
import com.alviza.android.utils.ContactsLoader;
import com.alviza.android.utils.LangUtils;
import com.alviza.android.utils.LogUtils;
import com.alviza.android.utils.PhoneNumberUtils;
import com.alviza.android.utils.PinyinKeyGenerator;
import com.alviza.android.utils.Query;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

public class GridContact extends BaseImageContact implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;

    public ContactType type = ContactType.REGULAR;

    public enum ContactType {
        REGULAR,
        SIM
    }

    /**
     * Extra phone detail attached to a contact; queryContact fills number with the matched number,
     * and toString returns that number.
     */
    public static class GridContactSecondDetail implements Serializable {
        private static final long serialVersionUID = 1L;
        public String number = null;
        String subtitle = null;
        public boolean primary = false;

        public String detail = null;

        public GridContactSecondDetail(String number) {
            this.number = number;
        }

        @Override
        public String toString() {
            return number;
        }
    }

    public GridContactSecondDetail secondDetail = null;

    /**
     * Column order matters: queryContact reads the id at index 0 and the number at index 5 from a
     * cursor built with this projection.
     */
    private static final String[] PROJECTION = new String[] {
            "_id", "lookup", "display_name", "photo_id",
            "times_contacted", "number"
    };

    public int timesContacted;
    public long contactTime;

    public String lookupKey;
    public String displayName;

    public boolean favorite;
    public boolean pinned;
    public boolean showInGrid = true;

    /**
     * customName overrides displayName in getDisplayName; normalizedName and pinyinKey are
     * search-key caches filled on first use.
     */
    private String customName;
    private String normalizedName;

    private String pinyinKey;

    public GridContact(long id, String lookupKey, String displayName) {
        // Short form for contacts known only by id and name: no photo (-1), not a favorite, and
        // zero contact count and time.
        init(id, lookupKey, displayName, -1, false, 0, 0);
    }

    public GridContact(long id,String lookupKey, String displayName, long photoId, boolean favorite,
                       int timesContacted, long contactTime) {

        init(id, lookupKey, displayName, photoId, favorite, timesContacted, contactTime);
    }

    private void init(long id, String lookupKey, String displayName, long photoId,
                      boolean favorite, int timesContacted, long contactTime) {

        this.contactId = id;
        this.lookupKey = lookupKey;
        this.displayName = displayName;

        // Drop a leading right-to-left embedding mark
        if (!TextUtils.isEmpty(displayName)) {
            if (displayName.charAt(0) == '\u202b') {
                this.displayName = displayName.substring(1);
            }
        }

        this.photoId = photoId;
        this.favorite = favorite;

        this.timesContacted = timesContacted;
        this.contactTime = contactTime;
    }

    public static GridContact findByNumber(Context context, final String number) {
        GridContact result = null;

        // SQLite, security and illegal-state errors are logged and give null, so callers get null
        // both for an unknown number and for a failed query.
        try {
            result = queryContact(context, number, false);
        } catch (SQLiteException | SecurityException | IllegalStateException ex) {
            LogUtils.error("Couldn't query for contact", ex);
        }

        return result;
    }

    private static GridContact queryContact(Context context, final String number, boolean altMethod) {
        // A null or empty number returns null without a query.
        if (TextUtils.isEmpty(number)) {
            return null;
        }

        Cursor cursor = null;

        try {
            // The number is URI-encoded so characters such as '#' or '+' stay inside the filter
            // path segment.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

            cursor = Query.query(context, uri, PROJECTION, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                GridContact gc = ContactsLoader.loadContact(cursor, cursor.getLong(0), false, false, true);

                // Only the first row is used; if loadContact returns null for it, the method ends
                // with null and makes no retry.
                if (gc != null) {
                    gc.secondDetail = new GridContact.GridContactSecondDetail(cursor.getString(5));

                    // If the number column is empty, the queried number is kept, so
                    // secondDetail.number is never empty on a successful return.
                    if (TextUtils.isEmpty(gc.secondDetail.number)) {
                        gc.secondDetail.number = number;
                    }

                    return gc;
                }
            } else if (!altMethod && !Settings.isUsePhoneLookup()) {
                // Second try using normalized tel number
                String normalized = PhoneNumberUtils.toDisplayNumber(PhoneNumberUtils.normalizeNumber(number));

                LogUtils.silentLog("Querying contact by alternate number " + normalized + " (" + number + ")");

                // The retry passes altMethod true, so recursion goes at most one level deep. It is
                // skipped when normalization yields an empty string or the same number.
                if (!TextUtils.isEmpty(normalized) && !normalized.equals(number)) {
                    GridContact contact = queryContact(context, normalized, true);
                    return contact;
                }
            }
        } catch (RuntimeException rex) {
            // Runtime errors inside the query are logged and end in null. The finally block closes
            // the cursor on every path, including the early return of a found contact.
            LogUtils.warn("Couldn't query for contact", rex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    @Override
    public int compareTo(Object another) {
        return compareContacts((GridContact) another);
    }

    /**
     * Returns 0 for every pair in this class, so any two contacts compare equal and a stable sort
     * keeps their input order.
     */
    public int compareContacts(GridContact other) {
        return 0;
    }

    /**
     * Gets a key for searching through the contact list.
     */
    public String getSearchKey(ISearchable.SearchMode searchMode) {
        // A Pinyin key is used only for dialer search with Chinese as the search language; it is
        // computed once, folded to ASCII and cached.
        if (searchMode == ISearchable.SearchMode.DIALER && "Chinese".equals(Settings.getSearchLang())) {
            if (pinyinKey == null) {
                pinyinKey = PinyinKeyGenerator.toPinyinKey(displayName, true);
                pinyinKey = LangUtils.foldToAscii(pinyinKey);
            }

            return pinyinKey;
        }

        // Other modes share one cached ASCII-folded name, which is also serialized, so it survives
        // a round trip.
        if (normalizedName == null) {
            normalizedName = LangUtils.foldToAscii(displayName);
        }

        return normalizedName;
    }

    public String getDefaultSearchKey() {
        return getSearchKey(ISearchable.SearchMode.DIALER);
    }

    public String getDisplayName() {
        if (customName != null) {
            return customName;
        }

        // Never returns null: a missing display name becomes an empty string.
        return displayName == null ? "" : displayName;
    }

    public String getSortKey() {
        return getIndexKey(displayName);
    }

    public static String getIndexKey(String key) {
        StringBuilder sb = new StringBuilder();

        if (key != null) {

            boolean newWord = true;

            for (int i = 0; i < key.length(); i++) {
                char c = key.charAt(i);

                if (c == ' ' || c == '-' || c == '.' || c == '(' || c == '&') {
                    newWord = true;
                    continue;
                } else if (c == '@') {
                    break;
                }

                if (newWord) {
                    sb.append(c);

                    if (sb.length() == 3) {
                        break;
                    }

                    newWord = false;
                }
            }
        }

        // Upper-casing uses the default locale, so the result can vary with the device locale.
        return sb.toString().toUpperCase(Locale.getDefault());
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    /**
     * Field order here must match readObject exactly. pinyinKey is not written; it is worked out
     * again when needed.
     */
    private void writeObject(final ObjectOutputStream oos) throws IOException {
       // contactId and photoId are inherited fields and are written here by hand along with this
       // class's own fields.
       oos.writeLong(contactId);
        // A null lookupKey is written as an empty string, so after readObject it is "" rather than
        // null.
        oos.writeObject(lookupKey == null ? "" : lookupKey);
        oos.writeObject(displayName);
        oos.writeObject(normalizedName);
        oos.writeLong(photoId);
        oos.writeBoolean(favorite);
        oos.writeInt(timesContacted);
        oos.writeLong(contactTime);
        oos.writeBoolean(pinned);
        oos.writeObject(customName);
        oos.writeObject(secondDetail);
        oos.writeObject(type);
        oos.writeBoolean(showInGrid);
    }

    /**
     * Reads the values back in the order writeObject wrote them; pinyinKey stays null until
     * getSearchKey rebuilds it.
     */
    private void readObject(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
        contactId = ois.readLong();
        lookupKey = (String) ois.readObject();
        displayName = (String) ois.readObject();
        normalizedName = (String) ois.readObject();
        photoId = ois.readLong();
        favorite = ois.readBoolean();
        timesContacted = ois.readInt();
        contactTime = ois.readLong();
        pinned = ois.readBoolean();
        customName = (String) ois.readObject();
        secondDetail = (GridContactSecondDetail) ois.readObject();
        type = (ContactType) ois.readObject();
        showInGrid = ois.readBoolean();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GridContact that = (GridContact) o;

        // Identity is the contact id only, so two objects with the same id but different names or
        // details are equal; the class check keeps subclasses apart.
        if (contactId != that.contactId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int in the same way as Long.hashCode, consistent with
        // equals.
        return (int) (contactId ^ (contactId >>> 32));
    }

    @Override
    public String toString() {
        return displayName + " " + contactId;
    }
}
