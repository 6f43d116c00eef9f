/*
 * Supplies display names as keys for matching. Rows come from the Contacts table, so column 0 is
 * the contact's own id, and each name has invisible characters stripped before MimeTypeLoader
 * groups identical names. NameInfoEntry holds one name for one contact.
 */
package com.alviza.android.merger.info;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.alviza.android.merger.R;

public class NameLoader extends MimeTypeLoader {

    private static final String[] PROJECTION = new String[] {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
    };
    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }

    @Override
    protected String extractKey(Cursor cursor) {
        final String name = cursor.getString(1);
        if (!TextUtils.isEmpty(name)) {
            // \p{C} removes control, format, private-use, surrogate and unassigned code points, so
            // names that differ only in such characters share a key. A name made only of them
            // becomes empty, and MimeTypeLoader then skips it.
            return name.replaceAll("\\p{C}","");    //cleanup all garbage chars
        }
        return name;
    }

    @Override
    protected long extractId(Cursor cursor) {
        return cursor.getLong(0);
    }

    @Override
    protected Uri getContentUri() {
        return ContactsContract.Contacts.CONTENT_URI;
    }

    public static class NameInfoEntry extends MergerInfoEntry {

		private static final long serialVersionUID = 1L;
		
		private String name = null;

        @Override
        public int compareTo(MergerInfoEntry object) {
            return compareEntry(object);
        }

        public NameInfoEntry(long id, String name) {
            super(id);
		    this.name = name;
		}

        /**
         * Names rank below any other kind of entry. Between two names, the other's name is
         * compared to this one ignoring case, which gives reverse alphabetical order.
         */
        public int compareEntry(MergerInfoEntry entry) {
            if (entry instanceof NameInfoEntry) {
                NameInfoEntry other = (NameInfoEntry) entry;
                return other.name.compareToIgnoreCase(name);
            }
            return -1;
        }

		@Override
		public String toString() {
            return getId() + " - Name: " + name;
		}

		public String getName() {
			return name;
		}

        @Override
        protected String getTypeLabel(Context context) {
            return context.getString(R.string.name);
        }

        @Override
        protected String getValue(Context context) {
            return getName();
        }
    }
}
