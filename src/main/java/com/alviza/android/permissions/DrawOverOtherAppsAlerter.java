/*
 * Activity that explains the missing draw-over-other-apps permission in a bottom sheet over an
 * empty layout. The positive button opens the system overlay settings for this package and, half a
 * second later, a highlight screen; any other button finishes the activity. On return from
 * settings it checks the permission again and reports the outcome. On success it clears the
 * alerted flag, so a later loss alerts again. Dismissal without the positive button also ends it,
 * as does saving instance state.
 */
package com.alviza.android.permissions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.Settings;
import com.alviza.android.help.HighlightSetting;
import com.alviza.android.ui.BottomSheetFragment;
import com.alviza.android.utils.GlobalUtils;
import com.alviza.android.utils.LogUtils;

public class DrawOverOtherAppsAlerter extends AppCompatActivity
        implements DialogInterface.OnDismissListener {

    /**
     * Set by the positive button so a later dismiss leaves the activity running until settings
     * returns.
     */
    private boolean positiveClicked = false;
    private BottomSheetFragment sheet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty full-size layout hosts the sheet.
        setContentView(new LinearLayout(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Set before showing, so canDrawOverlays will not launch another alerter while this one is
        // open or after it is declined.
        Settings.setCantDrawOverAppsAlerted(true);
        showAlert();
    }

    private void showAlert() {
        sheet = new BottomSheetFragment();
        Bundle args = new Bundle();
        args.putInt("icon", com.alviza.android.lib.R.drawable.icon);
        args.putInt("title", com.alviza.android.lib.R.string.draw_over_apps_permission_title);
        args.putInt("message", com.alviza.android.lib.R.string.draw_over_apps_permission_text);
        args.putInt("positive-btn", com.alviza.android.lib.R.string.fix_this);
        args.putInt("neutral-btn", com.alviza.android.lib.R.string.ok_thanks);
        sheet.setArguments(args);
        sheet.setResultListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtils.verbose("pressed " + which);
                // Only the positive button keeps the activity open; the neutral button, or any
                // other code, closes it.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    positiveClicked = true;
                    openOverlaySettings(DrawOverOtherAppsAlerter.this);
                } else {
                    LogUtils.verbose("DrawOverOtherAppsAlerter - non positive btn: " + which);
                    finish();
                }
            }
        });

        LogUtils.verbose("Showing can't-draw-over-other-apps alert");
        FragmentManager fm = getSupportFragmentManager();
        sheet.show(fm, "DrawOverOtherAppsAlerter");
    }

    /**
     * Works from any context: an Activity waits for a result, and any other context starts
     * settings in a new task. It must run on a thread with a Looper, because new Handler() binds
     * to the current thread's looper.
     */
    public static void openOverlaySettings(final Context context) {
        try {
            final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            if (context instanceof Activity)
                ((Activity) context).startActivityForResult(intent, 9453);
            else
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            // Starts the highlight screen 500 ms after settings was started. This runs outside the
            // try, so a failure here is not caught below.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    Intent i = new Intent(context, HighlightSetting.class);
                    i.putExtra("layout_id", com.alviza.android.lib.R.layout.draw_overlays_highlight);
                    // Outside an activity the screen needs a task of its own.
                    if (!(context instanceof Activity))
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }, 500);
        } catch (ActivityNotFoundException e) {
            GlobalUtils.showToast(context, "Couldn't open permissions screen", Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any request and result code. The recheck may try to alert, but the flag set in
        // onCreate is still true when the permission is not granted, so no new alerter starts.
        boolean granted = BasePermissionsUtil.hasBasePermissions(this);
        PermissionGroup.DRAW_OVERLAYS.reportRequest("DrawOverlays", granted, getClass().getSimpleName());
        LogUtils.verbose("DrawOverOtherAppsAlerter - permission " + (granted ? "granted" : "refused"));
        if (granted) {
            Settings.setCantDrawOverAppsAlerted(false);
            ContactsPlusBaseApplication.reportMissingPermissions(this);
        }
        // Finishes whatever the outcome.
        finish();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        LogUtils.verbose("DrawOverOtherAppsAlerter dismissed");
        if (!positiveClicked)
            finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // On a state save the sheet is dismissed with result code -5. With no sheet, or if that
        // throws, the activity finishes instead.
        if (sheet != null) {
            try {
                sheet.setResultCode(-5);
                sheet.dismiss();
            } catch (NullPointerException e) {
                finish();// sheet.setResultCode throws NPE sometimes
            }
        } else finish();
        super.onSaveInstanceState(outState);
    }
}
