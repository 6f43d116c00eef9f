/*
 * Starts MergerMatchService and finishes at once, so opening this activity only launches the
 * service and shows no screen.
 */
package com.alviza.android.merger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, MergerMatchService.class));
        finish();
    }
}
