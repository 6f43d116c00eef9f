/*
 * Builds alert dialogs on a context wrapped in the dialog theme that BaseThemeUtils resolves for
 * the current theme setting, so BaseThemeUtils.init must have run. The second constructor inflates
 * a layout with that themed context and sets it as the dialog's view. It keeps the view and the
 * inflater for callers; both stay null with the first constructor.
 */
package com.alviza.android.utils.theme;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alviza.android.lib.R;

public class ThemedAlertDialogBuilder extends AlertDialog.Builder {
    private ViewGroup customView;
    private LayoutInflater layoutInflater;

    public ThemedAlertDialogBuilder(Context context) {
        super(BaseThemeUtils.createThemedContext(context, R.style.Theme_Dialog_Base));
    }

    public ThemedAlertDialogBuilder(Context context, int layoutResourceId) {
        this(context);
        layoutInflater = LayoutInflater.from(getContext());
        customView = (ViewGroup)layoutInflater.inflate(layoutResourceId, null);
        setView(customView);
    }

    public ViewGroup getCustomView() {
        return customView;
    }

    public LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }
}
