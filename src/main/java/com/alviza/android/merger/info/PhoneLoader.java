/*
 * Supplies phone numbers as keys for matching, from Phone data rows with the contact id in column
 * 0 and the number in column 1. The number is used as stored, so the same number written with
 * different spacing gives separate keys. PhoneInfoEntry holds one number and orders by its
 * sortKey.
 */
package com.alviza.android.merger.info;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.alviza.android.merger.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class PhoneLoader extends MimeTypeLoader {

    private static final String[] PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };
    /**
     * One shared PhoneNumberUtil instance, created when the class loads.
     */
    private static PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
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
        return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    }

    public static class PhoneInfoEntry extends MergerInfoEntry {

		private static final long serialVersionUID = 1L;
		
		private String sortKey;
        private String number;

        @Override
        public int compareTo(MergerInfoEntry object) {
            return compareEntry(object);
        }

        @Override
		public String toString() {
			return getId() + " - Phone: " + number;
		}

        /**
         * Phone entries rank above any other kind. Between two phones, the other's sortKey is
         * compared to this one, so the order is reversed and case-sensitive.
         */
        public int compareEntry(MergerInfoEntry entry) {
            if (entry instanceof PhoneInfoEntry) {
                PhoneInfoEntry other = (PhoneInfoEntry) entry;
                return other.sortKey.compareTo(sortKey);
            }
            return 1;
        }

        @Override
        protected String getTypeLabel(Context context) {
            return context.getString(R.string.phone);
        }

        @Override
        protected String getValue(Context context) {
            return number;
        }

        /**
         * Sets the contact id to 0; sortKey and number start as null.
         */
        protected PhoneInfoEntry() {
            super(0L);
        }
    }
}
