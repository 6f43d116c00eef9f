/*
 * Checks BasePreferenceFragment through a small subclass: the advanced category is present only in
 * power user mode, and its entries show their stored values as summaries that follow edits. Stored
 * values are read when the fragment is created, so each check opens a fresh activity and fragment
 * after the preferences are set.
 */
package com.alviza.android.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BasePreferenceFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** What a caller writes: a screen with a general entry and an "advanced" category. */
    public static class ExamplePreferences extends BasePreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            EditTextPreference name = new EditTextPreference(getActivity());
            name.setKey("userName");
            screen.addPreference(name);
            PreferenceCategory advanced = new PreferenceCategory(getActivity());
            advanced.setKey("advanced");
            screen.addPreference(advanced);
            EditTextPreference url = new EditTextPreference(getActivity());
            url.setKey("backupBaseUrl");
            advanced.addPreference(url);
            setPreferenceScreen(screen);
        }
    }

    private ExamplePreferences open() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExamplePreferences fragment = new ExamplePreferences();
        // commitNow runs the fragment's onCreate before this returns, so its preferences can be
        // looked up at once.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void advancedCategoryOnlyForPowerUsersWithTheStoredValuesAsSummaries() {
        // Without powerUserMode the advanced category is removed while the general entries stay.
        assertNull(open().findPreference("advanced"));
        assertNotNull(open().findPreference("userName"));

        // commit writes synchronously, so the fragment opened next sees both values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("powerUserMode", true).putString("backupBaseUrl", "http://10.0.2.2:8080").commit();
        ExamplePreferences fragment = open();
        EditTextPreference url = (EditTextPreference) fragment.findPreference("backupBaseUrl");
        assertEquals("http://10.0.2.2:8080", url.getSummary().toString());
        // Calls the listener that the base fragment installed directly; it updates the summary to
        // the new value.
        url.getOnPreferenceChangeListener().onPreferenceChange(url, "http://10.0.2.2:9090");
        assertEquals("http://10.0.2.2:9090", url.getSummary().toString());
    }
}
