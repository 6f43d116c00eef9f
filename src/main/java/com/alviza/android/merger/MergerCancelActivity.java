/*
 * Turns a launch intent into the cancel broadcast. When the stop extra is true it broadcasts the
 * cancel action, and in every case it finishes inside onCreate, so no screen stays open.
 */
package com.alviza.android.merger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from a progress notification: stops the running scan and closes at once.
 */
public class MergerCancelActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the scan listens for the cancel broadcast; a join runs to its end.
        if (getIntent().getBooleanExtra("merger.plus.stop", false)) {
            sendBroadcast(new Intent("com.alviza.android.merger.cancel"));
        }
        finish();
    }
}
