// Stand-in for the messaging app's contact cache (com.android.mms.data.Contact): each get looks
// the number up in the contacts provider at once.
package com.android.mms.data;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import com.alviza.android.ContactsPlusBaseApplication;

public class Contact {
    private final long personId;
    private final String name;

    private Contact(long personId, String name) {
        this.personId = personId;
        this.name = name;
    }

    /**
     * The contact whose phone number matches; an unknown number gives id 0 and no name. The
     * cache's flags (block until loaded, refresh) change nothing here.
     */
    public static Contact get(String number, boolean canBlock, boolean refresh) {
        Cursor c = ContactsPlusBaseApplication.getInstance().getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    if (PhoneNumberUtils.compare(number, c.getString(2))) {
                        return new Contact(c.getLong(0), c.getString(1));
                    }
                }
            } finally {
                c.close();
            }
        }
        return new Contact(0, null);
    }

    public long getPersonId() {
        return personId;
    }

    /**
     * An unknown number gives null here, while the messaging app's Contact returns the number
     * itself when the name is empty.
     */
    public String getName() {
        return name;
    }
}
