/*
 * Shows a themed dialog asking the user to confirm a call, then dials through ContactAction.
 * confirmCall looks up the contact for a number and passes its id and name to showConfirmDialog.
 * That method fills the header from the name, a special caller code or a voicemail match, and
 * wires one click listener to the call buttons: Sim-1 and Sim-2 in dual-SIM mode, or a single Call
 * button otherwise. The voiceMail field carries the voicemail match from building the dialog to
 * placeCall.
 */
package com.alviza.android.board;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mms.data.Contact;
import com.alviza.android.Settings;
import com.alviza.android.dualsim.DualSim;
import com.alviza.android.lib.R;
import com.alviza.android.utils.BaseContactsImageLoader;
import com.alviza.android.utils.ContactAction;
import com.alviza.android.utils.PhoneNumberUtils;
import com.alviza.android.utils.theme.BaseThemeUtils;
import com.alviza.android.utils.theme.ThemedAlertDialogBuilder;

public class CallConfirmDialog {
    private final Context context;
    private final String source;

    /**
     * Set by showConfirmDialog when the number's network portion equals the SIM voicemail number;
     * placeCall then dials a voicemail URI instead of a tel URI.
     */
    private boolean voiceMail = false;

    public CallConfirmDialog(Context context, String source) {
        this.context = context;
        this.source = source;
    }

    public void confirmCall(final String number) {
        Contact contact = Contact.get(number, false, true);

        showConfirmDialog(number, contact.getPersonId(), contact.getName());
    }

    public void showConfirmDialog(final String number, long contactId, String name) {

        final ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(context, R.layout.call_confirm_dialog);

        ViewGroup view = builder.getCustomView();
        final CheckBox checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
        ImageView icon = (ImageView) view.findViewById(android.R.id.icon1);
        TextView text1 = (TextView) view.findViewById(android.R.id.text1);
        TextView text2 = (TextView) view.findViewById(android.R.id.text2);

        // Only a stored contact (positive id) gets a photo; otherwise the icon keeps its layout
        // default.
        if (contactId > 0) {
            GridContact gridContact = new GridContact(contactId, null, name);
            BaseContactsImageLoader.getInstance().setContactImage(gridContact, icon);
        }

        // "-1", "-2" and "-3" stand for unknown, private and payphone callers
        if (!TextUtils.isEmpty(name)) {
            text1.setText(name);
            text2.setText(PhoneNumberUtils.getFormattedNumber(number));
        } else if (number.equals("-1")) {
            text1.setText(builder.getContext().getString(R.string.unknown));
        } else if (number.equals("-2")) {
            text1.setText(builder.getContext().getString(R.string.private_num));
        } else if (number.equals("-3")) {
            text1.setText(builder.getContext().getString(R.string.payphone));
        } else {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            // getVoiceMailNumber can return null, in which case equals is false and the number is
            // shown as given. extractNetworkPortion drops separators, so "555-1234" matches a
            // voicemail number of "5551234".
            String vm = tm.getVoiceMailNumber();
            String nn = android.telephony.PhoneNumberUtils.extractNetworkPortion(number);
            if (nn.equals(vm)) {
                voiceMail = true;
                text1.setText(builder.getContext().getString(R.string.voicemail));
            } else {
                // Only text2 is set here, so text1 keeps whatever the layout gives it.
                text2.setText(number);
            }
        }

        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ticking the box turns off call confirmation in Settings before the call is
                // placed.
                if (checkBox.isChecked()) {
                    Settings.setCallConfirm(false);
                }

                // In dual-SIM mode Sim-1 (negative) maps to subscription 0 and Sim-2 (positive) to
                // 1. In single-SIM mode only the positive Call button uses this listener, so it
                // passes 1, and Cancel has no listener. -1 remains for any other button.
                int subscription = -1;

                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    subscription = 0;
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    subscription = 1;
                }

                placeCall(number, subscription);
            }
        };

        if (Settings.isDualSimEnabled() && DualSim.getInstance().isDualSimEnabled()) {
            // This replaces the Cancel button set above, so the negative slot becomes Sim-1; the
            // checkbox is hidden, so the user cannot tick it in this mode.
            builder.setNegativeButton("Sim-1", onClickListener);
            builder.setPositiveButton("Sim-2", onClickListener);

            checkBox.setVisibility(View.GONE);
        } else {
            builder.setPositiveButton(R.string.call, onClickListener);
        }

        dialog = builder.create();

        if (Settings.isDualSimEnabled() && DualSim.getInstance().isDualSimEnabled()) {
            // Icons are set in onShow because AlertDialog creates its buttons only when shown, and
            // getButton returns null before that.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // Show a SIM icon on each of the dialog buttons
                    Resources res = builder.getContext().getResources();
                    setButtonIcon(DialogInterface.BUTTON_NEGATIVE, res.getDrawable(BaseThemeUtils.resolveAttributeId(builder.getContext(), R.attr.callConfirmSim1, R.drawable.call_confirm_sim1)));
                    setButtonIcon(DialogInterface.BUTTON_POSITIVE, res.getDrawable(BaseThemeUtils.resolveAttributeId(builder.getContext(), R.attr.callConfirmSim2, R.drawable.call_confirm_sim2)));
                }

                private void setButtonIcon(int which, Drawable drawable) {
                    final Button button = dialog.getButton(which);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    button.setCompoundDrawables(drawable, null, null, null);
                    // Padding is 60 divided by the display density, truncated to an int: density
                    // 2.0 gives 30 px, density 1.5 gives 40 px.
                    button.setCompoundDrawablePadding((int) (10 * 6 / button.getResources().getDisplayMetrics().density));
                }
            });
        }

        dialog.show();
    }

    private void placeCall(String number, int subscription) {
        Uri data = voiceMail ? Uri.parse("voicemail:x") : Uri.fromParts("tel", number, null);
        // The URI uses the number passed to this method, while ContactAction gets the source
        // passed to the constructor.
        new ContactAction(data, source, subscription).call(context);
    }
}
