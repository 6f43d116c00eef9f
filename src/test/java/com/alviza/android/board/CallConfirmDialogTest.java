/*
 * Robolectric tests for the call confirmation dialog, run over a fake contacts provider that holds
 * one contact. With two active subscriptions whose SIMs are ready, clicking a phone entry shows
 * the contact's name and one button per SIM, and the chosen SIM's call intent carries slot extras.
 * With a single SIM, special negative numbers get fixed labels and the voicemail number is
 * recognised and dialled as a voicemail URI. Ticking the checkbox turns off the callConfirm
 * preference.
 */
package com.alviza.android.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alviza.android.dualsim.FreshDualSim;
import com.alviza.android.host.ContactsProvider;
import com.alviza.android.model.info.PhoneInfoEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CallConfirmDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void setUp() {
        // FreshDualSim is reset both before and after each test, so dual-SIM state from one test
        // can't leak into another.
        FreshDualSim.reset();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE);
        // The shadow contacts provider is registered under the platform authority, so the dialog's
        // lookups reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContactsProvider.addContact(app.getContentResolver(), null, null, "Dana Levi",
                Collections.<String>emptyList(), Collections.singletonList("+12025550100"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void forgetDualSim() {
        FreshDualSim.reset();
    }

    /**
     * Idles the main looper so that a dialog posted by the code under test is shown, then returns
     * the most recent dialog and fails if it isn't showing.
     */
    private static AlertDialog shown() {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void withDualSimTheEntryAsksForTheSimAndCallsOnIt() {
        ShadowSubscriptionManager subscriptions = shadowOf(app.getSystemService(SubscriptionManager.class));
        // Two active subscriptions in slots 0 and 1, both SIMs in SIM_STATE_READY, make the entry
        // take the dual-SIM path.
        subscriptions.setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimState(1, TelephonyManager.SIM_STATE_READY);

        new PhoneInfoEntry(1, "Mobile", "+12025550100", false, false).onClick(activity, "test", null);
        AlertDialog dialog = shown();
        assertEquals("Dana Levi", text(dialog, android.R.id.text1));
        // SIM 1 is the negative button and SIM 2 the positive one, and the confirmation checkbox
        // is hidden in this mode.
        assertEquals("Sim-1", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Sim-2", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(android.R.id.checkbox).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number is URI-encoded, so the leading plus becomes %2B. simnum 1 is the index of the
        // second SIM, the one whose button was clicked, and the force-slot flag is set alongside
        // it.
        assertEquals("tel:%2B12025550100", call.getDataString());
        assertEquals(1, call.getIntExtra("simnum", -1));
        assertTrue(call.getBooleanExtra("com.android.phone.force.slot", false));
    }

    @Test
    public void singleSimConfirmLabelsSpecialNumbersAndDialsVoicemail() {
        CallConfirmDialog confirm = new CallConfirmDialog(activity, "test");
        // Pairs of special number and expected label, each shown and then dismissed in turn.
        for (String[] special : Arrays.asList(new String[]{"-1", "Unknown"}, new String[]{"-2", "Private number"},
                new String[]{"-3", "Payphone"})) {
            confirm.confirmCall(special[0]);
            AlertDialog dialog = shown();
            assertEquals(special[1], text(dialog, android.R.id.text1));
            dialog.dismiss();
        }

        // The voicemail number differs from the dialled text only in formatting, so the match has
        // to compare normalized numbers.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setVoiceMailNumber("+12025550199");
        confirm.confirmCall("+1 202-555-0199");
        AlertDialog dialog = shown();
        assertEquals("Voicemail", text(dialog, android.R.id.text1));
        assertEquals("Call", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ((CheckBox) dialog.findViewById(android.R.id.checkbox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // A voicemail call is started with the voicemail scheme instead of tel, and the ticked
        // checkbox has stored callConfirm as false.
        assertEquals("voicemail:x", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("callConfirm", true));
    }
}
