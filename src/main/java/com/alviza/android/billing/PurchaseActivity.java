/*
 * Runs one purchase inside an Activity. It reads the product from the launching intent, builds a
 * BillingHelper keyed by the joined product ID strings, connects, and starts the purchase once the
 * service is bound. Results return through onActivityResult into the helper, which calls the
 * subclass's onPurchaseSuccess or onPurchaseFailed, and then the activity finishes. A missing
 * intent or product ID fails and finishes before anything is bound.
 */
package com.alviza.android.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alviza.android.utils.GlobalUtils;
import com.alviza.android.utils.LogUtils;

/**
 * <code>PurchaseActivity</code> is a shim for interaction with a {@link BillingHelper}, that must
 * run in an Activity.
 * Functionality can be extended by overriding startPurchase
 */
public abstract class PurchaseActivity extends Activity {
    /**
     * Built from the fully qualified class name, so these action strings belong to this class
     * alone.
     */
    public static final String PURCHASE_DONE_ACTION = PurchaseActivity.class.getName() + ".purchase-done";
    public static final String SUBSCRIPTION_CHANGED_ACTION = PurchaseActivity.class.getName() + ".subscription-changed";
    private BillingHelper billingHelper;
    private String productId;
    protected String productType;
    protected boolean subscription;
    protected float amount;
    protected String currency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            LogUtils.verbose("Couldn't get intent for purchase activity");
            onPurchaseFailed("Internal error");
            finish();
            return;
        }
        productId = intent.getStringExtra("productId");
        productType = intent.getStringExtra("productType");
        subscription = intent.getBooleanExtra("subscription", false);
        amount = intent.getFloatExtra("amount", 0);
        currency = intent.getStringExtra("currency");
        // The joined product ID strings serve as the public key that BillingHelper checks purchase
        // signatures against.
        String key = TextUtils.join("", GlobalUtils.getProductIds());
        if (TextUtils.isEmpty(productId)) {
            LogUtils.verbose("Missing product ID for purchase activity");
            onPurchaseFailed("Internal error");
            finish();
            return;
        }
        billingHelper = new BillingHelper(key);
        billingHelper.connect(this, new Runnable() {
            @Override
            public void run() {
                startPurchase();
            }
        });
    }

    /**
     * Called from the connect callback, so the billing service is bound by the time it runs;
     * subclasses that override it take over starting the purchase.
     */
    protected void startPurchase() {
        billingHelper.purchase(productId, subscription, new BillingHelper.PurchaseCallback() {
            @Override
            public void onPurchaseSuccess(BillingHelper.Purchase purchase) {
                PurchaseActivity.this.onPurchaseSuccess(purchase);
                finish();
            }

            @Override
            public void onPurchaseFailed(String message) {
                LogUtils.error("Purchase can only be done from an Activity");
                PurchaseActivity.this.onPurchaseFailed(message);
                finish();
            }
        });
    }

    public abstract void onPurchaseSuccess(BillingHelper.Purchase purchase);

    public abstract void onPurchaseFailed(String error);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned early, and in that case nothing was bound.
        if (billingHelper != null) {
            billingHelper.disconnect();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the helper does not claim, and every result that arrives before the helper
        // exists, go to the default handling.
        if (billingHelper == null || !billingHelper.handlePurchaseResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
