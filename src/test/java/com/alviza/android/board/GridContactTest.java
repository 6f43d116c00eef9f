/*
 * Robolectric tests for GridContact lookup by phone number and for its search keys. Setup
 * registers a fake contacts provider, clears the contact cache and adds two contacts with
 * international numbers, recording the second one's aggregate contact id through its raw contact.
 * A lookup with the exact stored number succeeds. A national-format number only matches when the
 * usePhoneLookup preference is off, and an unknown, empty or unpermitted lookup gives null. Search
 * keys are upper-cased with accents removed, and Chinese characters become pinyin initials only in
 * dialer mode with the Chinese search language.
 */
package com.alviza.android.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;

import com.alviza.android.host.ContactsProvider;
import com.alviza.android.model.ISearchable.SearchMode;
import com.alviza.android.utils.ContactsLoaderTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GridContactTest {
    private Application app;
    private long annaId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // PhoneNumberUtils takes its region from the SIM once.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // The cache is cleared so that the contacts added below are not hidden behind results
        // cached by an earlier test.
        ContactsLoaderTest.clearContactCache();
        ContactsProvider.addContact(app.getContentResolver(), "com.google", "me@example.com", "Bob Jones",
                Collections.<String>emptyList(), Collections.singletonList("+44 20 7031 3000"));
        long raw = ContactsProvider.addContact(app.getContentResolver(), "com.google", "me@example.com", "Anna Smith",
                Collections.<String>emptyList(), Collections.singletonList("+1 650-253-0000"));
        annaId = contactIdOf(raw);
    }

    /**
     * addContact returns a raw contact id, but the tests compare aggregate contact ids, so the id
     * is read from that raw contact's row.
     */
    private long contactIdOf(long rawId) {
        try (Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId),
                new String[] { RawContacts.CONTACT_ID }, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void findByNumberFindsTheContactOfANumber() {
        GridContact contact = GridContact.findByNumber(app, "+1 650-253-0000");

        assertEquals(annaId, contact.contactId);
        assertEquals("Anna Smith", contact.getDisplayName());
        // secondDetail holds the matched phone number in its stored format, not in the format of
        // the query.
        assertEquals("+1 650-253-0000", contact.secondDetail.number);
    }

    @Test
    public void findByNumberRetriesWithTheNormalizedNumberOnlyWhenPhoneLookupIsOff() {
        // Written without the country code, the number matches no stored phone as given.
        assertNull(GridContact.findByNumber(app, "(650) 253-0000"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("usePhoneLookup", false).commit();
        GridContact contact = GridContact.findByNumber(app, "(650) 253-0000");
        assertEquals(annaId, contact.contactId);
        assertEquals("+1 650-253-0000", contact.secondDetail.number);

        // Normalising doesn't loosen the match: a single differing digit still finds nothing.
        assertNull(GridContact.findByNumber(app, "(650) 253-0001"));
        assertNull(GridContact.findByNumber(app, ""));
        // Without read access to contacts, even an exact number gives null rather than an
        // exception.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        assertNull(GridContact.findByNumber(app, "+1 650-253-0000"));
    }

    @Test
    public void searchKeysFoldAccentsAndGivePinyinForChineseSearch() {
        GridContact latin = new GridContact(1, "a", "José Ñúñez");
        GridContact chinese = new GridContact(2, "b", "Anna 张三");
        assertEquals("JOSE NUNEZ", latin.getSearchKey(SearchMode.DIALER));
        assertEquals("ANNA 张三", chinese.getSearchKey(SearchMode.DIALER));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("searchLang", "Chinese").commit();
        chinese = new GridContact(2, "b", "Anna 张三");
        // The contact is built again after the language changes. 张三 becomes the initials ZS in
        // dialer mode, while keyboard mode keeps the characters.
        assertEquals("ANNA ZS", chinese.getSearchKey(SearchMode.DIALER));
        assertEquals("ANNA 张三", chinese.getSearchKey(SearchMode.KEYBOARD));
    }
}
