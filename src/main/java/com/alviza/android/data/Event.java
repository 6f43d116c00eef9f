/*
 * Builds analytics event items. Each event's tag is derived from its type and its bundle is
 * preloaded with user info, and the nested classes add call or email details on top.
 */
package com.alviza.android.data;

import com.alviza.android.utils.UserUtils;

import java.util.Locale;

public class Event extends DataItem {
    public static enum EventType {
        Call_Incoming,
        Call_Outgoing_Internal,
        Call_Missed,

        SMS_Incoming,
        SMS_Incoming_MMS,
        SMS_Outgoing,
        SMS_Outgoing_MMS,

        Email_Send,

        Contact_Open,

        Invite,

        Ping,

        Debug
    }

    public Event(EventType type) {
        super(DataType.Event);

        // Example: Call_Missed becomes "cplus.event.call.missed", appended to the "cplus.event"
        // tag from the parent.
        this.tag += "." + type.toString().toLowerCase(Locale.ENGLISH).replace("_", ".");
        // Every event carries the user info bundle under "_id".
        data.putBundle("_id", UserUtils.getUserInfo());
    }

    public static class CallEvent extends Event {
        public CallEvent(EventType type, long cid, String number, long duration, String source) {
            super(type);
            // A caller id is stored only when positive, and a source only when non-null; number
            // and duration are always stored.
            if (cid > 0)
                data.putLong("cid", cid);
            data.putString("number", number);
            data.putLong("duration", duration);
            if (source != null)
                data.putString("source", source);
        }
    }

    public static class EmailEvent extends Event {
        public EmailEvent(String to) {
            super(EventType.Email_Send);
            data.putString("to", to);
        }
    }
}
