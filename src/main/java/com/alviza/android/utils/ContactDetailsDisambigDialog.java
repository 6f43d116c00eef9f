/*
 * Shows a themed dialog that lists a contact's entries (label plus formatted value) for one action
 * type, and runs that action for the row the user taps. Each row keeps its InfoEntry as its view
 * tag. onClick reads the tag, marks the row super-primary in the contacts provider when the
 * checkbox is ticked, and runs a new ContactAction built around the chosen value. It then notifies
 * the listener, dismisses the dialog and finishes the host activity when asked. Cancelling also
 * finishes the host under the same flag.
 */
package com.alviza.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alviza.android.lib.R;
import com.alviza.android.model.info.InfoEntry;
import com.alviza.android.utils.theme.ThemedAlertDialogBuilder;

import java.util.List;

/**
 * Dialog that handles disambiguation between several phone
 * numbers of the same contact for different actions (from sending a message
 * to starting a call, setting primary numbers or launching and action).
 */
public class ContactDetailsDisambigDialog implements DialogInterface.OnCancelListener,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Action codes passed in by callers; they choose the title here and the branch in onClick.
     */
    public static final int SMS_ACTION = 0;
    public static final int DIALER_CALL = 1;
    public static final int EMAIL = 2;
    public static final int CHAT = 3;
    private static final int LAUNCH_INTENT = -1;
    private final AlertDialog dialog;
    private final CheckBox setPrimaryCheckBox;
    private final ThemedAlertDialogBuilder dialogBuilder;
    /**
     * When true, both choosing a row and cancelling finish the host context if it is an Activity.
     */
    private final boolean finishOnClose;
    private final Context hostContext;

    /**
     * Mirrors the set-primary checkbox and is read at click time, so ticking it after the dialog
     * opens still applies.
     */
    protected boolean makePrimary = false;
    private int actionType = DIALER_CALL;
    private Intent launchIntent = null;
    private String source = null;
    private ContactAction.OnPhoneSelectedListener phoneListener;

    public ContactDetailsDisambigDialog(Context context, List<InfoEntry> entries, int actionType,
                                        String source, boolean finishOnClose) {
        this.finishOnClose = finishOnClose;
        this.hostContext = context;
        this.actionType = actionType;
        this.source = source;
        this.dialogBuilder = new ThemedAlertDialogBuilder(context, R.layout.phone_select_dialog);

        int titleRes;
        // Unknown codes, including LAUNCH_INTENT, fall back to the generic title.
        switch (actionType) {
            case SMS_ACTION:
                titleRes = R.string.sms_using;
                break;
            case DIALER_CALL:
                titleRes = R.string.call_using;
                break;
            case EMAIL:
                titleRes = R.string.email_using;
                break;
            case CHAT:
                titleRes = R.string.chat_using;
                break;
            default:
                titleRes = R.string.contact_using;
        }

        dialogBuilder.setTitle(titleRes);

        final ViewGroup content = dialogBuilder.getCustomView();
        setPrimaryCheckBox = (CheckBox) content.findViewById(R.id.setPrimary);
        setPrimaryCheckBox.setOnCheckedChangeListener(this);
        final LinearLayout list = (LinearLayout) content.findViewById(R.id.list);

        // Rows follow the order of entries, so a primary number placed first by loadPhoneEntries
        // appears at the top.
        for (InfoEntry entry : entries) {
            String number = entry.getValue();
            String formattedNumber = PhoneNumberUtils.getFormattedNumber(number);

            View rowView = dialogBuilder.getLayoutInflater().inflate(R.layout.phone_list_selection, list, false);
            final TextView labelView = (TextView) rowView.findViewById(android.R.id.text1);
            labelView.setText(entry.getLabel());
            TextView textView = (TextView) rowView.findViewById(android.R.id.text2);
            textView.setText(formattedNumber);
            rowView.setTag(entry);
            rowView.setOnClickListener(this);
            // Inserting at childCount - 1 places each row before the list's last existing child,
            // which stays below all the rows.
            list.addView(rowView, list.getChildCount() - 1);
        }

        dialogBuilder.setOnCancelListener(this);
        dialog = dialogBuilder.create();
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    private Context getContext() {
        return dialog.getContext();
    }

    @Override
    public void onClick(View v) {
        // The dialog's context runs the action, while hostContext is kept for finishing the
        // activity.
        final Context context = getContext();
        LogUtils.verbose(getClass(), " item clicked. MakePrimary: " + makePrimary);
        final InfoEntry entry = (InfoEntry) v.getTag();
        final long dataId = entry.getDataId();
        final String number = entry.getValue();
        String uriScheme = entry.getSubtitle();
        // Setting IS_SUPER_PRIMARY on the chosen data row lets later primary-only loads return
        // this number directly, so the dialog is skipped next time.
        if (makePrimary) {
            final ContentValues values = new ContentValues(1);
            values.put(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY, 1);
            context.getContentResolver().update(
                    ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId),
                    values, null, null);
        }

        // A ContactAction with a preset number never reopens this dialog, because pickNumber
        // returns that number at once.
        ContactAction action = new ContactAction(number, source);
        switch (actionType) {
            case SMS_ACTION:
                action.sendMessage(context);
                break;
            case DIALER_CALL:
                action.call(context);

                break;
            case LAUNCH_INTENT:
                if (launchIntent != null) {
                    launchIntent.putExtra("com.alviza.android.data", number);
                    context.startActivity(launchIntent);
                }
                break;
            case EMAIL:
                action.sendEmail(context);
                break;
            case CHAT:
                // For chat, the entry's subtitle is used as the imto service name.
                action.openChat(context, uriScheme);
                break;
            default:
                break;
        }

        // Notified after the action has been started and before the dialog is dismissed.
        if (phoneListener != null) {
            phoneListener.onPhoneSelected(number);
        }
        dialog.dismiss();
        if (finishOnClose) {
            Context c = hostContext;
            if (c instanceof Activity) {
                Activity ctx = (Activity) c;
                ctx.finish();
            }
        }

    }

    public ContactDetailsDisambigDialog setPhoneListener(ContactAction.OnPhoneSelectedListener listener) {
        return setPhoneListenerOptions(listener, false);
    }

    /**
     * Hiding the checkbox stops the user from ticking it, so makePrimary stays false unless it was
     * set beforehand.
     */
    public ContactDetailsDisambigDialog setPhoneListenerOptions(ContactAction.OnPhoneSelectedListener listener,
                                                                boolean hasExtendedListener) {
        phoneListener = listener;
        if (hasExtendedListener) {
            setPrimaryCheckBox.setVisibility(View.GONE);
        }
        return this;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        makePrimary = isChecked;
    }

    /**
     * Cancelling finishes the host under the same rule as a selection, but the listener is not
     * notified.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (finishOnClose) {
            Context c = hostContext;
            if (c instanceof Activity) {
                Activity ctx = (Activity) c;
                ctx.finish();
            }
        }
    }
}
