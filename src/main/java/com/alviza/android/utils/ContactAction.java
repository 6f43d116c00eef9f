/*
 * Starts calls, SMS, e-mail and chat for one contact, working from a ready Uri, a known number, or
 * a list of phone entries from which it picks one. call, sendSms and sendEmail get their target
 * through buildUri or pickNumber. A preset number is used directly. Otherwise the entries are
 * reduced to a single primary value; they are loaded from the contacts provider when only a
 * contact is held. When no value stands out, ContactDetailsDisambigDialog is shown and the action
 * ends without a target, and the dialog then repeats the action on a new ContactAction built
 * around the chosen number. Once pickNumber settles on a value it stores it in the number field,
 * so later actions on the same instance skip the lookup.
 */
package com.alviza.android.utils;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.alviza.android.Settings;
import com.alviza.android.board.GridContact;
import com.alviza.android.callerid.CallerIdRemoteClient;
import com.alviza.android.data.DataLogger;
import com.alviza.android.data.Event;
import com.alviza.android.dualsim.DualSim;
import com.alviza.android.events.EventManager;
import com.alviza.android.lib.R;
import com.alviza.android.model.info.InfoEntry;
import com.alviza.android.model.info.PhoneInfoEntry;
import com.alviza.android.sms.DefaultSmsHandler;
import com.alviza.android.utils.analytics.Analytics;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.LinkedList;
import java.util.List;

public class ContactAction {

    /**
     * Passed into analytics and call events to record where the action was started.
     */
    private String source;
    private Uri uri;
    private List<InfoEntry> entries;
    private GridContact contact;
    private OnPhoneSelectedListener phoneSelectedListener;
    /**
     * SIM slot for calls, where -1 means no slot extras are added; only the Uri constructor sets
     * it.
     */
    private int simSlot = -1;
    /**
     * Preset target: when non-empty it wins over entries in pickNumber, and sendMessage's in-app
     * path and openChat read it directly.
     */
    private String number;

    /**
     * Uri-based actions bypass number picking, because buildUri returns this Uri unchanged
     * whatever scheme the action asks for.
     */
    public ContactAction(Uri uri, String source, int simSlot) {
        this.uri = uri;
        this.source = source;
        this.simSlot = simSlot;
    }

    /**
     * The list is searched for a primary number on first use, and an empty list reports
     * onNoPhones.
     */
    public ContactAction(List<InfoEntry> entries, String source) {
        this.entries = entries;
        this.source = source;
    }

    public ContactAction(String number, String source) {
        this.number = number;
        this.source = source;
    }

    public interface OnPhoneSelectedListener {
        void onPhoneSelected(String number);

        void onNoPhones();
    }

    /**
     * Returns null whenever no single value is settled. The preset number comes first. Otherwise
     * entries are used, loaded primary-only for the held contact if absent. An empty list notifies
     * onNoPhones; a single primary value is cached into the number field and returned; several
     * candidates open the dialog for actionType and return null, so the caller acts on nothing.
     */
    private String pickNumber(Context context, int actionType) {
        String number = null;
        if (!TextUtils.isEmpty(this.number)) {
            number = this.number;
        } else {
            if (entries == null) {
                if (contact != null) {
                    // Passing true keeps only the super-primary row when the contact has one, so
                    // pickPrimaryNumber then sees a one-element list.
                    entries = loadPhoneEntries(contact.contactId, context.getContentResolver(), context.getResources(), true);
                }
            }

            if (entries != null) {
                if (entries.size() == 0) {
                    if (phoneSelectedListener != null) {
                        phoneSelectedListener.onNoPhones();
                    }
                } else {
                    // Storing the pick in the field means a second action on this instance returns
                    // it at once without re-reading entries.
                    this.number = pickPrimaryNumber(entries);
                    if (this.number == null) {
                        // no single primary number, let the user choose
                        showDisambigDialog(context, actionType);
                    } else {
                        if (phoneSelectedListener != null) {
                            phoneSelectedListener.onPhoneSelected(this.number);
                        }
                        number = this.number;
                    }
                }
            }
        }

        return number;
    }

    /**
     * A preset Uri is returned as is; otherwise the picked value is wrapped with Uri.fromParts,
     * e.g. scheme tel and number 5550100 give tel:5550100. A null result means there is nothing to
     * act on yet, for instance because the dialog was shown.
     */
    private Uri buildUri(Context context, String scheme, int actionType) {
        Uri callUri = null;
        if (this.uri != null) {
            callUri = uri;
        } else {
            String number = pickNumber(context, actionType);
            if (!TextUtils.isEmpty(number)) {
                callUri = Uri.fromParts(scheme, number, null);
            }
        }
        return callUri;
    }

    /**
     * Places the call immediately with ACTION_CALL, which the platform allows only with the
     * CALL_PHONE permission, and does nothing when buildUri yields null.
     */
    public void call(Context context) {
        Uri callTarget = buildUri(context, "tel", ContactDetailsDisambigDialog.DIALER_CALL);
        if (callTarget != null) {
            Intent call = new Intent(Intent.ACTION_CALL, callTarget);
            // NEW_TASK is required because the context passed in may not be an Activity.
            call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Taken from the final Uri so the logged number matches what is dialled, including the
            // Uri-constructor case where the number field stays empty.
            final String number = callTarget.getSchemeSpecificPart();
            Event.CallEvent callEvent = new Event.CallEvent(Event.EventType.Call_Outgoing_Internal,
                    -1L, number, 0, source);
            // Slot extras are added only when dual-SIM support is on and a real slot (0 or above)
            // was given; the -1 default skips them.
            if (Settings.isDualSimEnabled() && simSlot >= 0) {
                DualSim.getInstance().putSlotExtras(call, simSlot);
            }

            DataLogger.log(callEvent);

            ContextUtils.startActivity(context, call);

            // Broadcast carrying the preference key for the last outgoing call day; sendSms sends
            // the same action with its own key.
            Intent statisticsBroadcast = new Intent("com.alviza.android.statistics_action");
            statisticsBroadcast.putExtra("statisticsPrefKey", "lastOutgoingCallDay");
            context.sendBroadcast(statisticsBroadcast);

            // Analytics run through AsyncTask.execute so that logOutgoingCall's contact lookup and
            // possible remote identity query stay off this call path.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    logOutgoingCall(context, number);
                }
            });
        }
    }

    /**
     * When this app is not the default SMS handler, hands off to an external SMS app and records
     * which app was opened. Otherwise it tries the in-app message screen, and falls back to the
     * same external path when no activity resolves the custom view intent or it cannot be started.
     */
    public void sendMessage(final Context context) {
        if (!Settings.isDefaultSmsApp(context)) {
            sendSms(context);
            Analytics.trackPageDelayed(context,
                    new String[]{"Dialer & Messaging", "Actions", "Open 3rd party app"})
                    .setSource(source)
                    .addParam("App", DefaultSmsHandler.getDefaultSmsLabelAndIcon().first);
        } else {
            Intent triggerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("alviza://message"));
            triggerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The number field is sent as it stands, because this path does no picking; it is null
            // unless the instance was built with a number or pickNumber already cached one.
            triggerIntent.putExtra("com.alviza.android.data", number);
            Intent resolvedIntent = ContextUtils.resolveActivity(context.getPackageManager(), triggerIntent);
            if (resolvedIntent == null ||
                    !ContextUtils.startActivityIfPossible(context, resolvedIntent, false)) {
                sendSms(context);
                Analytics.trackPageDelayed(context,
                        new String[]{"Dialer & Messaging", "Actions", "Open 3rd party app"})
                        .setSource(source)
                        .addParam("App", DefaultSmsHandler.getDefaultSmsLabelAndIcon().first);
            }
        }
    }

    /**
     * Opens the external SMS composer via ACTION_SENDTO with an sms: Uri. With several candidate
     * numbers it only shows the dialog, which repeats the action for the chosen one.
     */
    public void sendSms(Context context) {
        LogUtils.verbose("Initiating external SMS message sending");
        Uri smsTarget = buildUri(context, "sms", ContactDetailsDisambigDialog.SMS_ACTION);
        if (smsTarget != null) {
            Intent send = new Intent(Intent.ACTION_SENDTO, smsTarget);
            // CLEAR_TASK only takes effect together with NEW_TASK, so the composer starts in a
            // fresh task that is kept out of recents.
            send.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                    Intent.FLAG_ACTIVITY_NEW_TASK);

            ContextUtils.startActivity(context, send);
            Intent statisticsBroadcast = new Intent("com.alviza.android.statistics_action");
            statisticsBroadcast.putExtra("statisticsPrefKey", "lastOutgoingSmsDay");
            context.sendBroadcast(statisticsBroadcast);
        }
    }

    /**
     * Returns true once an address was picked, even when no mail app could start and only a toast
     * was shown. False means nothing was picked, including when the dialog opened instead.
     */
    public boolean sendEmail(Context context) {
        boolean sent = false;
        // pickNumber works on entry values generically, so here it yields an e-mail address and
        // any dialog is titled for e-mail.
        String email = pickNumber(context, ContactDetailsDisambigDialog.EMAIL);
        if (!TextUtils.isEmpty(email)) {
            sent = true;
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
            try {
                context.startActivity(emailIntent);
                // The event is logged only after startActivity returned without throwing.
                DataLogger.log(new Event.EmailEvent(email));
            } catch (ActivityNotFoundException e) {
                LogUtils.log(0, "Unable to send mail with Mailto: Exception "+e.getMessage());
                Toast.makeText(context, R.string.unknown_intent,
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                LogUtils.log(0, "Caught emailIntent exception "+e.getMessage());
                Toast.makeText(context, R.string.unknown_intent,
                        Toast.LENGTH_LONG).show();
            }
        }
        return sent;
    }

    public void openChat(Context context, String serviceName) {
        try {
            Uri uri = new Uri.Builder()
                    .scheme("imto").authority(serviceName)
                    .appendPath(number).build();
            context.startActivity(new Intent(Intent.ACTION_SENDTO, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unknown_intent,
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            LogUtils.log(0, "Caught chatIntent exception " + e);
        }
    }

    /**
     * finishOnClose is false, so neither a choice nor a cancel finishes the host activity; the
     * listener is passed on so that a choice reaches onPhoneSelected.
     */
    private void showDisambigDialog(Context context, int actionType) {
        new ContactDetailsDisambigDialog(context, entries, actionType,
                source, false)
                .setPhoneListener(phoneSelectedListener)
                .getDialog().show();
    }

    /**
     * Reads the contact's phone rows from its data directory and turns each into a PhoneInfoEntry
     * with a display label, dropping numbers that match an earlier one. With includePrimaryOnly,
     * the first super-primary row ends the scan and is returned alone. Otherwise a super-primary
     * row replaces the first matching earlier entry and goes to the front, e.g. rows A, B, A'
     * (super-primary, matching A) give A', B. A null cursor yields an empty list.
     */
    public static List<InfoEntry> loadPhoneEntries(long contactId, ContentResolver resolver,
                                                   Resources resources, boolean includePrimaryOnly) {
        final List<InfoEntry> phoneEntries = new LinkedList<>();
        final Cursor phones = Query.query(resolver,
                Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL},
                ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?",
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);
        if (phones != null) {
            try {
                if (phones.moveToFirst()) {
                    do {
                        final long dataId = phones.getLong(0);
                        final String number = phones.getString(1);
                        boolean superPrimary = phones.getInt(2) != 0;
                        int type = phones.getInt(3);
                        String customLabel = phones.getString(4);
                        // Without a custom label the type's standard resource string is used;
                        // otherwise getTypeLabel chooses between the custom text and the type
                        // label according to the type.
                        final String label = customLabel == null ?
                                resources.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type)) :
                                (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, type, customLabel);
                        InfoEntry entry = new PhoneInfoEntry(dataId, label, number, superPrimary, false);
                        if (superPrimary) {
                            if (includePrimaryOnly) {
                                phoneEntries.clear();
                                phoneEntries.add(entry);
                                // Returning inside try still runs the finally block, so the cursor
                                // is closed on this early exit.
                                return phoneEntries;
                            }

                            // the primary number replaces a matching entry and goes first
                            for (InfoEntry current : phoneEntries) {
                                if (PhoneNumberUtils.numbersMatch(current.getValue(), number)) {
                                    phoneEntries.remove(current);
                                    // Breaking right after remove keeps the for-each iterator from
                                    // being advanced over the modified list.
                                    break;
                                }
                            }
                            phoneEntries.add(0, entry);
                        } else {
                            boolean found = false;
                            for (InfoEntry current : phoneEntries) {
                                if (PhoneNumberUtils.numbersMatch(current.getValue(), number)) {
                                    found = true;
                                    break;
                                }
                            }
                            // A later non-primary duplicate of any kept number, primary or not, is
                            // dropped, so the first spelling of a number wins.
                            if (!found) {
                                phoneEntries.add(entry);
                            }
                        }
                    } while (phones.moveToNext());
                }
            } finally {
                phones.close();
            }
        }
        return phoneEntries;
    }

    /**
     * A lone entry is taken whether or not it is primary. With several entries, the first one
     * marked primary wins, e.g. [A, B*, C*] gives B. When none is primary the result is null,
     * which makes pickNumber show the dialog.
     */
    private static String pickPrimaryNumber(List<InfoEntry> phones) {
        String number = null;
        if (phones.size() == 1) {
            number = phones.get(0).getValue();
        } else {
            for (InfoEntry entry : phones) {
                number = number == null && entry.isPrimary() ? entry.getValue() : number;
            }
        }
        return number;
    }

    /**
     * Classifies the outgoing number for analytics. An empty number counts as Private and a number
     * matching a stored contact as Contact. Any other number is looked up by the remote caller-id
     * client in E.164 form, and its result is reported as Unknown, Spam or Identified. Each branch
     * schedules the outgoing_call event notification; in the remote case that happens only when
     * the callback runs.
     */
    private void logOutgoingCall(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            Analytics.createEventParams(context, "Dialer & Messaging", "Actions", "Outgoing call")
                    .addParam("Call Type", "Phone call")
                    .addParam("Number Type", "Private")
                    .setSource(source);
            EventManager.scheduleEventNotification("outgoing_call");
        } else {
            GridContact contact = GridContact.findByNumber(context, number);
            if (contact != null) {
                Analytics.createEventParams(context, "Dialer & Messaging", "Actions", "Outgoing call")
                        .addParam("Call Type", "Phone call")
                        .addParam("Number Type", "Contact")
                        .setSource(source);
                EventManager.scheduleEventNotification("outgoing_call");
            } else {
                CallerIdRemoteClient.lookupIdentity(PhoneNumberUtils.toE164(number),
                        new CallerIdRemoteClient.OnIdentifyDone() {
                            @Override
                            public void run() {
                                String numberType = result == null ? "Unknown" :
                                        result.spam ? "Spam" : "Identified";
                                Analytics.createEventParams(context, "Dialer & Messaging", "Actions", "Outgoing call")
                                        .addParam("Call Type", "Phone call")
                                        .addParam("Number Type", numberType)
                                        .setSource(source);
                                EventManager.scheduleEventNotification("outgoing_call");
                            }
                        });
            }
        }
    }
}
