/*
 * Base dialog fragment that builds an AlertDialog from values supplied by subclasses: a title, a
 * screenshot image and the handlers for the positive and negative buttons. The layout and button
 * labels have defaults that subclasses may override. onCreateDialog assembles the dialog. onStart
 * then styles the positive button and fills the screenshot, because those views exist only once
 * the dialog has been shown.
 */
package com.alviza.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.alviza.android.R;

public abstract class AbstractSettingPopup extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because setView attaches the view to the dialog.
        View layout = createView(inflater);
        return new AlertDialog.Builder(getActivity())
            .setTitle(getTitleResId())
            .setPositiveButton(getPositiveButtonTextResId(), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onPositiveClick();
                }
                
            })
            .setNegativeButton(getNegativeButtonTextResId(), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onNegativeClick();
                }
            })
            .setView(layout)
            .create();
    }

    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(getLayoutResId(), null);
    }

    protected int getLayoutResId() {
        return R.layout.settings_popup;
    }

    protected int getPositiveButtonTextResId() {
        return R.string.awesome;
    }

    protected int getNegativeButtonTextResId() {
        return R.string.no_thanks;
    }
    
    @Override
    public void onStart() {
        // super.onStart shows the dialog, so the button lookups below must come after it.
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        // getDialog can be null, in which case no styling is applied.
        if (dialog != null) {
            // getButton returns null if the dialog has no positive button.
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setBackgroundResource(R.drawable.abs__btn_cab_done_pressed_holo_light);
            }
            applyScreenshot(dialog);

        }
    }

    /**
     * Layouts without an R.id.screenshot view are left as they are, so overriding getLayoutResId
     * does not require a screenshot slot.
     */
    protected void applyScreenshot(AlertDialog dialog) {
        ImageView screenshot = (ImageView) dialog.findViewById(R.id.screenshot);
        if (screenshot != null) {
            screenshot.setImageResource(getScreenshotResId());
        }
    }

    protected abstract int getScreenshotResId();

    protected abstract int getTitleResId();

    protected abstract void onNegativeClick();

    protected abstract void onPositiveClick();
    
}
