/*
 * Clicks each kind of InfoEntry in a bare Robolectric activity and inspects the intent it starts,
 * along with the ContactAction calls for chat and SMS. Started intents are read back from the
 * shadow application one at a time, so each click is followed by exactly one read. Outgoing call
 * and SMS actions also record the current day of year in default shared preferences, which the
 * tests check after letting the main looper run.
 */
package com.alviza.android.model.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.alviza.android.dualsim.FreshDualSim;
import com.alviza.android.sms.DefaultSmsHandler;
import com.alviza.android.utils.ContactAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class InfoEntryActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void setUp() {
        // Reset before every test so that static FreshDualSim state from an earlier test does not
        // carry over.
        FreshDualSim.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Sets the public value field and returns the same instance with the type it was passed in
     * with, so an entry can be built and filled inline.
     */
    private static <T extends InfoEntry> T entry(T entry, String value) {
        entry.value = value;
        return entry;
    }

    /**
     * Pops the oldest started intent, or returns null when the click started nothing; an intent
     * not read here would be returned by the next call instead.
     */
    private Intent clickAndGetStarted(InfoEntry entry) {
        entry.onClick(activity, "test", null);
        return shadowOf(app).getNextStartedActivity();
    }

    private int storedDay(String key) {
        // Lets work posted to the main looper finish before reading. The default -2 can never
        // equal a day of year, which starts at 1, so a missing key fails the comparison.
        ShadowLooper.idleMainLooper();
        return PreferenceManager.getDefaultSharedPreferences(app).getInt(key, -2);
    }

    @Test
    public void eachEntryClickStartsItsAction() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        Intent call = clickAndGetStarted(new PhoneInfoEntry(5, "Mobile", "+15550100", false, false));
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The leading plus is percent-encoded as %2B in the tel URI.
        assertEquals("tel:%2B15550100", call.getDataString());
        assertEquals(today, storedDay("lastOutgoingCallDay"));

        Intent email = clickAndGetStarted(entry(new EmailInfoEntry(), "dana@example.com"));
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getScheme());
        assertEquals("dana@example.com", email.getData().getSchemeSpecificPart());

        Intent map = clickAndGetStarted(entry(new AddressInfoEntry(), "1 Main St"));
        // An address opens a chooser; the geo query, with its spaces turned into plus signs, is
        // the wrapped EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, map.getAction());
        assertEquals("geo:0,0?q=1+Main+St", ((Intent) map.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        assertEquals("http://example.com", clickAndGetStarted(entry(new WebsiteInfoEntry(), "example.com")).getDataString());

        Intent sip = clickAndGetStarted(entry(new SIPInfoEntry(), "dana@sip.example"));
        assertEquals(Intent.ACTION_CALL, sip.getAction());
        assertEquals("sip:dana%40sip.example", sip.getDataString());

        Intent whatsapp = clickAndGetStarted(entry(new WhatsappInfoEntry(), "+15550100"));
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals(ContactsContract.Data.CONTENT_URI + "/0", whatsapp.getDataString());
        assertEquals("vnd.android.cursor.item/vnd.com.whatsapp.profile", whatsapp.getType());

        // A chat entry click starts nothing in this setup, so the chat action is checked by
        // calling openChat directly with a protocol.
        assertNull(clickAndGetStarted(entry(new ChatInfoEntry(), "dana")));
        new ContactAction("dana", "test").openChat(activity, "jabber");
        assertEquals("imto://jabber/dana", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void smsGoesThroughTheDefaultSmsApp() {
        PackageInfo sms = new PackageInfo();
        sms.packageName = "com.example.sms";
        sms.applicationInfo = new ApplicationInfo();
        sms.applicationInfo.packageName = sms.packageName;
        sms.applicationInfo.nonLocalizedLabel = "Messages";
        shadowOf(app.getPackageManager()).installPackage(sms);
        // The handler returns a label and an icon together, so the fake package gets both.
        shadowOf(app.getPackageManager()).setApplicationIcon(sms.packageName, new ColorDrawable());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(sms.packageName);

        new ContactAction("+15550100", "test").sendMessage(activity);
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals("sms:%2B15550100", send.getDataString());
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), storedDay("lastOutgoingSmsDay"));
        // The label comes from the nonLocalizedLabel of the package installed above.
        assertEquals("Messages", DefaultSmsHandler.getDefaultSmsLabelAndIcon().first);
    }
}
