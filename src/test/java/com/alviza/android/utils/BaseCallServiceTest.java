/*
 * Tests BaseCallService, which, once started, watches the call log provider and reports new
 * outgoing calls to onOutgoingCall. CallWatcher records the reported numbers. setUp registers
 * CallLogProvider under the call log authority so that logCall inserts reach it. Calls logged
 * before the service starts are never reported, and an incoming call logged after the start ends
 * the watch, so an outgoing call that follows it goes unreported.
 */
package com.alviza.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.provider.CallLog;

import com.alviza.android.host.CallLogProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseCallServiceTest {

    /** The example caller: keeps the numbers it is told about. */
    public static class CallWatcher extends BaseCallService {
        final List<String> numbers = new ArrayList<>();

        @Override
        protected void onOutgoingCall(String number) {
            numbers.add(number);
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Returns null because the service is only started, never bound.
            return null;
        }
    }

    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private void logCall(String number, int type, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        resolver.insert(CallLog.Calls.CONTENT_URI, values);
    }

    private static CallWatcher startWatcher() {
        // Creates the service and delivers one start command with flags 0 and start id 1; the
        // watch begins here.
        return Robolectric.buildService(CallWatcher.class).create().startCommand(0, 1).get();
    }

    @Test
    public void newOutgoingCallIsReported() {
        // This incoming call is logged before the start, so it neither gets reported nor ends the
        // watch.
        logCall("+15550100", CallLog.Calls.INCOMING_TYPE, 1000);
        CallWatcher watcher = startWatcher();
        logCall("+15550199", CallLog.Calls.OUTGOING_TYPE, 2000);

        assertEquals(1, watcher.numbers.size());
        assertEquals("+15550199", watcher.numbers.get(0));
    }

    @Test
    public void incomingCallIsNotReportedAndEndsTheWatch() {
        CallWatcher watcher = startWatcher();
        // An incoming call after the start ends the watch, so the outgoing call logged next is not
        // reported.
        logCall("+15550100", CallLog.Calls.INCOMING_TYPE, 1000);
        logCall("+15550199", CallLog.Calls.OUTGOING_TYPE, 2000);

        assertTrue(watcher.numbers.isEmpty());
    }
}
