/*
 * Implements the call reminder. It supplies the title and call button text, places the call
 * through ContactAction, and builds the notification intents that reopen CallReminderActivity.
 */
package com.alviza.android.reminder;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.alviza.android.board.GridContact;
import com.alviza.android.lib.R;
import com.alviza.android.utils.ContactAction;
import com.alviza.android.utils.LogUtils;

public class CallReminderDialog extends AbstractReminderDialog {

    public static CallReminderDialog newInstance(Bundle extras) {
        CallReminderDialog fragment = new CallReminderDialog();
        fragment.initArguments(extras);

        return fragment;
    }

    @Override
    protected int getTitleRes() {
        return R.string.call_reminder_title;
    }

    @Override
    protected int getButtonTextRes() {
        return R.string.call;
    }

    @Override
    protected void performAction(Context context, String number, boolean fromNotification) {
        LogUtils.silentLog("Call-reminder dialog - Call button pressed - " + number);
        // The source label becomes reminder (notification) or reminder (popup).
        String source = fromNotification ? "notification" : "popup";
        new ContactAction(number, "reminder (" + source + ")").call(context);
    }

    @Override
    protected PendingIntent createCallIntent(String name, String number) {
        Intent intent = new Intent(getActivity(), CallReminderActivity.class);
        long millis = System.currentTimeMillis();
        // A data URI holding the current time makes each intent distinct, so request code 0 does
        // not hand back an earlier pending intent with stale extras.
        intent.setData(Uri.parse("custom://" + millis));
        intent.putExtra("com.alviza.android.phone_number", number);
        // perform_action makes the wrapper activity place the call directly and finish, without
        // showing the dialog.
        intent.putExtra("perform_action", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_HISTORY);
        return PendingIntent.getActivity(getActivity(), 0, intent, 0);
    }

    @Override
    public PendingIntent createContentIntent(GridContact gridContact, int nId) {
        // The extras use the same keys initArguments reads, so the reopened activity builds a
        // dialog for the same contact. FLAG_UPDATE_CURRENT replaces the extras of an existing
        // pending intent with this nId.
        Intent intent = new Intent(getActivity(), CallReminderActivity.class);
        intent.putExtra("com.alviza.android.contact_id", gridContact.contactId);
        intent.putExtra("com.alviza.android.contact_lookup", gridContact.lookupKey);
        intent.putExtra("com.alviza.android.contact_name", gridContact.displayName);
        intent.putExtra("com.alviza.android.phone_number", gridContact.secondDetail.number);
        intent.putExtra("com.alviza.android.msg_id", nId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // One pending intent per nId, so each reminder's notification keeps its own contact.
        return PendingIntent.getActivity(getActivity(), nId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected NotificationCompat.Action createWearAction(Context ctx, PendingIntent intent) {
        // Returning null means the notification adds no action for wearables.
        return null;
    }
}
