/*
 * Listens for messages from a paired Wear device and reacts only to the "/hello-world-wear" path
 * by starting MergerMatchService with a source extra of "Wear". Messages on any other path are
 * ignored.
 */
package com.alviza.android.merger;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class ListenerServiceFromWear extends WearableListenerService {
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equals("/hello-world-wear")) {
            Intent intent = new Intent(this, MergerMatchService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The extra lets MergerMatchService tell that the request came from the watch.
            intent.putExtra("com.alviza.android.merger.source", "Wear");
            startService(intent);
        }
    }
}
