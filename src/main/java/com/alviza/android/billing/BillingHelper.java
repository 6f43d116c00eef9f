/*
 * Runs an in-app purchase through the Google Play billing service, bound over AIDL. The caller
 * first calls connect with an Activity context, and once the service binds, the connect callback
 * may call purchase. purchase requests a buy intent, records a single pending purchase and
 * launches the Play purchase screen for a result. The Activity must pass its onActivityResult
 * arguments to handlePurchaseResult, which checks the returned data against the pending purchase
 * and the public key, reports through the purchase's callback and clears the pending purchase.
 * combineKeyParts is a separate static helper that turns Base64 key parts into a new set of parts.
 */
package com.alviza.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.alviza.android.Settings;
import com.alviza.android.utils.LogUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>BillingHelper</code> handles integration with Google Play Billing Service (inapp purchase)
 */
public class BillingHelper {
    /**
     * Indexed by the billing response code, so code 7 reads "7:Item Already Owned"; codes outside
     * 0 to 8 use getResponseMessage's fallback.
     */
    private static final String[] RESPONSE_MESSAGES = {
            "0:OK",
            "1:User Canceled",
            "2:Unknown",
            "3:Billing Unavailable",
            "4:Item unavailable",
            "5:Developer Error",
            "6:Error",
            "7:Item Already Owned",
            "8:Item not owned"
    };
    /**
     * Marks the results that belong to this helper; handlePurchaseResult passes over any other
     * request code.
     */
    private static final int BILLING_REQUEST_CODE = 2455464;

    private Context context;
    private IInAppBillingService billingService;
    private String publicKey;
    private Purchase pendingPurchase;

    /**
     * Always true, so every purchase result goes through signature verification.
     */
    private static final Boolean verifySignatures = true;

    public BillingHelper(String publicKey) {
        this.publicKey = publicKey;
    }

    public enum PurchaseStatus {
        Purchased, Canceled, Refunded
    }

    /**
     * The first constructor builds the pending form, which keeps the requested product, the
     * payload and the callback; the second holds what Play returned.
     */
    public class Purchase {
        private String productId;
        private String developerPayload;
        private String purchaseToken;
        private PurchaseStatus status;
        private long purchaseTime;
        private PurchaseCallback callback;

        public Purchase(String productId, String developerPayload, PurchaseCallback callback) {
            this.productId = productId;
            this.developerPayload = developerPayload;
            this.callback = callback;
        }

        /**
         * purchaseState is used as an index into PurchaseStatus, so 0 gives Purchased, 1 Canceled
         * and 2 Refunded; any other value leaves status null.
         */
        public Purchase(String productId, String purchaseToken, int purchaseState, long purchaseTime) {
            this.productId = productId;
            this.purchaseToken = purchaseToken;
            this.purchaseTime = purchaseTime;
            try {
                status = PurchaseStatus.values()[purchaseState];
            } catch (ArrayIndexOutOfBoundsException ignored) {
            }
        }

        public String getProductId() {
            return productId;
        }

        public String getDeveloperPayload() {
            return developerPayload;
        }

        public PurchaseCallback getCallback() {
            return callback;
        }

        @Override
        public String toString() {
            return "<Product id=" + productId + " status=" + status + ">";
        }
    }

    /**
     * Setting the package makes the intent explicit, which bindService needs for service intents
     * on Android 5.0 and later. The callback runs only after onServiceConnected, and
     * billingService is null until then, so purchase must wait for it.
     */
    public void connect(Context context, Runnable callback) {
        this.context = context;
        mConnectedCallback = callback;
        mServiceConnection = new BillingServiceConnection();
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        this.context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private class BillingServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName componentname) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            /*
            componentName (ComponentName) : This is a ComponentName that's holding the connection information of the service that's being connected.
            iBinder (IBinder) : This is an IBinder that's holding the connection to this billing service.
            */
            billingService = IInAppBillingService.Stub.asInterface(iBinder);
            // The stub is stored before the callback runs, so the callback can start a purchase at
            // once.
            mConnectedCallback.run();
        }
    }

    private BillingServiceConnection mServiceConnection;
    private Runnable mConnectedCallback;

    /**
     * Unbinds only while a service reference is held; once onServiceDisconnected has cleared it,
     * nothing is unbound here.
     */
    public void disconnect() {
        if (billingService != null) {
            context.unbindService(mServiceConnection);
        }
    }

    /**
     * Fails at once through the callback, without calling the service, when the context is not an
     * Activity or a purchase is still pending. The backup user ID goes out as the developer
     * payload and is kept for handlePurchaseResult to compare. Returns true only when the Play
     * screen was launched; the outcome arrives later.
     */
    public boolean purchase(String productId, boolean subscription, PurchaseCallback callback) {
        if (!(context instanceof Activity)) {
            callback.onPurchaseFailed("Purchase can only be done from an Activity");
            return false;
        }
        if (pendingPurchase != null) {
            callback.onPurchaseFailed("Can't purchase - a purchase is already in progress");
            return false;
        }
        Activity activity = (Activity) context;
        String developerPayload = Settings.getBackupUserId();
        try {
            // Billing API version 3, with "subs" for subscriptions and "inapp" for one-time
            // products.
            Bundle bundle = billingService.getBuyIntent(3, context.getPackageName(),
                    productId, subscription ? "subs" : "inapp", developerPayload);
            int response = getResponseCode(bundle);
            if (response != 0) {
                LogUtils.verbose("Unable to buy item " + productId + " , error response: "
                        + getResponseMessage(response));
                callback.onPurchaseFailed(getResponseMessage(response));
                return false;
            }
            PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
            // Recorded before launching so the result can be matched, and cleared below if
            // launching throws.
            pendingPurchase = new Purchase(productId, developerPayload, callback);

            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    BILLING_REQUEST_CODE, new Intent(), 0, 0, 0);
            return true;
        } catch (RemoteException e) {
            LogUtils.verbose("Error attempting to purchase item " + productId, e);
        } catch (IntentSender.SendIntentException e) {
            LogUtils.verbose("Error attempting to purchase item " + productId, e);
        }
        // Reached only after a caught exception; clearing the pending purchase lets a new purchase
        // start.
        pendingPurchase = null;
        callback.onPurchaseFailed("Error attempting to purchase item " + productId);
        return false;
    }

    /**
     * Returns false only for another request code, so the Activity can pass that result on; every
     * billing result returns true, even with no pending purchase.
     */
    public boolean handlePurchaseResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != BILLING_REQUEST_CODE) {
            return false;
        }
        if (pendingPurchase == null) {
            LogUtils.verbose("Got purchase result without a pending purchase");
            return true;
        }
        PurchaseCallback callback = pendingPurchase.getCallback();
        try {
            // A cancel is reported through onPurchaseSuccess with a null purchase, so callers must
            // read null as a cancellation.
            if (resultCode == Activity.RESULT_CANCELED) {
                LogUtils.verbose("Purchasing cancelled");
                callback.onPurchaseSuccess(null);
                return true;
            }
            // A missing code counts as OK, so a result code other than RESULT_OK still fails here
            // even when the code is 0.
            int response = getResponseCode(data.getExtras());
            if (resultCode != Activity.RESULT_OK || response != 0) {
                String errorMessage = getResponseMessage(response);
                LogUtils.error("Error purchasing product: " + errorMessage);
                callback.onPurchaseFailed(errorMessage);
                return true;
            }
            // The JSON is parsed before verification so that its product ID can appear in the log
            // messages below.
            String purchaseData = data.getStringExtra("INAPP_DATA_SIGNATURE");
            String responseString = data.getStringExtra("INAPP_PURCHASE_DATA");
            JSONObject response_json = new JSONObject(responseString);
            String productId = response_json.getString("productId");
            String devPayload = response_json.optString("developerPayload");
            // verify signature
            if (verifySignatures && !Security.verifyPurchase(publicKey, responseString, purchaseData)) {
                LogUtils.error("Purchase signature verification FAILED for product ID " + productId);
                callback.onPurchaseFailed("Verification error");
                return true;
            }
            // verify developer payload
            if (!TextUtils.isEmpty(pendingPurchase.getDeveloperPayload()) &&
                !TextUtils.isEmpty(devPayload) &&
                !devPayload.equals(pendingPurchase.getDeveloperPayload())) {
                // This branch runs only when both payloads are non-empty and differ; a missing
                // payload on either side passes.
                LogUtils.error("Purchase payload doesn't match response payload");
                LogUtils.silentLog("got=" + devPayload + ", expected="
                    + pendingPurchase.getDeveloperPayload());
                callback.onPurchaseFailed("Payload mismatch");
                return true;
            }
            // Checked last, after signature and payload, and reported to the caller as an internal
            // error.
            if (!pendingPurchase.getProductId().equals(productId)) {
                LogUtils.error("Purchase response product ID " + productId +
                               " doesn't match pending purchase product ID " + pendingPurchase.getProductId());
                callback.onPurchaseFailed("Internal error");
                return true;
            }
            // purchaseToken and purchaseState are required and throw into the JSON handler if
            // absent, while purchaseTime defaults to 0.
            callback.onPurchaseSuccess(new Purchase(productId,
                                       response_json.getString("purchaseToken"),
                                       response_json.getInt("purchaseState"),
                                       response_json.optLong("purchaseTime")));
        } catch (JSONException je) {
            LogUtils.verbose("Error parsing purchase result", je);
            callback.onPurchaseFailed("Internal error");
        } finally {
            // Clearing in finally frees the helper for the next purchase after every billing
            // result, whether success or failure.
            pendingPurchase = null;
        }
        return true;
    }

    /**
     * A missing code is read as 0, meaning OK. Long values are narrowed to int, and any other type
     * becomes 6, the generic error.
     */
    private int getResponseCode(Bundle bundle) {
        int response;
        Object extra = bundle.get("RESPONSE_CODE");
        if (extra == null) {
            LogUtils.silentLog("Billing bundle with null response code, assuming OK (known issue)");
            response = 0;
        } else if (extra instanceof Integer) {
            response = ((Integer) extra);
        } else if (extra instanceof Long) {
            response = ((Long)extra).intValue();
        } else {
            LogUtils.verbose("Unexpected type for bundle response code: " + extra.getClass());
            response = 6; // BILLING_RESPONSE_RESULT_ERROR
        }
        return response;
    }

    /**
     * Out-of-range codes, negative ones included, give "Unknown error", so 12 gives that text
     * while 3 gives "3:Billing Unavailable".
     */
    private static String getResponseMessage(int response) {
        String msg;
        try {
            msg = RESPONSE_MESSAGES[response];
        } catch (ArrayIndexOutOfBoundsException ignore) {
            msg = "Unknown error";
        }
        return msg;
    }

    public interface PurchaseCallback {
        void onPurchaseSuccess(Purchase purchase);
        void onPurchaseFailed(String message);
    }

    /**
     * Decodes the first part as one key and the remaining parts, joined in order, as a second key.
     * It then XORs the two byte by byte, Base64-encodes the result and cuts it into pieces of
     * random length.
     */
    public static String[] combineKeyParts(String[] parts) {
        byte[] key1 = null, key2 = null;
        try {
            key1 = Base64.decode(parts[0]);
            key2 = Base64.decode(TextUtils.join("", Arrays.copyOfRange(parts, 1, parts.length)));
        } catch (Base64DecoderException ignore) {
            LogUtils.verbose("Base64DecoderException while ");
        }
        // The shorter key repeats: with lengths 3 and 5, max is 5, so byte 3 uses key1[0] with
        // key2[3] and byte 4 uses key1[1] with key2[4].
        int len1 = key1.length, len2 = key2.length;
        int max = Math.max(len1, len2);

        ByteBuffer combined = ByteBuffer.allocate(max);

        int i = 0;
        do {
            int index1 = i % len1;
            int index2 = i % len2;
            combined.put((byte) (key1[index1] ^ key2[index2]));
            i++;
        } while (i < max);

        String encoded = Base64.encode(combined.array());
        Random random = new Random();
        List<Integer> split = new ArrayList<>();
        // Each length is drawn from 1 to the characters still left, so the lengths always add up
        // to the encoded length; for 8 characters, picks of 3 and then 5 stop the loop at 8.
        for (i = 0; i<encoded.length(); i+= split.get(split.size()-1)) {
            split.add(random.nextInt(encoded.length() - i)+1);
        }
        // Only the lengths are shuffled, not the text, so joining the pieces in order gives back
        // the whole encoded string; lengths shuffled to [5, 3] give characters 0 to 4 and then 5
        // to 7.
        Collections.shuffle(split);
        String[] out = new String[split.size()];
        int cursor = 0;
        for (i=0; i<out.length; i++) {
            out[i] = encoded.substring(cursor, cursor+split.get(i));
            cursor += split.get(i);
        }
        return out;
    }

}
