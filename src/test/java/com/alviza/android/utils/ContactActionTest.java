/*
 * Drives ContactAction and ContactDetailsDisambigDialog against one contact stored in the
 * in-process ContactsProvider. It checks the outcome through the intent the application saw
 * started and through the data rows left behind. setUp grants the contact permissions the provider
 * checks and registers the provider under the contacts authority. It then starts a bare activity
 * to host dialogs, adds a contact with three numbers and looks up its aggregated contact id. Every
 * test passes that id to loadPhoneEntries through phones.
 */
package com.alviza.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alviza.android.dualsim.FreshDualSim;
import com.alviza.android.host.ContactsProvider;
import com.alviza.android.lib.R;
import com.alviza.android.model.info.InfoEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactActionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private long contactId;

    @Before
    public void setUp() {
        FreshDualSim.reset();
        // Both permissions are needed: ContactsProvider throws SecurityException on a read without
        // READ_CONTACTS and on a write without WRITE_CONTACTS, and setUp both writes (addContact)
        // and reads (the query below).
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Must come before addContact, which reaches the provider only through the resolver under
        // this authority.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first and third numbers are the same number written two ways, so the entries hold
        // two numbers, not three. Every phone is stored as TYPE_MOBILE with no primary flag.
        long rawId = ContactsProvider.addContact(app.getContentResolver(), null, null, "Dana Levi",
                Collections.<String>emptyList(), Arrays.asList("+12025550100", "+12025550111", "+1 202-555-0100"));
        // addContact returns the raw contact id, but loadPhoneEntries takes the aggregated contact
        // id, so that id is read from the raw contact's row.
        Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.CONTACT_ID}, "_id = ?", new String[]{String.valueOf(rawId)}, null);
        c.moveToFirst();
        contactId = c.getLong(0);
        c.close();
    }

    private List<InfoEntry> phones(boolean primaryOnly) {
        return ContactAction.loadPhoneEntries(contactId, app.getContentResolver(), app.getResources(), primaryOnly);
    }

    @Test
    public void severalNumbersAskWhichAndSetPrimaryMarksTheChosenOne() {
        List<InfoEntry> entries = phones(false);
        // Three stored numbers give two entries: +12025550100 and +1 202-555-0100 count as one,
        // leaving +12025550111 second.
        assertEquals(2, entries.size());
        new ContactAction(entries, "test").call(activity);
        // With two choices and none primary, call starts nothing and shows the choice dialog
        // instead.
        assertNull(shadowOf(app).getNextStartedActivity());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Call with", shadowOf(dialog).getTitle().toString());
        LinearLayout list = (LinearLayout) dialog.findViewById(R.id.list);
        // Child 1 is the second entry, +12025550111; it reads Mobile because addContact stored
        // every phone as TYPE_MOBILE.
        View second = list.getChildAt(1);
        assertEquals("Mobile", ((TextView) second.findViewById(android.R.id.text1)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.setPrimary)).setChecked(true);
        second.performClick();

        // The '+' is percent-encoded as %2B in the tel uri, and the pick also dismisses the
        // dialog.
        assertEquals("tel:%2B12025550111", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(!dialog.isShowing());
        Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{Phone.NUMBER},
                Phone.IS_SUPER_PRIMARY + " = 1", null, null);
        // Exactly one row is super primary, and it holds the picked number.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("+12025550111", c.getString(0));
        c.close();
    }

    @Test
    public void aDialogThatFinishesItsScreenDoesSoOnAPick() {
        new ContactDetailsDisambigDialog(activity, phones(false), ContactDetailsDisambigDialog.DIALER_CALL, "test", true)
                .getDialog().show();
        LinearLayout list = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Any row will do here; only the hosting activity's finishing is checked, not the started
        // intent.
        list.getChildAt(0).performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePrimaryNumberComesFirstAndIsCalledWithoutAsking() {
        // Marks the spaced spelling of the duplicated number as super primary, through a plain
        // update on the data uri.
        app.getContentResolver().update(ContactsContract.Data.CONTENT_URI, superPrimary(),
                Phone.NUMBER + " = ?", new String[]{"+1 202-555-0100"});
        List<InfoEntry> all = phones(false);
        // The primary entry comes first. Of the two rows for one number, the entry keeps the
        // primary row's spelling, +1 202-555-0100, not +12025550100.
        assertEquals(Arrays.asList("+1 202-555-0100", "+12025550111"), Arrays.asList(all.get(0).getValue(), all.get(1).getValue()));
        // primaryOnly true drops every entry except the super-primary one.
        assertEquals(1, phones(true).size());

        new ContactAction(all, "test").call(activity);
        // With a primary number, call dials at once without a dialog; the space is encoded as %20.
        assertEquals("tel:%2B1%20202-555-0100", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void noNumbersStartNothing() {
        ContactAction action = new ContactAction(Collections.<InfoEntry>emptyList(), "test");
        // With an empty list, sendSms leaves nothing started.
        action.sendSms(activity);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static ContentValues superPrimary() {
        ContentValues values = new ContentValues();
        values.put(Phone.IS_SUPER_PRIMARY, 1);
        return values;
    }
}
