/*
 * Checks caller-id lookups against the test server that Servers starts. A signed-in device with
 * caller id on asks the server once per number and then answers from the cache, and a blank answer
 * is cached the same way. With no account, or with the caller_id preference off, no request is
 * sent at all. setUp clears the helper's static instance so each test opens its own database, and
 * lookup drives the asynchronous listener by idling the main looper.
 */
package com.alviza.android.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.alviza.android.host.Servers;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallerIdRemoteClientTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Servers.start(app);
        // The helper lives for the process: each test's app opens its own database.
        Field instance = CallerIdDBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the static field makes the next access build a helper for this test's
        // application, so identities cached by an earlier test cannot answer this one.
        instance.set(null, null);
    }

    private void signIn() {
        // The permission is granted before the account is added so the account is visible; this
        // account is what the tests treat as being signed in.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("pat@example.com", "com.google"));
    }

    /** Looks the number up and runs the main thread, as Android would, until the listener ran. */
    private static CallerIdDBHelper.Identity lookup(String number) throws InterruptedException {
        final AtomicBoolean done = new AtomicBoolean();
        // A one-element array lets the anonymous listener hand its result field back out to the
        // enclosing method.
        final CallerIdDBHelper.Identity[] found = new CallerIdDBHelper.Identity[1];
        CallerIdRemoteClient.lookupIdentity(number, new CallerIdRemoteClient.OnIdentifyDone() {
            @Override
            public void run() {
                found[0] = result;
                done.set(true);
            }
        });
        // Polls at most 1500 times with 10 ms sleeps, about 15 seconds, idling the main looper
        // each round so that anything the lookup posts to the main thread gets to run.
        for (int i = 0; i < 1500 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("listener ran", done.get());
        return found[0];
    }

    @Test
    public void identifiesThroughTheServerThenFromTheCache() throws Exception {
        signIn();
        Servers.callerId.addIdentity("+12125550123", "Pat Doe", false, 0);

        assertEquals("Pat Doe", lookup("+12125550123").name);
        assertEquals(1, Servers.callerId.requests.size());
        // The request carries the number under "phone" and a token under "token" whose prefix the
        // next line checks.
        assertEquals("+12125550123", Servers.callerId.requests.get(0).getString("phone"));
        assertTrue(Servers.callerId.requests.get(0).getString("token").startsWith("google-auth:"));

        assertEquals("Pat Doe", lookup("+12125550123").name);
        // Still one request: the second lookup for the same number was answered without the
        // server.
        assertEquals(1, Servers.callerId.requests.size());
    }

    @Test
    public void blankIdentityAnswersNullAndIsCached() throws Exception {
        signIn();
        // The server holds no identity for this number, so the answer is null; the repeat makes no
        // second request, so the null answer is cached as well.
        assertNull(lookup("+12125550100"));
        assertNull(lookup("+12125550100"));
        assertEquals(1, Servers.callerId.requests.size());
    }

    @Test
    public void noAccountOrCallerIdOffAsksNothing() throws Exception {
        Servers.callerId.addIdentity("+12125550123", "Pat Doe", false, 0);
        // Nobody is signed in yet, so the answer is null even though the server knows the number.
        assertNull(lookup("+12125550123"));

        signIn();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("caller_id", false).commit();
        assertNull(lookup("+12125550123"));
        // Zero requests covers both cases: neither the missing account nor the disabled preference
        // reached the server.
        assertEquals(0, Servers.callerId.requests.size());
    }
}
