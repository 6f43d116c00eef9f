/*
 * Robolectric tests for PurchaseActivity, run against a fake Play billing service registered
 * before each test. The ProPurchase subclass records which callback fired. Each test builds it
 * with a productId extra, lets the main looper run the billing request, and then checks the
 * recorded outcome and that the activity finished. Purchases that reach the purchase screen are
 * completed by feeding a chosen result to onActivityResult under the request code the activity
 * used.
 */
package com.alviza.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alviza.android.host.PlayBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    /** The example caller: buys what its intent names and keeps what it is told. */
    public static class ProPurchase extends PurchaseActivity {
        String failure;
        boolean succeeded;
        BillingHelper.Purchase purchase;

        @Override
        public void onPurchaseSuccess(BillingHelper.Purchase purchase) {
            succeeded = true;
            this.purchase = purchase;
        }

        @Override
        public void onPurchaseFailed(String error) {
            failure = error;
        }
    }

    private PlayBillingService play;

    @Before
    public void setUp() {
        // Each test gets its own registered service, and buyThroughScreen queues its answer on it.
        play = PlayBillingService.register(RuntimeEnvironment.getApplication());
    }

    private static ProPurchase buy(String productId) {
        Intent intent = new Intent().putExtra("productId", productId);
        ProPurchase activity = Robolectric.buildActivity(ProPurchase.class, intent).create().get();
        // Idling the main looper lets the asynchronous billing exchange reach a callback before
        // the test inspects the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void purchaseIsAnsweredUnpaid() {
        ProPurchase activity = buy("premium_yearly");

        // Without a queued answer, the service's reply comes back as the response code and its
        // text joined by a colon.
        assertEquals("3:Billing Unavailable", activity.failure);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingProductIdFails() {
        ProPurchase activity = buy(null);

        // A null productId ends in the generic failure message, and the activity still finishes.
        assertEquals("Internal error", activity.failure);
        assertTrue(activity.isFinishing());
    }

    /** Play's purchase screen is not rebuilt: the test hands its result back. */
    private ProPurchase buyThroughScreen(int resultCode, Intent result) {
        Bundle answer = new Bundle();
        // Response code 0 together with a buy intent makes the activity launch the purchase screen
        // as an IntentSender request, whose request code is read back below.
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        play.answerBuyWith(answer);
        ProPurchase activity = buy("premium_yearly");
        ShadowActivity shadow = shadowOf((Activity) activity);
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, resultCode, result);
        return activity;
    }

    @Test
    public void signedPurchaseIsRefusedWithoutThePlayKey() {
        Intent result = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"premium_yearly\","
                        + "\"purchaseToken\":\"token\",\"purchaseState\":0}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        ProPurchase activity = buyThroughScreen(Activity.RESULT_OK, result);

        // A signature that can't be verified is reported as a verification error and never as a
        // success; here that happens because the test has no Play key configured.
        assertEquals("Verification error", activity.failure);
        assertTrue(!activity.succeeded && activity.isFinishing());
    }

    @Test
    public void cancelledPurchaseReachesSuccessWithoutAPurchase() {
        // A cancelled screen reports success with a null purchase rather than a failure, so
        // callers must check the purchase for null.
        ProPurchase activity = buyThroughScreen(Activity.RESULT_CANCELED, null);

        assertTrue(activity.succeeded);
        assertNull(activity.purchase);
        assertNull(activity.failure);
        assertTrue(activity.isFinishing());
    }
}
