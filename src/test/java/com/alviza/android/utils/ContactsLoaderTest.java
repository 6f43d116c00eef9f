/*
 * Checks how ContactsLoader.loadContact turns the current row of a contacts cursor into a
 * GridContact: its name, lookup key, star, usage count, account-based type and photo fields. It
 * also checks how the process-wide contact cache hands back earlier instances. setUp grants the
 * contact permissions and registers ContactsProvider with a fresh database, then empties the
 * cache. Each test adds its own contacts, reads them back through queryContacts with the account
 * type appended, and calls loadContact row by row.
 */
package com.alviza.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;

import com.alviza.android.board.GridContact;
import com.alviza.android.host.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContactsLoaderTest {
    private Application app;

    /** The loader's cache lives as long as the process, which here spans tests whose ids repeat. */
    public static void clearContactCache() throws Exception {
        // Reads the private static field by name through reflection; renaming contactCache in
        // ContactsLoader makes this throw NoSuchFieldException, failing every test in setUp.
        Field cache = ContactsLoader.class.getDeclaredField("contactCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // Each test's fresh provider numbers contacts from 1 again, so without this a contact
        // cached by an earlier test under id 1 would come back instead of a new one.
        clearContactCache();
    }

    private long addContact(String accountType, String name) {
        // The account name is always "me", and no emails or phones are added.
        return ContactsProvider.addContact(app.getContentResolver(), accountType, "me", name,
                Collections.<String>emptyList(), Collections.<String>emptyList());
    }

    /** The contacts as the board lists them: the base columns plus the account type. */
    private Cursor queryContacts() {
        // Copies BASE_PROJECTION one slot longer and puts link_type1 last; the provider's contacts
        // view fills that column with the account type of the contact's name raw contact.
        String[] projection = Arrays.copyOf(ContactsLoader.BASE_PROJECTION, ContactsLoader.BASE_PROJECTION.length + 1);
        projection[projection.length - 1] = "link_type1";
        return app.getContentResolver().query(Contacts.CONTENT_URI, projection, null, null, null);
    }

    @Test
    public void loadContactBuildsContactsFromCursorRows() throws Exception {
        // In the fresh database Anna becomes contact 1 and Bob contact 2, which is why the update
        // below selects _id 1.
        addContact("com.google", "Anna Smith");
        // This account type is what makes Bob's type SIM below, while com.google gives Anna
        // REGULAR.
        long simRaw = addContact("vnd.sec.contact.sim", "Bob Jones");
        // With a display photo as well as a thumbnail, Bob gets HIGH_RES and a photoId equal to
        // column 8 of the row. Anna, with no photo, gets -1000 and THUMBNAIL.
        ContactsProvider.addPhoto(app, simRaw, new byte[] { 1 }, new byte[] { 2 });
        ContentValues usage = new ContentValues();
        usage.put(Contacts.STARRED, 1);
        usage.put(Contacts.TIMES_CONTACTED, 7);
        app.getContentResolver().update(Contacts.CONTENT_URI, usage, "_id = ?", new String[] { "1" });

        // With no sort order the provider sorts by _id, so Anna's row comes first and Bob's
        // second.
        try (Cursor cursor = queryContacts()) {
            cursor.moveToFirst();
            GridContact anna = ContactsLoader.loadContact(cursor, cursor.getLong(0), false, true, false);
            assertEquals("Anna Smith", anna.getDisplayName());
            assertEquals(cursor.getString(1), anna.lookupKey);
            assertTrue(anna.favorite);
            assertEquals(7, anna.timesContacted);
            assertEquals(GridContact.ContactType.REGULAR, anna.type);
            assertEquals(-1000L, anna.photoId);
            assertEquals(BaseImageContact.PhotoType.THUMBNAIL, anna.photoType);

            cursor.moveToNext();
            GridContact bob = ContactsLoader.loadContact(cursor, cursor.getLong(0), false, true, false);
            assertEquals("Bob Jones", bob.getDisplayName());
            assertEquals(GridContact.ContactType.SIM, bob.type);
            assertEquals(cursor.getLong(8), bob.photoId);
            assertEquals(BaseImageContact.PhotoType.HIGH_RES, bob.photoType);
        }
    }

    @Test
    public void loadContactReusesCachedContactsAndSkipsNamelessRows() {
        addContact("com.google", "Anna Smith");
        // A null name adds no structured name row, so this contact's display name stays null and
        // loadContact gives null for its row below.
        addContact("com.google", null);

        try (Cursor cursor = queryContacts()) {
            cursor.moveToFirst();
            // Passing id 1 directly works because Anna is the first contact in the fresh database.
            GridContact extended = ContactsLoader.loadContact(cursor, 1, false, false, true);
            assertFalse(extended.favorite);
            // Built by an extended load, a contact is built again for a plain load, which any
            // load then reuses.
            GridContact plain = ContactsLoader.loadContact(cursor, 1, false, false, false);
            assertNotSame(extended, plain);
            assertSame(plain, ContactsLoader.loadContact(cursor, 1, false, false, true));
            assertSame(plain, ContactsLoader.loadContact(cursor, 1, false, false, false));

            cursor.moveToNext();
            assertNull(ContactsLoader.loadContact(cursor, cursor.getLong(0), false, false, false));
        }
    }
}
