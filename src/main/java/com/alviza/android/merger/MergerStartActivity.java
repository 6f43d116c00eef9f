/*
 * Relays its own launch intent, extras included, to MergerMatchService by retargeting the intent's
 * class, then finishes at once without showing anything.
 */
package com.alviza.android.merger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MergerStartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        intent.setClass(this, MergerMatchService.class);
        startService(intent);
        finish();
    }
}
