/*
 * Shows a full-width dialog pinned to the bottom of the screen with the content behind dimmed. Its
 * icon, title, message, up to three buttons and an optional extra layout all come from the
 * fragment arguments, and each missing argument hides its view. A button press records a
 * DialogInterface result code and dismisses the sheet. onDismiss then hands that code to the
 * listener set with setResultListener, and tells the hosting activity when it listens for
 * dismissals.
 */
package com.alviza.android.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alviza.android.Settings;
import com.alviza.android.help.OnboardingDialogFragment;
import com.alviza.android.lib.R;

public class BottomSheetFragment extends OnboardingDialogFragment implements View.OnClickListener {
	public static final int positiveButtonId = R.id.button2;
	public static final int negativeButtonId = R.id.button1;
	public static final int neutralButtonId = R.id.button3;
	private DialogInterface.OnClickListener clickListener;
	private DialogInterface.OnShowListener showListener;
	private DialogInterface.OnClickListener backPressListener;
	/**
	 * Reported on dismiss. It stays -4, a value none of the DialogInterface BUTTON_ constants use,
	 * when the sheet closes without a button press, unless setResultCode changed it.
	 */
	private int resultCode = -4;
	private BottomSheetType sheetType = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_White_Transparent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.getWindow().getAttributes().windowAnimations = R.style.BottomSheetAnimation;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			// Width matches the screen and height wraps the content; with bottom gravity this
			// anchors the sheet to the bottom edge, and what lies behind is dimmed to half.
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			window.setGravity(Gravity.BOTTOM);
			WindowManager.LayoutParams windowParams = window.getAttributes();

			windowParams.dimAmount = 0.5f;
			windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.setAttributes(windowParams);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every setup step below reads args without a null check, so the fragment must be given
		// arguments.
		View view = inflater.inflate(getLayoutResource(), container, false);
		Bundle args = getArguments();

		setupIcon(view, args);
		setupText(view, args, "title", R.id.title);
		setupText(view, args, "message", R.id.message);
		setupButton(view, args, "positive-btn", positiveButtonId);
		setupButton(view, args, "negative-btn", negativeButtonId);
		setupButton(view, args, "neutral-btn", neutralButtonId);
		setupCustomLayout(inflater, view, args);

		enableCancelOnTouchOutside();

		if (showListener != null) {
			getDialog().setOnShowListener(showListener);
		}

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				if (backPressListener != null) {
					// Back goes to backPressListener with which set to 0 when one is set, so that
					// listener decides whether to close; otherwise back simply dismisses.
					backPressListener.onClick(this, 0);
				} else {
					dismiss();
				}
			}
		};
	}

	private void enableCancelOnTouchOutside() {
		getDialog().setCanceledOnTouchOutside(true);
	}

	protected int getLayoutResource() {
		return R.layout.bottom_sheet;
	}

	protected void setupIcon(View view, Bundle args) {
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		if (icon != null) {
			// A missing icon argument yields -1, which, like 0, hides the icon.
			int resource = args.getInt("icon", -1);
			if (resource > 0) {
				icon.setImageResource(resource);
			} else {
				icon.setVisibility(View.GONE);
			}
		}
	}

	private void setupText(View view, Bundle args, String argName, int id) {
		TextView textView = (TextView) view.findViewById(id);
		if (textView != null) {
			String text = getStringArg(args, argName);
			if (text != null) {
				textView.setText(text);
			} else {
				textView.setVisibility(View.GONE);
			}
		}
	}

	private void setupButton(View view, Bundle args, String argName, int id) {
		String text = getStringArg(args, argName);
		TextView button = (TextView) view.findViewById(id);
		// Unlike the text views, the button view must exist in the layout; its click listener is
		// set even when it is hidden.
		if (text != null) {
			button.setText(text);
		} else {
			button.setVisibility(View.GONE);
		}
		button.setOnClickListener(this);

		if (id == positiveButtonId && button instanceof AppCompatButton) {
			// The background tint is applied only on API level 21 and below, and only to the
			// positive button when it is an AppCompatButton.
			if (Build.VERSION.SDK_INT <= 21) {
				ColorStateList textColor = ColorStateList.valueOf(getResources().getColor(R.color.textColor_button_card));
				((AppCompatButton) button).setSupportBackgroundTintList(textColor);
			}
		}
	}

	protected void setupCustomLayout(LayoutInflater inflater, View view, Bundle args) {
		ViewGroup container = (ViewGroup) view.findViewById(R.id.custom);
		if (args.containsKey("custom-layout")) {
			// The value must be an Integer layout id; its views are attached into the custom
			// container, which is made visible only in this case.
			Integer id = (Integer) args.get("custom-layout");
			inflater.inflate(id, container, true);
			container.setVisibility(View.VISIBLE);
		} else {
			container.setVisibility(View.GONE);
		}
	}

	private String getStringArg(Bundle args, String argName) {
		if (!args.containsKey(argName)) {
			return null;
		}
		Object obj = args.get(argName);
		if (obj instanceof Integer) {
			// An Integer is taken as a string resource id and resolved; any other value is cast to
			// String, so a value of another type throws ClassCastException.
			return getString((Integer) obj);
		} else {
			return (String) obj;
		}
	}

	public void setResultListener(DialogInterface.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Maps each button view to its DialogInterface code; for example, R.id.button1 gives
		// BUTTON_NEGATIVE. The code is not delivered here but in onDismiss, which dismiss
		// triggers.
		if (id == negativeButtonId) {
			resultCode = DialogInterface.BUTTON_NEGATIVE;
		} else if (id == neutralButtonId) {
			resultCode = DialogInterface.BUTTON_NEUTRAL;
		} else if (id == positiveButtonId) {
			resultCode = DialogInterface.BUTTON_POSITIVE;
		}
		dismiss();
	}

	@Override
	protected void onShown() {
		if (sheetType != null) {
			// Persists, per sheet type, that this sheet has been shown.
			Settings.setBottomSheetShown(sheetType, true);
		}
	}

	@Override
	protected boolean canShow() {
		return !isShown();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (clickListener != null) {
			// The listener gets the code last set, so a sheet closed by back, an outside touch or
			// a cancel reports whatever resultCode already held.
			clickListener.onClick(getDialog(), resultCode);
		}
		FragmentActivity activity = getActivity();
		if (activity instanceof DialogInterface.OnDismissListener) {
			((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
		}
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public static enum BottomSheetType {ALERT_DUPLICATES, GMAIL_INTRO, THEMES_INTRO, SMS_THEMES_INTRO, NOTIFICATION_ACCESS, PERMISSIONS }
}
