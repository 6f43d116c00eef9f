/*
 * Shows a full-window layout: the one whose resource id comes in the "layout_id" extra, or the
 * notification-access highlight layout by default. A tap anywhere closes it, and so does leaving
 * the screen.
 */
package com.alviza.android.help;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.alviza.android.lib.R;

public class HighlightSetting extends Activity implements View.OnClickListener {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getIntent().getIntExtra("layout_id", R.layout.notification_access_highlight));
        // -1 is MATCH_PARENT for both width and height, so the layout covers the whole window.
        getWindow().setLayout(-1, -1);
        
        getWindow().getDecorView().setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        finish();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Finishing on pause means the overlay never waits in the back stack for the user to
        // return.
        finish();
    }
}
