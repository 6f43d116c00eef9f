/*
 * Runs each start intent on one worker thread, one at a time and in the order received, by handing
 * it to the subclass's onHandleIntent. onCreate must run before any start: it starts the thread
 * and builds the handler that onStart posts to. After each intent is handled, stopSelf is called
 * with that start's id, so the service stops only once no newer start is pending. onDestroy quits
 * the looper, which ends the thread.
 */
package com.alviza.android.merger;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handles each start intent in turn on a low priority worker thread.
 */
public abstract class AlvizaIntentService extends Service {
  private volatile Looper looper;
  private volatile ServiceHandler handler;
  private String workerName;
  private boolean redelivery;

  public AlvizaIntentService(String name) {
    workerName = name;
  }

  protected abstract void onHandleIntent(Intent paramIntent);

  @Override
  public void onCreate() {
    super.onCreate();
    HandlerThread localHandlerThread = new HandlerThread("IntentService[" + workerName + "]", 19);
    localHandlerThread.start();
    looper = localHandlerThread.getLooper();
    handler = new ServiceHandler(this, looper);
  }

  @Override
  public void onStart(Intent intent, int startId) {
    // The message carries the start id in arg1 and the intent in obj, so the worker can later pass
    // the intent on and then stop for that id.
    Message localMessage = handler.obtainMessage();
    localMessage.arg1 = startId;
    localMessage.obj = intent;
    handler.sendMessage(localMessage);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    onStart(intent, startId);
    // START_REDELIVER_INTENT asks the system to restart with the same intent if the process dies
    // before stopSelf; START_NOT_STICKY lets the service stay stopped.
    return redelivery ? Service.START_REDELIVER_INTENT : Service.START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Quitting discards messages still queued, so intents not yet handled are dropped.
    looper.quit();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Holds the service weakly so that pending messages do not keep it alive.
   */
  private static final class ServiceHandler extends Handler {
    private WeakReference<AlvizaIntentService> serviceRef;

    public ServiceHandler(AlvizaIntentService service, Looper looper) {
      super(looper);
      serviceRef = new WeakReference<AlvizaIntentService>(service);
    }

    @Override
    public void handleMessage(Message msg) {
      if (serviceRef != null) {
        AlvizaIntentService service = serviceRef.get();
        // If the service has already been collected, the message is dropped without handling or
        // stopping.
        if (service != null) {
          service.onHandleIntent((Intent) msg.obj);
          service.stopSelf(msg.arg1);
        }
      }
    }
  }
}
