/*
 * Static helpers that start calls, SMS, email and chat through platform intents and record each
 * action. Every call goes through startCall, which adds a SIM slot extra when dual SIM is on, logs
 * a call event, launches the CALL activity, broadcasts a statistics update and then tracks an
 * analytics event. That event's number type comes from a contact lookup or an asynchronous caller
 * ID query. For lists of contact entries, findNumber picks a single or primary entry to act on
 * directly; otherwise a disambiguation dialog lets the user choose, and an optional listener hears
 * the outcome. Messaging opens the in-app screen when it is enabled and resolves, and falls back
 * to the external SMS app.
 */
package com.alviza.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.alviza.android.Settings;
import com.alviza.android.board.GridContact;
import com.alviza.android.callerid.CallerIdRemoteClient;
import com.alviza.android.callerid.CallerIdRemoteClient$OnIdentifyDone;
import com.alviza.android.data.DataLogger;
import com.alviza.android.data.Event$CallEvent;
import com.alviza.android.data.Event$EmailEvent;
import com.alviza.android.data.Event$EventType;
import com.alviza.android.dualsim.DualSIMManager;
import com.alviza.android.events.EventManager;
import com.alviza.android.lib.R$string;
import com.alviza.android.model.info.InfoEntry;
import com.alviza.android.sms.DefaultSmsHandler;
import com.alviza.android.utils.analytics.Analytics;

import java.util.List;

public class ContactsActionsUtils {

  public static void callNumber(Context context, String number, String source) {
    // A null or empty number is only logged; no call is started.
    if (TextUtils.isEmpty(number)) {
      LogUtils.log(1, "Attempt to call an empty number");
    } else {
      // No SIM slot is given, so the default calling behaviour applies.
      callUri(context, Uri.fromParts("tel", number, null), source);
    }
  }

  public static void callNumberOnSim(Context context, final String number, String source,
                                     int simIdentifier) {
    if (TextUtils.isEmpty(number)) {
      LogUtils.log(1, "Attempt to call an empty number");
    } else {
      Uri uri = Uri.fromParts("tel", number, null);
      startCall(context, uri, source, simIdentifier);
    }
  }

  public static void callUri(Context context, Uri callUri, String source) {
    // Passing -1 means no slot extra is added, since startCall needs a slot of 0 or more.
    startCall(context, callUri, source, -1);
  }

  public static void startCall(final Context context, Uri callUri, String source,
                               int simIdentifier) {
    if (callUri == null) {
      LogUtils.log(1, "Attempt to call a null uri");
    } else {
      Intent intent = new Intent("android.intent.action.CALL", callUri);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      // For a URI built as tel:5551234 this yields 5551234; a URI with an empty number part yields
      // an empty string, which logOutgoingCall reports as a private number.
      String number = callUri.getSchemeSpecificPart();
      Event$CallEvent callEvent = new Event$CallEvent(Event$EventType.Call_Outgoing_Internal, -1L,
                                                      number, 0L, source);

      // The slot extra is added only when dual SIM is enabled and a real slot, 0 or more, was
      // given.
      if (Settings.isDualSimEnabled() && simIdentifier >= 0) {
        DualSIMManager dualSIMManager = DualSIMManager.getInstance();
        dualSIMManager.putSlotExtra(intent, simIdentifier);
      }

      // The event is logged before the activity is launched; the statistics broadcast and
      // analytics follow the launch.
      DataLogger.log(callEvent);
      ContextUtils.startActivity(context, intent);

      Intent setLastOutgoingCallDayIntent = new Intent(
          "com.alviza.android.statistics_action");
      // The extra names the statistics preference the receiver of this action should update.
      setLastOutgoingCallDayIntent.putExtra("statisticsPrefKey", "lastOutgoingCallDay");
      context.sendBroadcast(setLastOutgoingCallDayIntent);
      logOutgoingCall(context, number, source);
    }
  }

  public static void sendMessage(Context context, String number, String source) {
    // With in-app messaging off, the external SMS app is opened directly and analytics records the
    // default SMS app as the one used.
    if (!Settings.isMessagingEnabled(context)) {
      sendSms(context, number);
      Analytics.track(context, new String[]{"Dialer & Messaging", "Actions", "Open 3rd party app"})
               .setSource(source)
               .setProperty("App", (String) DefaultSmsHandler.getDefaultSmsApp().first);
    } else {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("alviza://message"));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("com.alviza.android.data", number);

      PackageManager pm = context.getPackageManager();
      // The view intent is resolved to a concrete target. If nothing resolves or the start fails,
      // the code falls back to the same external SMS path as when messaging is off.
      Intent intentByPkg = ContextUtils.resolveIntent(pm, intent);

      if (intentByPkg == null || !ContextUtils.tryStartActivity(context, intentByPkg, false)) {
        sendSms(context, number);
        Analytics.track(context, new String[]{"Dialer & Messaging", "Actions", "Open 3rd party app"})
                 .setSource(source)
                 .setProperty("App", (String) DefaultSmsHandler.getDefaultSmsApp().first);
      }
    }
  }

  public static void sendSms(Context context, String number) {
    LogUtils.debug("Initiating external SMS message sending");
    Uri uri;
    // With no number, a bare sms: URI opens the compose screen with no recipient.
    if (!TextUtils.isEmpty(number)) {
      uri = Uri.fromParts("sms", number, null);
    } else {
      uri = Uri.parse("sms:");
    }

    ContextUtils.startActivity(context, new Intent("android.intent.action.SENDTO", uri));
    Intent setLastOutgoingSmsDayIntent = new Intent("com.alviza.android.statistics_action");
    setLastOutgoingSmsDayIntent.putExtra("statisticsPrefKey", "lastOutgoingSmsDay");
    context.sendBroadcast(setLastOutgoingSmsDayIntent);
  }

  /**
   * Returns true only when one address was chosen and handed to sendEmail. An empty list, or a
   * list that needs the dialog, returns false.
   */
  public static boolean emailContact(Context context, List<InfoEntry> entries, String source) {
    boolean result = false;
    if ((entries == null) || (entries.isEmpty())) {
      LogUtils.log(0, "invalid call to emailContact");
    } else {
      String email = pickNumber(entries);
      if (email == null) {
        // Kind 2 is the value used on the email path; the call path passes 1.
        showDisambiguation(context, entries, 2, source, null);
      } else {
        sendEmail(context, email);
        result = true;
      }
    }
    return result;
  }

  public static void sendEmail(Context context, String email) {
    Intent emailIntent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", email,
                                                                                  null));
    try {
      context.startActivity(emailIntent);
      // The email event is logged only after the activity starts, so a failed launch records
      // nothing.
      DataLogger.log(new Event$EmailEvent(email));
    } catch (ActivityNotFoundException activityNotFound) {
      LogUtils.log(0, "Unable to send mail with Mailto: Exception " +
                               activityNotFound.getMessage());
      Toast.makeText(context, R$string.unknown_intent, 1).show();
    } catch (Exception e) {
      LogUtils.log(0, "Caught emailIntent exception " + e.getMessage());
      Toast.makeText(context, R$string.unknown_intent, 1).show();
    }
  }

  public static void startChat(Context context, String data, String provider) {
    try {
      Uri uri = new Uri.Builder().scheme("imto").authority(provider).appendPath(data).build();
      context.startActivity(new Intent("android.intent.action.SENDTO", uri));
    } catch (ActivityNotFoundException activityNotFound) {
      Toast.makeText(context, R$string.unknown_intent, 0).show();
    } catch (Exception e) {
      LogUtils.log(0, "Caught chatIntent exception " + e);
    }
  }

  public static boolean callContact(Context context, List<InfoEntry> entries, String source) {
    // No listener and slot -1, so no SIM slot extra is added.
    return callContactWithListener(context, entries, source, null, -1);
  }

  /**
   * Returns true only when a number was picked directly and the call started. When the dialog is
   * shown, the listener goes to it and the method returns false.
   */
  public static boolean callContactWithListener(final Context context, List<InfoEntry> entries,
                                                String source,
                                                final ContactsActionsUtils$OnPhoneSelectedListener listener,
                                                int simSlot) {
    boolean result = false;
    if ((entries == null) || (entries.isEmpty())) {
      LogUtils.log(0, "invalid call to callContact");
      // With no entries the listener is told at once that nothing was chosen.
      if (listener != null) listener.onNoSelection();
    } else {
      String number = pickCallNumber(entries);
      if (number == null) {
        showDisambiguation(context, entries, 1, source, listener);
      } else {
        // The listener hears the chosen number before the call is placed.
        if (listener != null) listener.onPhoneSelected(number);
        callNumberOnSim(context, number, source, simSlot);
        result = true;
      }
    }
    return result;
  }

  public static void showDisambiguation(Context context, List<InfoEntry> entries, int kind,
                                        String source,
                                        ContactsActionsUtils$OnPhoneSelectedListener listener) {
    ContactDetailsDisambigDialog dialog = new ContactDetailsDisambigDialog(context, entries, kind,
                                                                           source, false);
    // The dialog is built and shown at once; this method does not wait for the user's choice.
    dialog.setListener(listener).create().show();
  }

  public static String pickNumber(List<InfoEntry> list) {
    // Email and call picking use the same rule.
    return findNumber(list);
  }

  public static String pickCallNumber(List<InfoEntry> list) {
    return findNumber(list);
  }

  // A single entry is used as is; otherwise the first primary entry, or null if there is none
  private static String findNumber(List<InfoEntry> list) {
    String number = null;
    // A lone entry is taken even if it is not primary; an empty list skips the loop and returns
    // null.
    if (list.size() == 1) {
      number = list.get(0).getValue();
    } else {
      for (InfoEntry current : list) {
        // Once a number is set it is kept, so the first primary wins. For example, [A, B primary,
        // C primary] gives B, and [A, B] with neither primary gives null.
        number = (number == null) && (current.isPrimary()) ? current.getValue() : number;
      }
    }
    return number;
  }

  /**
   * Sorts the outgoing call into Private, Contact, or a caller ID result and tracks it. On the
   * caller ID path, both the tracking and the outgoing_call event happen only when the
   * asynchronous callback runs.
   */
  private static void logOutgoingCall(final Context context, final String number,
                                      final String source) {
    if (TextUtils.isEmpty(number)) {
      Analytics.track(context, "Dialer & Messaging", "Actions", "Outgoing call")
               .setProperty("Call Type", "Phone call")
               .setProperty("Number Type", "Private")
               .setSource(source);
      EventManager.sendEvent("outgoing_call");
    } else if (GridContact.findByNumber(context, number) != null) {
      // Number belongs to a known contact
      Analytics.track(context, "Dialer & Messaging", "Actions", "Outgoing call")
               .setProperty("Call Type", "Phone call")
               .setProperty("Number Type", "Contact")
               .setSource(source);
      EventManager.sendEvent("outgoing_call");
    } else {
      // Identify the number using Caller-ID to see if it's unknown, identified or spam
      CallerIdRemoteClient.identify(PhoneNumberUtils.normalizeNumber(number),
                             new CallerIdRemoteClient$OnIdentifyDone() {
                               @Override
                               public void run() {
                                 String numberType;
                                 // A null result becomes Unknown, a result flagged as spam becomes
                                 // Spam, and any other result becomes Identified.
                                 if (result == null)
                                   numberType = "Unknown";
                                 else if (result.spam)
                                   numberType = "Spam";
                                 else
                                   numberType = "Identified";

                                 Analytics.track(context, "Dialer & Messaging", "Actions",
                                             "Outgoing call").setProperty("Call Type", "Phone call").setProperty(
                                     "Number Type", numberType).setSource(source);
                                 EventManager.sendEvent("outgoing_call");
                               }
                             });
    }
  }
}
