/*
 * Supplies email addresses as keys for matching duplicates. Email data rows give the contact id in
 * column 0 and the address in column 1, and MimeTypeLoader groups them by exact address.
 * EmailInfoEntry holds one address for one contact and is labelled as an email when formatted.
 */
package com.alviza.android.merger.info;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.alviza.android.merger.R;

public class EmailLoader extends MimeTypeLoader {

    /**
     * The column order must match extractId (column 0) and extractKey (column 1).
     */
    private static final String[] PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            ContactsContract.CommonDataKinds.Email.ADDRESS
    };
    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }

    @Override
    protected String extractKey(Cursor cursor) {
        return cursor.getString(1);
    }

    @Override
    protected long extractId(Cursor cursor) {
        return cursor.getLong(0);
    }

    @Override
    protected Uri getContentUri() {
        return ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    }


    public static class EmailInfoEntry extends MergerInfoEntry {

		private static final long serialVersionUID = 1L;

		private String email = null;
        @Override
        public int compareTo(MergerInfoEntry object) {
            return compareEntry(object);
        }

        public EmailInfoEntry(long id, String email) {
            super(id);
		    this.email = email;
		}
	
		@Override
		public String toString() {
			return getId() + " - Email: " + email;
		}

        /**
         * Email entries rank above any other kind of entry. Between two emails, the other's
         * address is compared to this one ignoring case, so the order is reversed: with this "b"
         * and other "a" the result is negative, and "b" sorts first.
         */
        public int compareEntry(MergerInfoEntry entry) {
            if (entry instanceof EmailInfoEntry) {
                EmailInfoEntry other = (EmailInfoEntry) entry;
                return other.email.compareToIgnoreCase(email);
            }
            return 1;
        }

        @Override
        protected String getTypeLabel(Context context) {
            return context.getString(R.string.email);
        }

        @Override
        protected String getValue(Context context) {
            return email;
        }
    }
}
