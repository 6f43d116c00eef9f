/*
 * Base dialog for reminder popups shown inside a host activity. initArguments copies the launch
 * intent's extras into fragment arguments under short keys, and every later step reads them from
 * there. onCreate posts the reminder notification and tracks the page, and onCreateView fills in
 * the contact. The buttons either run the subclass action and end the host activity, or open a
 * snooze picker that schedules an alarm to reopen it. Subclasses supply the title, the button
 * text, the action and the pending intents the notification uses.
 */
package com.alviza.android.reminder;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alviza.android.board.GridContact;
import com.alviza.android.lib.R;
import com.alviza.android.utils.CrashlyticsPlus;
import com.alviza.android.utils.LogUtils;
import com.alviza.android.utils.analytics.Analytics;
import com.alviza.android.utils.network.NetworkUtils;
import com.alviza.android.utils.theme.BaseThemeUtils;

import java.io.InputStream;

public abstract class AbstractReminderDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Returns the contact's photo, or null when the contact has none or the stream does not
     * decode. The stream is closed even if decoding throws.
     */
    public static Bitmap loadContactPhoto(ContentResolver cr, long id) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
        if (input == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            NetworkUtils.closeQuietly(input);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashlyticsPlus.log("Creating reminder dialog");
        // Arguments must already be set through initArguments. The theme key holds the style
        // resource used for the dialog.
        setStyle(STYLE_NORMAL, getArguments().getInt("theme"));
        // The notification is posted whenever the fragment is created, including when it is
        // recreated.
        showNotification();
        Analytics.trackPageDelayed(getActivity(), "Popup", "Reminder")
                .addParam("Number Type", getArguments().getString("type"))
                .addParam("Snooze Time", getArguments().getString("time"))
                .setSource(getArguments().getString("source"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a themed wrapper makes the layout use the dialog theme rather than the
        // activity's theme.
        ContextThemeWrapper ctx = new ContextThemeWrapper(getActivity(), getArguments().getInt("theme"));
        LayoutInflater inf = LayoutInflater.from(ctx);
        View ret = inf.inflate(R.layout.reminder_dialog, container, false);

        String name = getArguments().getString("name");
        String number = getArguments().getString("number");
        TextView title = (TextView) ret.findViewById(R.id.name);
        // With a name, the name is the title and the number goes on a second line only if it
        // differs. Without a name, the number becomes the title.
        if (!TextUtils.isEmpty(name)) {
            title.setText(name);
            // check if number and name are identical
            if (!name.equals(number))
                ((TextView) ret.findViewById(R.id.number)).setText(number);
        } else
            title.setText(number);

        // load the picture of the contact, if possible
        long id = getArguments().getLong("id");
        // An id of 0, the default when the extra is missing, means there is no contact, so no
        // photo lookup is made.
        if (id > 0) {
            ImageView pic = (ImageView) ret.findViewById(R.id.pic);
            Bitmap photo = loadContactPhoto(getActivity().getContentResolver(), id);
            if (photo != null)
                pic.setImageBitmap(photo);
        }

        Button callButton = (Button) ret.findViewById(R.id.positiveButton);
        callButton.setText(getButtonTextRes());
        Button snoozeButton = (Button) ret.findViewById(R.id.snoozeButton);

        callButton.setOnClickListener(this);
        snoozeButton.setOnClickListener(this);

        return ret;
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        CrashlyticsPlus.log("Created reminder dialog");
        dlg.setTitle(getTitleRes());
        // Touches outside the dialog do not close it. The left icon is set only once the dialog is
        // shown, from the theme's icon attribute, with the bundled action bar drawable as the
        // fallback.
        dlg.setCanceledOnTouchOutside(false);
        dlg.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Dialog dlg = getDialog();
                if (dlg != null)
                    dlg.setFeatureDrawableResource(
                            Window.FEATURE_LEFT_ICON, BaseThemeUtils.resolveAttributeId(getActivity(), android.R.attr.icon, R.drawable.alviza_icon_actionbar));
            }
        });
        return dlg;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Either button clears the reminder notifications first, so a tap in the dialog also
        // removes them from the shade.
        cancelNotifications();
        if (id == R.id.positiveButton) {
            String number = getArguments().getString("number");
            // false marks the action as coming from the popup rather than from the notification.
            performAction(getActivity(), number, false);
            dismiss();
            // getActivity returns null once the fragment is detached, so each finish call is
            // guarded.
            if (getActivity() != null)
                getActivity().finish();
        } else if (id == R.id.snoozeButton) {
            LogUtils.silentLog("Call-reminder dialog - Snooze button pressed");
            showSnoozeDialog();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Closing the dialog by any route also ends the host activity, so no empty activity is
        // left behind.
        if (getActivity() != null)
            getActivity().finish();

        super.onDismiss(dialog);
    }

    /**
     * Schedules the intent to open as an activity time milliseconds from now, waking the device;
     * for example, 600000 fires ten minutes later. Using the current time as the request code
     * keeps each scheduled reminder a separate pending intent instead of replacing an earlier one.
     * FLAG_ONE_SHOT lets it be sent only once.
     */
    protected void scheduleReminder(Intent intent, final long time) {
        LogUtils.silentLog("scheduling call-reminder " + intent + " in " + time);
        PendingIntent pending = PendingIntent.getActivity(getActivity(),
                (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pending);
    }

    /**
     * Copies the launch extras into arguments under the short keys the rest of the class reads.
     * Missing extras become null or 0.
     */
    protected void initArguments(Bundle extras) {
        Bundle arguments = new Bundle();
        arguments.putInt("theme", BaseThemeUtils.resolveThemeOrDefault(R.style.Theme_Dialog_Base));
        arguments.putString("name", extras.getString("com.alviza.android.contact_name"));
        arguments.putString("number", extras.getString("com.alviza.android.phone_number"));
        arguments.putString("type", extras.getString("com.alviza.android.popup_call_type"));
        // The snooze time reported to analytics travels under the msg_no_popup extra, which the
        // snooze callbacks fill with the humanized delay.
        arguments.putString("time", extras.getString("com.alviza.android.msg_no_popup"));
        arguments.putLong("id", extras.getLong("com.alviza.android.contact_id"));
        arguments.putString("key", extras.getString("com.alviza.android.contact_lookup"));
        arguments.putInt("nId", extras.getInt("com.alviza.android.msg_id"));
        arguments.putString("source", extras.getString("com.alviza.android.source"));

        setArguments(arguments);
    }

    protected void showSnoozeDialog() {
        // The reminder reopens the same activity class that hosts this dialog, carrying the
        // contact's name, number and id. The delay text, call type and source are added only once
        // a delay is picked.
        final Intent intent = new Intent(getActivity(), getActivity().getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("com.alviza.android.contact_name", getArguments().getString("name"));
        intent.putExtra("com.alviza.android.phone_number", getArguments().getString("number"));
        intent.putExtra("com.alviza.android.contact_id", getArguments().getLong("id"));

        FragmentManager manager = getActivity().getSupportFragmentManager();
        SnoozerDialog dialog = SnoozerDialog.newInstance();
        dialog.setOnDelaySelectedListener(new SnoozerDialog.OnDelaySelectedListener() {
            @Override
            public void onDelaySelected(long time, String humanized) {
                intent.putExtra("com.alviza.android.msg_no_popup", humanized);
                intent.putExtra("com.alviza.android.popup_call_type", getArguments().getString("type"));
                intent.putExtra("com.alviza.android.source", "Reminder Dialog");
                scheduleReminder(intent, time);
            }
        });
        // Closing the picker, whether or not a delay was chosen, ends the host activity and this
        // dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (getActivity() != null) getActivity().finish();
                AbstractReminderDialog.this.dismiss();
            }
        });
        dialog.show(manager, "snooze-dialog");
    }

    private void showNotification() {
        // The contact id is cast to int. The same value is the untagged notification id that
        // cancelNotifications removes.
        int id = (int) getArguments().getLong("id");
        String lookupKey = getArguments().getString("key");
        String name = getArguments().getString("name");
        String number = getArguments().getString("number");
        String notificationTitle = getString(getTitleRes());
        String text = TextUtils.isEmpty(name) ? number : name;
        int nId = getArguments().getInt("nId");

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getActivity())
                        .setOngoing(false)
                        .setAutoCancel(true);

        // Sound and lights use the system defaults; vibration is not requested.
        int defaults = 0;
        defaults = defaults | Notification.DEFAULT_SOUND;
        defaults = defaults | Notification.DEFAULT_LIGHTS;
        builder.setDefaults(defaults);

        builder.setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(notificationTitle)
                .setContentText(text)
                .setTicker(notificationTitle);

        // Tapping the notification body uses the subclass call intent, while the remind-later
        // action below uses the content intent built from the contact.
        PendingIntent call = createCallIntent(name, number);
        builder.setContentIntent(call);

        if (id > 0) {
            Bitmap pic = loadContactPhoto(getActivity().getContentResolver(), id);
            if (pic != null) {
                builder.setLargeIcon(pic);
            }
        }

        GridContact contact = new GridContact(id, lookupKey, name);
        contact.secondDetail = new GridContact.GridContactSecondDetail(number);
        PendingIntent content = createContentIntent(contact, nId);

        builder.addAction(new NotificationCompat.Action(R.drawable.ic_snooze, getString(R.string.remind_later), content));
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();

        // A null wear action leaves the wearable extender without actions.
        NotificationCompat.Action wearAction = createWearAction(getActivity(), content);
        if (wearAction != null) {
            wearableExtender.addAction(wearAction);
        }

        Notification notification = builder.extend(wearableExtender).build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getActivity());
        // Posted under a fixed tag with nId, so a later notify with the same nId replaces this one
        // and cancelNotifications can remove it.
        notificationManager.notify("com.alviza.android.reminder_tag", nId, notification);
    }

    private void cancelNotifications() {
        int id = (int) getArguments().getLong("id");
        int nId = getArguments().getInt("nId");

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getActivity());
        // Both the untagged notification with the contact id and the tagged reminder with nId are
        // cancelled.
        notificationManager.cancel(id);
        notificationManager.cancel("com.alviza.android.reminder_tag", nId);
    }

    protected abstract int getTitleRes();

    protected abstract int getButtonTextRes();

    /**
     * fromNotification is true when the host activity runs the action straight from a notification
     * tap, and false when it comes from the dialog button.
     */
    protected abstract void performAction(Context context, String number, boolean fromNotification);

    protected abstract PendingIntent createCallIntent(String name, String number);

    public abstract PendingIntent createContentIntent(GridContact gridContact, int nId);

    protected abstract NotificationCompat.Action createWearAction(Context ctx, PendingIntent intent);
}
