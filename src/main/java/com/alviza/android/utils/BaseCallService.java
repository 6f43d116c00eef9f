/*
 * Reports the number of an outgoing call to a subclass. Each start registers a one-shot observer
 * on the call log. When the log changes, the observer reads the newest row, hands its number to
 * onOutgoingCall only if that row is an outgoing call, and then unregisters itself. Subclasses
 * supply only onOutgoingCall.
 */
package com.alviza.android.utils;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.alviza.android.permissions.BaseService;

public abstract class BaseCallService extends BaseService {

    public String lastNumber = "";
    /**
     * Created with a null handler, so change callbacks are not posted to a particular thread's
     * looper.
     */
    private ContentObserver observer = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            // Older platform callbacks without a URI are routed into the two-argument handler so
            // both paths share one body.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Locks on the observer itself, so two change notifications cannot query and
            // unregister at the same time.
            synchronized (this) {
                ContentResolver resolver = getContentResolver();
                Call call = queryOutgoingCall(resolver);
                if (call != null) {
                    LogUtils.verbose("Outgoing call to: " + call.number + " of type: " + (call.type == CallLog.Calls.OUTGOING_TYPE ? "outgoing" : "wrong type") + " timestamp: " + System.currentTimeMillis());//NON-NLS
                }
                if (call != null && call.type == CallLog.Calls.OUTGOING_TYPE) {
                    onOutgoingCall(call.number);
                }
                // Unregisters even when no outgoing call was found, so each start reacts to
                // exactly one log change; the next start registers again.
                resolver.unregisterContentObserver(this);
            }
        }
    };

    // Each start watches the call log for the call being placed now.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, observer);
        return super.onStartCommand(intent, flags, startId);
    }

    protected static Call queryOutgoingCall(ContentResolver resolver) {
        Call result = null;
        Cursor cursor = null;
        try {
            // Sorting by date descending makes the first row the most recent call; only number and
            // type are read.
            cursor = Query.query(resolver, CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE}, null, null, CallLog.Calls.DATE + " DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String number = cursor.getString(0);
                    int type = cursor.getInt(1);
                    Call call = new Call();
                    call.number = number;
                    call.type = type;
                    result = call;
                }
            }
        } catch (Exception e) {
            // Any query failure is logged and swallowed, and the method then returns null, just as
            // it does for an empty log.
            LogUtils.verbose("Something went wrong with loading the outgoing call");//NON-NLS
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    protected abstract void onOutgoingCall(String number);

    public static class Call {
        public String number;
        public int type;
    }
}
