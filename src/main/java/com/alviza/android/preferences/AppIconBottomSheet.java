/*
 * Shows a bottom-anchored dialog with a grid of launcher icons and switches the app's launcher
 * icon to the one the user confirms. onCreateView fills the title, message and buttons from the
 * fragment arguments, then setupIconGrid builds the grid; tapping an unlocked cell only moves the
 * highlight. When the dialog closes, onDismiss passes the pressed button's code to the dismiss
 * listener, which calls setAppIcon if the positive button was pressed and the choice changed.
 * setAppIcon stores the id and enables that alias component. A static PackageChangeReceiver then
 * waits for the package-changed broadcast, adds a home shortcut for the new component and disables
 * the other aliases.
 */
package com.alviza.android.preferences;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatButton;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alviza.android.Settings;
import com.alviza.android.lib.R;
import com.alviza.android.premium.Account;
import com.alviza.android.ui.BottomSheetFragment;
import com.alviza.android.utils.ContactsPlusConsts;
import com.alviza.android.utils.CrashlyticsPlus;
import com.alviza.android.utils.LogUtils;

/**
 * Screen for picking the launcher icon. Each icon is a separate component,
 * "com.alviza.android.AlvizaBoard" for id 0 and the same name with the id appended for the
 * others. The chosen one is enabled and the rest are disabled.
 */
public class AppIconBottomSheet extends DialogFragment implements View.OnClickListener
{
	/**
	 * onClick compares a clicked view's id against these three to decide which DialogInterface
	 * button code goes into resultCode.
	 */
	public static final int positiveButtonId = R.id.button2;
	public static final int negativeButtonId = R.id.button1;
	public static final int neutralButtonId = R.id.button3;

	protected boolean wasShown = false;

	private static boolean isShowing = false;

	private DialogInterface.OnClickListener dismissClickListener;
	/**
	 * Starts at -4, which matches no DialogInterface button code (positive -1, negative -2,
	 * neutral -3), so closing without a button leaves the icon unchanged.
	 */
	private int resultCode = -4;
	private BottomSheetFragment.BottomSheetType bottomSheetType = null;

	/**
	 * Seeded from the stored alias id when the fragment is constructed, so the current icon is
	 * highlighted at first.
	 */
	private int selectedIcon = Settings.getBoardEnabledActivityAlias();
	/**
	 * Static so it outlives the dialog instance; setIconEnabled creates it and the receiver clears
	 * it after unregistering.
	 */
	private static PackageChangeReceiver packageChangeReceiver;

	public static boolean isShowing() {return isShowing;}

	protected int getLayoutResId() {return R.layout.app_icon_bottom_sheet;}

	protected void setupIconGrid(LayoutInflater inflater, View layout, final Bundle args)
	{
		GridView list = (GridView) layout.findViewById(R.id.list);

		final IconsAdapter adapter = new IconsAdapter(inflater);
		list.setAdapter(adapter);
		list.setClickable(true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
			{
				// getView stores the locked flag as the cell's tag.
				Boolean locked = ((Boolean) view.getTag());
				if (locked)
				{
					// A locked icon opens the upgrade screen and closes the sheet; resultCode is
					// still -4, so the listener changes nothing.
					Intent upgrade = new Intent(Intent.ACTION_VIEW, Uri.parse("cplus://upgrade"));
					upgrade.putExtra("com.alviza.android.source", "App Icon");
					startActivity(upgrade);
					dismiss();
				}
				else
				{
					// getItemId returns the component id, not the position: position 1 gives id
					// 19.
					selectedIcon = (int) adapter.getItemId(i);
					// Rebinds every cell so the highlight moves to the new choice.
					adapter.notifyDataSetChanged();
				}
			}
		});

		final GridView finalList = list;
		setDismissClickListener(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// A confirmed choice equal to the stored id is skipped, so nothing is re-enabled
				// or re-toasted.
				if (i == DialogInterface.BUTTON_POSITIVE && selectedIcon != Settings.getBoardEnabledActivityAlias())
				{
					setAppIcon(finalList.getContext(), selectedIcon, false);
				}
			}
		});

	}

	/**
	 * Stores the id before enabling the component because PackageChangeReceiver reads the stored
	 * id when the change broadcast arrives. The other icons are disabled later by the receiver,
	 * not here. keepAnnoying true suppresses the toast.
	 */
	public static void setAppIcon(Context context, int iconId, boolean keepAnnoying)
	{
		LogUtils.verbose("Setting app icon to " + iconId);
		Settings.setBoardEnabledActivityAlias(iconId);
		setIconEnabled(context, iconId, true);
		if (!keepAnnoying)
		{
			Toast.makeText(context, R.string.app_icon_replaced, Toast.LENGTH_LONG).show();
		}
	}

	public static void setIconEnabled(Context context, int icon, boolean enable)
	{
		// The receiver is registered before the state change so the ACTION_PACKAGE_CHANGED
		// broadcast it causes is caught. It goes on the application context so it outlives this
		// dialog. A receiver still waiting for a change is kept rather than registered twice.
		if (enable && packageChangeReceiver == null)
		{
			packageChangeReceiver = new PackageChangeReceiver();
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_CHANGED);
			filter.addDataScheme("package");
			context.getApplicationContext().registerReceiver(packageChangeReceiver, filter);
		}

		PackageManager m = context.getPackageManager();
		String s = getIconComponentName(icon);
		LogUtils.warn("setting " + s + " state to " + enable);
		String p = ContactsPlusConsts.packageName;
		int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		ComponentName componentName = new ComponentName(p, s);
		// DONT_KILL_APP asks the package manager not to stop the running app when the component
		// state changes.
		m.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Handles the package-changed broadcast that follows an alias being enabled and finishes the
	 * switch there.
	 */
	public static class PackageChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The data string is a package: URI, so the package name is matched by substring.
			if (intent.getDataString().contains(ContactsPlusConsts.packageName))
			{

				String changedComponent = intent.getStringExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME);
				LogUtils.logIntent("Component change detected", intent);
				// Changes to components outside the launcher aliases are ignored and the receiver
				// stays registered.
				if (changedComponent != null && changedComponent.contains("com.alviza.android.AlvizaBoard"))
				{
					logIconStates(context);
					int iconId = Settings.getBoardEnabledActivityAlias();
					String componentName = getIconComponentName(iconId);

					// If the stored alias is disabled, it is enabled again and the method returns
					// before unregistering, so the broadcast from that re-enable is handled by
					// this same receiver.
					if (!isIconEnabled(context, iconId))
					{
						LogUtils.error("Component is disabled in PackageChangeReceiver", new RuntimeException("Component is disabled in PackageChangeReceiver"));

						setIconEnabled(context, iconId, true);
						return;
					}

					// The shortcut and the disabling of the other aliases happen only when the
					// broadcast names the stored alias itself.
					if (componentName.equals(changedComponent))
					{
						createIconShortcut(context, iconId, componentName);
						disableOtherIcons(context, iconId);
					}

					// Reached after any alias change while the stored alias is enabled, even when
					// the broadcast named a different alias.
					if (packageChangeReceiver != null)
					{
						context.unregisterReceiver(packageChangeReceiver);
						packageChangeReceiver = null;
					}
				}
			}
		}

		private void createIconShortcut(Context context, int iconId, String componentName)
		{
			// Drawable name follows the component id: 0 gives "icon" and 5 gives "icon_5";
			// getIdentifier returns 0 when no such drawable exists.
			String resIcon = "icon";
			if (iconId > 0) resIcon += "_" + iconId;
			String pType = "drawable";
			String p = ContactsPlusConsts.packageName;
			int ico = context.getResources().getIdentifier(resIcon, pType, p);

			Intent intent = new Intent();
			ComponentName componentName1 = new ComponentName(ContactsPlusConsts.packageName, componentName);
			intent.setComponent(componentName1);
			intent.setAction(Intent.ACTION_MAIN);

			// isOfficial is true, so no toast is shown; the name makes the preference key
			// "shortcutAddedContacts".
			installShortcut(context, intent, R.string.app_name, ico, "Contacts", true);
		}

		private static Intent buildShortcutIntent(final Context context, final Intent intent, final int titleRes, final int iconRes)
		{
			// The flags make the shortcut start or bring forward the app's task rather than
			// stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.setPackage(context.getPackageName());

			final Intent addToHome = new Intent();
			addToHome.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			addToHome.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(titleRes));
			addToHome.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, iconRes));
			return addToHome;
		}

		public static void installShortcut(final Context context, final Intent intent, final int titleRes, final int iconRes, String name, boolean isOfficial)
		{
			Intent addToHome = buildShortcutIntent(context, intent, titleRes, iconRes);
			// Launchers that handle this broadcast action add the shortcut; others ignore it.
			addToHome.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			context.sendBroadcast(addToHome);

			if (!isOfficial)
				Toast.makeText(context, R.string.done, Toast.LENGTH_SHORT).show();

			// Records that a shortcut with this name was sent.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("shortcutAdded" + name, true).apply();
		}
	}

	/**
	 * Loops check ids 0 to 19, and the adapter constructor throws if its id table has a different
	 * length.
	 */
	private static final int MAX_ICONS = 20;

	public static boolean isIconEnabled(Context context, int icon)
	{
		PackageManager m = context.getPackageManager();
		String s = getIconComponentName(icon);
		String p = ContactsPlusConsts.packageName;
		ComponentName componentName = new ComponentName(p, s);
		switch (m.getComponentEnabledSetting(componentName))
		{
			case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
				return true;
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
			// A state disabled by the user also counts as off.
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
				return false;
			// only the default icon is enabled when no state was set
			default: return icon == 0;
		}
	}

	/**
	 * Only aliases that are currently enabled are changed; disabling never registers the change
	 * receiver, because setIconEnabled does that only when enabling.
	 */
	public static void disableOtherIcons(Context context, int iconId)
	{
		for (int i = 0; i < MAX_ICONS; i++)
		{
			if (i == iconId) continue;
			if (isIconEnabled(context, i))
			{
				setIconEnabled(context, i, false);
			}
		}
	}

	public static String getIconComponentName(int selectedIcon)
	{
		// Any id of 0 or below maps to the base component; 5 gives
		// "com.alviza.android.AlvizaBoard5".
		return selectedIcon > 0 ? "com.alviza.android.AlvizaBoard" + selectedIcon : "com.alviza.android.AlvizaBoard";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The dialog is drawn without a frame using the white theme, and its enter/exit animation
		// is set in onActivityCreated.
		CrashlyticsPlus.log("onActivityCreated: " + AppIconBottomSheet.class.getSimpleName() + ", can show? " + canShow());
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_White);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The dialog exists only after onActivityCreated, so its window animations are set here.
		getDialog().getWindow().getAttributes().windowAnimations = R.style.BottomSheetAnimation;
	}

	@Override
	public void onStart() {
		super.onStart();

		Window window = getDialog().getWindow();
		// Full width and content height, anchored to the bottom, with the activity dimmed to half
		// behind it.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams params = window.getAttributes();
		params.dimAmount = 0.5f;
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(params);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Arguments must be set: each bind helper reads from them before the grid is built.
		View layout = inflater.inflate(getLayoutResId(), container, false);
		final Bundle args = getArguments();
		bindIcon(layout, args);
		bindTextView(layout, args, "title", R.id.title);
		bindTextView(layout, args, "message", R.id.message);
		bindButton(layout, args, "positive-btn", positiveButtonId);
		bindButton(layout, args, "negative-btn", negativeButtonId);
		bindButton(layout, args, "neutral-btn", neutralButtonId);

		setupIconGrid(inflater, layout, args);

		// Tapping outside dismisses with resultCode unchanged, so no icon change happens.
		getDialog().setCanceledOnTouchOutside(true);
		return layout;
	}

	/**
	 * The "icon" argument is a drawable resource id; when it is missing or not positive, the view
	 * is hidden.
	 */
	protected void bindIcon(View layout, Bundle args)
	{
		ImageView icon = (ImageView) layout.findViewById(R.id.icon);
		if (icon == null) return;
		int iconResId = args.getInt("icon", -1);
		if (iconResId > 0) icon.setImageResource(iconResId);
		else icon.setVisibility(View.GONE);
	}

	/**
	 * A missing text argument hides the view with GONE, freeing its space.
	 */
	private void bindTextView(View layout, Bundle args, String key, int id)
	{
		TextView textView = (TextView) layout.findViewById(id);

		if (textView == null) return;

		String value = getTextArgument(args, key);
		if (value != null) textView.setText(value);
		else textView.setVisibility(View.GONE);
	}

	/**
	 * A button without text becomes INVISIBLE, keeping its space, but still gets the click
	 * listener.
	 */
	private void bindButton(View layout, Bundle args, final String key, final int id)
	{
		String buttonText = getTextArgument(args, key);
		TextView button = (TextView) layout.findViewById(id);

		if (buttonText != null) button.setText(buttonText);
		else button.setVisibility(View.INVISIBLE);

		button.setOnClickListener(this);
		if (id == positiveButtonId)
		{
			// On API 21 and below the positive AppCompatButton gets its tint set explicitly from
			// the card button colour.
			if (button instanceof AppCompatButton && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
				((AppCompatButton)button).setSupportBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.textColor_button_card)));
		}
	}

	/**
	 * An Integer value is read as a string resource id, any other value is cast to String (another
	 * type throws ClassCastException), and a missing key gives null.
	 */
	private String getTextArgument(Bundle args, String key)
	{

		String value;
		if (!args.containsKey(key)) value = null;
		else
		{
			Object obj = args.get(key);
			if (obj instanceof Integer)
			{
				value = getString((Integer) obj);
			} else
			{
				value = (String) obj;
			}
		}
		return value;
	}

	/**
	 * The listener runs from onDismiss with the dialog and resultCode.
	 */
	public void setDismissClickListener(DialogInterface.OnClickListener clickListener)
	{
		this.dismissClickListener = clickListener;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == negativeButtonId) resultCode = DialogInterface.BUTTON_NEGATIVE;
		else if (id == neutralButtonId) resultCode = DialogInterface.BUTTON_NEUTRAL;
		else if (id == positiveButtonId) resultCode = DialogInterface.BUTTON_POSITIVE;
		dismiss();
	}

	/**
	 * Marks this sheet type as shown in Settings, only when a type is set.
	 */
	protected void recordShown() {
		if (bottomSheetType != null)
			Settings.setBottomSheetShown(bottomSheetType, true);
	}

	/**
	 * The showing flag is static, so a second instance is refused while one is open.
	 */
	protected boolean canShow() {
		return !isShowing() && !isShowing();
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		isShowing = false;
		super.onDismiss(dialog);
		if (dismissClickListener != null) {
			dismissClickListener.onClick(getDialog(), resultCode);
		}

		Activity activity = getActivity();
		if (activity instanceof DialogInterface.OnDismissListener) {
			((DialogInterface.OnDismissListener) activity).onDismiss(dialog);

		}
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		CrashlyticsPlus.log("show: " + AppIconBottomSheet.class.getSimpleName() + ", can show? " + canShow());
		if (!canShow()) return;
		try {
			super.show(manager, tag);
			isShowing = true;
			wasShown = true;
			recordShown();
		} catch (IllegalStateException e) {
			LogUtils.error("Couldn't show onboarding dialog - we're after onSaveInstanceState");
		}
	}

	/**
	 * Logs the stored id, then one line such as "0=true, 1=false, " for all twenty aliases.
	 */
	public static void logIconStates(Context context)
	{
		LogUtils.warn("App icon states:");
		LogUtils.warn("enabled id " + Settings.getBoardEnabledActivityAlias());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < MAX_ICONS; i++)
		{
			sb.append(i).append("=").append(isIconEnabled(context, i)).append(", ");

		}
		LogUtils.warn("states: " + sb.toString());
	}

	private class IconsAdapter extends BaseAdapter
	{
		/**
		 * Parallel arrays: position i shows iconResIds[i] and selects component id iconIds[i], so
		 * position 2 shows icon_18 and selects 18.
		 */
		private int[] iconIds = new int[]{0, 19, 18, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
		private Integer[] iconResIds = new Integer[]{R.drawable.icon, R.drawable.icon_19, R.drawable.icon_18, R.drawable.icon_1, R.drawable.icon_2, R.drawable.icon_3, R.drawable.icon_4, R.drawable.icon_5, R.drawable.icon_6, R.drawable.icon_7, R.drawable.icon_8, R.drawable.icon_9, R.drawable.icon_10, R.drawable.icon_11, R.drawable.icon_12, R.drawable.icon_13, R.drawable.icon_14, R.drawable.icon_15, R.drawable.icon_16, R.drawable.icon_17};

		private LayoutInflater inflater;

		public IconsAdapter(LayoutInflater inflater)
		{
			this.inflater = inflater;
			if (MAX_ICONS != iconIds.length)
				throw new RuntimeException("MAX_ICONS out of sync with ids.length");
		}

		@Override
		public int getCount() {
			return iconResIds.length;
		}

		@Override
		public Object getItem(int position) {
			// Clicks use getItemId, so no item object is needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return iconIds[position];
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled cell is reset to transparent first so a stale highlight does not remain.
			if (view == null) view = inflater.inflate(R.layout.app_icon_list_item, parent, false);
			else view.setBackgroundColor(Color.TRANSPARENT);
			int iconId = (int) getItemId(position);
			((ImageView) view.findViewById(R.id.icon)).setImageResource(iconResIds[position]);
			if (selectedIcon == iconId)
			{
				view.setBackgroundDrawable(parent.getResources().getDrawable(R.drawable.app_icon_selected_bg));
			}
			View lock = view.findViewById(R.id.lock);
			// Locked when the account is not premium and the icon is not free; the tag carries
			// this to the click handler.
			boolean locked = !Account.getInstance().isPremium() && isPremiumIcon(iconId);
			lock.setVisibility(locked ? View.VISIBLE : View.GONE);
			view.setTag(locked);
			return view;
		}

		/**
		 * Ids 0, 8, 12, 18 and 19 are free.
		 */
		private boolean isPremiumIcon(int id) {return id != 0 && id != 8 && id != 12 && id != 18 && id != 19;}
	}
}
