/*
 * Base class for onboarding dialogs, where subclasses decide whether to appear (canShow) and react
 * once shown (onShown). A static flag tracks whether any onboarding dialog is currently on screen.
 * The flag is set after a successful show and cleared on dismiss. A fragment that was added but
 * refused to show falls back to non-dialog mode and dismisses itself once its activity is created,
 * so it never displays anything.
 */
package com.alviza.android.help;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.alviza.android.utils.LogUtils;

public abstract class OnboardingDialogFragment extends DialogFragment {
    private static boolean globalShown = false;
    private String simpleName;
    protected boolean shown;

    public OnboardingDialogFragment() {
        simpleName = getClass().getSimpleName();
        shown = false;
    }

    public static boolean isShown() {
        // This flag is shared by every subclass, so it reports any onboarding dialog, not only
        // this one.
        return globalShown;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        if (!shown)
            setShowsDialog(false);// not shown: act as a plain fragment and dismiss right away

        super.onActivityCreated(bundle);

        if (!shown)
            dismiss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (canShow()) {
            try {
                super.show(manager, tag);
                globalShown = true;
                shown = true;
                onShown();
            } catch (IllegalStateException e) {
                // Showing after the host saved its state throws IllegalStateException. That is
                // logged here, and both flags stay false.
                LogUtils.error("Couldn't show onboarding dialog - we're after onSaveInstanceState");
            }
        } else
            setShowsDialog(false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared before the superclass handles the dismiss, so isShown() reads false even for a
        // dismiss that comes from the self-dismiss path.
        globalShown = false;
        super.onDismiss(dialog);
    }

    protected abstract boolean canShow();

    protected abstract void onShown();
}
