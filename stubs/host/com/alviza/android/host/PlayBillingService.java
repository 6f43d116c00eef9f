// Stand-in for Google Play's in-app billing service (package com.android.vending), bound through
// com.android.vending.billing.InAppBillingService.BIND: it sells nothing, so it answers unpaid.
package com.alviza.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.Robolectric;

public class PlayBillingService extends Service {

    private Bundle buyAnswer;

    /**
     * Does what Android does for the billing bind intent: creates this service and hands its
     * binder to whoever binds.
     */
    public static PlayBillingService register(Application application) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        // The service is created here at once, and the same binder goes to every bind, whereas
        // Android creates a bound service only when the first bind arrives.
        PlayBillingService service = Robolectric.setupService(PlayBillingService.class);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", PlayBillingService.class.getName()),
                service.onBind(bind));
        return service;
    }

    /** A test's own answer to buy requests, in place of the unpaid one. */
    public void answerBuyWith(Bundle answer) {
        buyAnswer = answer;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                // Every argument is ignored, unlike Play's service, which checks the API version
                // and SKU and answers RESPONSE_CODE 0 with a BUY_INTENT for an item on sale.
                if (buyAnswer != null) {
                    return buyAnswer;
                }
                // BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: nothing can be bought here
                Bundle unpaid = new Bundle();
                unpaid.putInt("RESPONSE_CODE", 3);
                return unpaid;
            }
        };
    }
}
