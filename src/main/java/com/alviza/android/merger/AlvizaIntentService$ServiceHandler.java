package com.alviza.android.merger;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Holds the service weakly so that pending messages do not keep it alive.
 */
final class AlvizaIntentService$ServiceHandler extends Handler {
  private WeakReference<AlvizaIntentService> serviceRef;

  public AlvizaIntentService$ServiceHandler(AlvizaIntentService service, Looper looper) {
    super(looper);
    serviceRef = new WeakReference<AlvizaIntentService>(service);
  }

  @Override
  public void handleMessage(Message msg) {
    if (serviceRef != null) {
      AlvizaIntentService service = serviceRef.get();
      // Once the service has been collected, the message is dropped without handling or stopping.
      if (service != null) {
        service.onHandleIntent((Intent) msg.obj);
        // stopSelf(startId) stops only if no newer start has arrived, so intents still queued get
        // handled.
        service.stopSelf(msg.arg1);
      }
    }
  }
}
