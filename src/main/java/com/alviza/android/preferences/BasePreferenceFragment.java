/*
 * On every start, removes the "advanced" preference category unless debug or power-user mode is
 * on; otherwise it fills each advanced preference's summary from its stored value and keeps it
 * current through a shared change listener.
 */
package com.alviza.android.preferences;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.alviza.android.Settings;

public class BasePreferenceFragment extends PreferenceFragment
{
	@Override
	public void onStart() {
		super.onStart();

		PreferenceScreen screen = getPreferenceScreen();
		PreferenceCategory advancedPrefs = (PreferenceCategory) findPreference("advanced");
		if (advancedPrefs != null)
		{
			if (!Settings.isAlvizaDebug() && !Settings.isPowerUserMode())
			{
				screen.removePreference(advancedPrefs);
			} else
			{
				int count = advancedPrefs.getPreferenceCount();
				for (int i = 0; i < count; i++)
				{
					Preference preference = advancedPrefs.getPreference(i);
					// An empty stored value leaves the summary from the XML in place.
					String s = Settings.getStringSafe(preference.getKey());
					if (!TextUtils.isEmpty(s))
					{
						updateSummary(preference, s);
					}
					preference.setOnPreferenceChangeListener(preferenceChangeListener);
				}
			}
		}
	}

	/**
	 * Returns true so every change is saved after the summary is updated.
	 */
	private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object o)
		{
			updateSummary(preference, o);
			return true;
		}
	};

	/**
	 * Only String values for keys that Settings knows about update the summary; other values leave
	 * it unchanged.
	 */
	private void updateSummary(Preference preference, Object o)
	{
		if (o instanceof String && Settings.hasKey(preference.getKey()))
			preference.setSummary((String) o);
	}


}
