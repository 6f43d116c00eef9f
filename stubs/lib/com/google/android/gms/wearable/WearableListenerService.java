// Stand-in for Play services' WearableListenerService (not served here): a message arrives as a
// start intent whose data is wear://<node><path>; the service hands it on and stops.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Uri data = intent != null ? intent.getData() : null;
        if (data != null && "wear".equals(data.getScheme()) && data.getPath() != null) {
            onMessageReceived(new MessageEvent(data.getPath()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Play services' version returns its own binder here, through which messages arrive; this
        // stub gets them only as start intents.
        return null;
    }
}
