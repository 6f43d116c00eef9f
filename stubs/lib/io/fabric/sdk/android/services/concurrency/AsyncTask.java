// Stand-in for Fabric's AsyncTask (not served here): execute(Runnable) runs the task on a
// background thread.
package io.fabric.sdk.android.services.concurrency;

public class AsyncTask {
    public static void execute(Runnable runnable) {
        new Thread(runnable, "AsyncTask").start();
    }
}
