/*
 * Tests SyncRemoteClient's calls to the log and sync servers. checkLogStatus follows the log
 * server's loggingOn flag and is false when the server answers with an error. sendLogs returns an
 * empty string on success and null on an HTTP error, which it also records as two lastBackupResult
 * entries in backup-prefs. Servers.start must run before SyncRemoteClient is first loaded, because
 * the class reads the server address only once.
 */
package com.alviza.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.alviza.android.host.Servers;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncRemoteClientTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Before SyncRemoteClient loads: it reads the backup server's address once.
        Servers.start(app);
    }

    @Test
    public void logStatusAndLogsReachTheLogServer() {
        // The log server starts with logging off, so the status is false until loggingOn is set.
        assertFalse(SyncRemoteClient.checkLogStatus());
        Servers.log.loggingOn = true;
        assertTrue(SyncRemoteClient.checkLogStatus());

        // An empty string means success; the server receives the tags in the order the events were
        // given, and the email event is tagged cplus.event.email.send.
        assertEquals("", SyncRemoteClient.sendLogs(Arrays.<DataItem>asList(
                new Event(Event.EventType.Ping), new Event.EmailEvent("pat@example.com"))));
        assertEquals(Arrays.asList("cplus.event.ping", "cplus.event.email.send"), Servers.log.eventTags);
    }

    @Test
    public void httpErrorIsStoredAsTheLastBackupResult() {
        Servers.log.loggingOn = true;
        Servers.log.down = true;
        // The error page is no status.
        assertFalse(SyncRemoteClient.checkLogStatus());

        // A failed send returns null; lastBackupResult1 holds a fixed message and
        // lastBackupResult2 holds the HTTP status code of the error.
        assertNull(SyncRemoteClient.sendLogs(Arrays.<DataItem>asList(new Event(Event.EventType.Ping))));
        SharedPreferences backup = app.getSharedPreferences("backup-prefs", Context.MODE_PRIVATE);
        assertEquals("Couldn't communicate with server", backup.getString("lastBackupResult1", null));
        assertTrue(backup.getString("lastBackupResult2", null).contains("503"));
    }

    @Test
    public void syncRequestsTheSyncEndpoint() throws Exception {
        // sync returns the server's JSON body, and its syncs count of 1 matches the server's own
        // counter after exactly one call.
        assertEquals(1, new org.json.JSONObject(SyncRemoteClient.sync()).getInt("syncs"));
        assertEquals(1, Servers.sync.syncs.get());
    }
}
