/*
 * Exercises the remote event logger against the log server from Servers. device sets the wifi
 * network id and sends a sticky battery broadcast with a plug type, which together decide whether
 * the client may send. Logged events lead DataLogger to start LogSendService, and runSendService
 * delivers such an intent and polls until the storage is empty. The tests check that sent events
 * arrive with their tags, that events are dropped unsent while the status is off, that array data
 * survives storage, and how a failing log-status is read. tearDown clears DataLogger's static
 * fields so every test starts with no logger and no known status.
 */
package com.alviza.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import com.alviza.android.Settings;
import com.alviza.android.host.Servers;
import com.alviza.android.utils.JSONUtils;
import com.alviza.android.utils.UserUtils;
import com.alviza.android.utils.network.NetworkUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class RemoteLoggerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Servers.start(app);
    }

    @After
    public void tearDown() throws Exception {
        // DataLogger keeps its logger and status for the process; the next test's app starts anew.
        for (String name : new String[]{"logger", "loggingEnabled"}) {
            Field field = DataLogger.class.getDeclaredField(name);
            field.setAccessible(true);
            // Both fields go to null, so the next test's DataLogger builds a new logger and asks
            // the server for its status again instead of reusing this test's answers.
            field.set(null, null);
        }
    }

    private void device(int networkId, int plugged) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A network id of -1 is what WifiInfo reports when no network is connected; device(-1,
        // ...) relies on this.
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifi).setConnectionInfo(info);
        // Sent as a sticky broadcast, so code that reads the battery state after this call still
        // receives this intent and its EXTRA_PLUGGED value.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** Delivers the intent to a new LogSendService, as Android would, and waits for the storage to empty. */
    private void runSendService(Intent intent) throws InterruptedException {
        // Flags 0 and start id 1, as for a first start of the service.
        Robolectric.buildService(RemoteLogger.LogSendService.class, intent).create().startCommand(0, 1);
        RemoteLogger.IRemoteLoggerStorage storage = RemoteLoggerSettings.getStorage();
        // Polls at most 1000 times at 10 ms, about 10 seconds, and only asks for one item because
        // emptiness is all that matters here.
        for (int i = 0; i < 1000 && !storage.loadItems(1).first.isEmpty(); i++) Thread.sleep(10);
        assertTrue(storage.loadItems(1).first.isEmpty());
    }

    @Test
    public void fiftyEventsOnWifiWhileChargingAreSentAndDeleted() throws Exception {
        device(1, BatteryManager.BATTERY_PLUGGED_AC);
        Servers.log.loggingOn = true;
        // With loggingOn set, the status request answers on, so logging is enabled before any
        // event is logged.
        assertTrue(DataLogger.updateLoggingStatus());

        for (int i = 0; i < 50; i++) DataLogger.log(new Event(Event.EventType.Ping));
        Intent started = null;
        // The service is started off the test thread, so the started-service queue is polled for
        // up to about 10 seconds.
        for (int i = 0; i < 1000 && (started = shadowOf(app).getNextStartedService()) == null; i++) Thread.sleep(10);
        assertNotNull(started);
        assertEquals(RemoteLogger.LogSendService.class.getName(), started.getComponent().getClassName());

        runSendService(started);
        assertEquals(50, Servers.log.eventTags.size());
        // All 50 events reached the server, and a Ping event is tagged cplus.event.ping.
        assertEquals("cplus.event.ping", Servers.log.eventTags.get(0));
    }

    @Test
    public void statusOffDropsStoredEventsUnsent() throws Exception {
        List<DataItem> events = new ArrayList<>();
        for (int i = 0; i < 60; i++) events.add(new Event(Event.EventType.Debug));
        // saveItems returns how many items it stored: all 60.
        assertEquals(60, RemoteLoggerSettings.getStorage().saveItems(events));

        runSendService(new Intent(app, RemoteLogger.LogSendService.class));
        // The server's loggingOn is left false here, so the service empties the storage (the check
        // inside runSendService) without sending any of the 60 events.
        assertTrue(Servers.log.eventTags.isEmpty());
    }

    @Test
    public void eventsWithArraysAndWithoutADeviceIdAreStored() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A tablet without telephony has no device id to report.
        assertNull(UserUtils.getHashedDeviceId());

        Event event = new Event(Event.EventType.Debug);
        event.getData().putIntArray("slots", new int[]{1, 2});
        assertEquals(1, RemoteLoggerSettings.getStorage().saveItems(Collections.<DataItem>singletonList(event)));
        // The int array is turned into a JSON array, so {1, 2} comes out as [1,2].
        assertEquals("[1,2]", JSONUtils.bundleToJson(event.getData()).optJSONArray("slots").toString());
    }

    @Test
    public void aLogStatusErrorAnswersWithItsBody() throws Exception {
        Servers.log.down = true;
        // With down set, the raw GET returns the server's error body, and checkLogStatus reads
        // that body as a status that is not on.
        assertEquals("down for maintenance", NetworkUtils.httpGet(Settings.getLogBaseUrl() + "log-status"));
        assertFalse(SyncRemoteClient.checkLogStatus());
    }

    @Test
    public void sendsOnlyOnConnectedWifiWhileChargingByAcOrUsb() {
        device(1, BatteryManager.BATTERY_PLUGGED_USB);
        // Connected wifi (id 1) plus USB power may send; wireless charging may not, and AC power
        // with no connected network (id -1) may not.
        assertTrue(RemoteLoggerSettings.getClient().canSend());
        device(1, BatteryManager.BATTERY_PLUGGED_WIRELESS);
        assertFalse(RemoteLoggerSettings.getClient().canSend());
        device(-1, BatteryManager.BATTERY_PLUGGED_AC);
        assertFalse(RemoteLoggerSettings.getClient().canSend());
    }
}
