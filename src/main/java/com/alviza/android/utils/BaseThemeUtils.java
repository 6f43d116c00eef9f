/*
 * Maps each theme name from preferences to an ordered array of resource ids, and swaps a base
 * resource id for the matching entry in the current theme. init reads two resource arrays that run
 * in parallel: theme keys and, at the same positions, typed arrays of ids. It stores those ids
 * under the lowercased key. resolveThemeResource finds the base id's position in any theme's array
 * and returns the id at that position in the array for the theme named by
 * ContactsPlusBaseSettings.getTheme. init must run before any lookup, since the map is null until
 * then.
 */
package com.alviza.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.ContactsPlusBaseSettings;
import com.alviza.android.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BaseThemeUtils {
    private static DisplayMetrics displayMetrics = null;

    private static Map themeResourceMap = null;

    public static void init(ContactsPlusBaseApplication application) {
        // Display metrics are captured once from the default display at init.
        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        themeResourceMap = new HashMap();
        Resources resources = application.getResources();
        String[] keys = resources.getStringArray(R.array.themePrefsValues);
        TypedArray themelistsList = resources.obtainTypedArray(application.getThemeListsResId());
        // Bounded by the shorter of the two arrays, so extra keys or extra lists are ignored; a
        // list entry that is not a resource (id 0) leaves that key out of the map.
        for (int i = 0; i < keys.length && i < themelistsList.length(); i++) {
            int themelistsId = themelistsList.getResourceId(i, 0);
            if (themelistsId != 0) {
                TypedArray arrayResource = resources.obtainTypedArray(themelistsId);
                Integer[] ids = new Integer[arrayResource.length()];
                // The array is stored before it is filled; since the map holds the same array
                // reference, the loop below still fills the mapped entry.
                themeResourceMap.put(keys[i].toLowerCase(Locale.getDefault()), ids);
                for (int j = 0; j < arrayResource.length(); j++) {
                    // Entries that are not resources become 0, which resolveThemeResource treats
                    // as missing.
                    ids[j] = arrayResource.getResourceId(j, 0);
                }
                // TypedArrays are pooled by the framework and must be recycled after use.
                arrayResource.recycle();
            }
        }
        themelistsList.recycle();
    }

    private static Integer[] getCurrentThemeResources() {

        // Uses the same default-locale lowercasing as init, so the stored preference value matches
        // the map key regardless of case.
        Integer[] resources = (Integer[]) themeResourceMap.get(ContactsPlusBaseSettings.getTheme().toLowerCase(Locale.getDefault()));
        if (resources == null) {
            LogUtils.log("Couldn't find resources for theme in setting: " + ContactsPlusBaseSettings.getTheme());
        }
        return resources;
    }

    /**
     * Returns the first position found in any theme's array. HashMap iteration order is
     * unspecified, so all themes are expected to list the same base id at the same position.
     */
    private static int findThemeIndex(int baseResourceId) {
        for (Integer[] themeResources : (Collection<Integer[]>) themeResourceMap.values()) {
            // Arrays.asList over Integer[] compares with equals, so the autoboxed int matches by
            // value.
            int index = Arrays.asList(themeResources).indexOf(baseResourceId);
            if (index != -1) {
                return index;
            }
        }
        return -1;
    }

    protected static int resolveThemeResource(int baseResourceId) {
        Integer[] themeResources = getCurrentThemeResources();
        if (themeResources == null) {
            return -1;
        }
        int index = findThemeIndex(baseResourceId);
        if (index == -1) {
            LogUtils.logWithLevel(1, "Couldn't find theme resource in any theme: " + baseResourceId);
            return -1;
        }
        // Example: base id at position 2 and a current theme array of length 2 returns
        // baseResourceId itself; -1 is returned only when the theme or the base id is not found.
        if (themeResources.length > index && themeResources[index] > 0) {
            return themeResources[index];
        }
        LogUtils.logWithLevel(1, "Couldn't find theme resource for theme ID: " + baseResourceId);
        return baseResourceId;
    }

    /**
     * On -1 the activity keeps its current theme.
     */
    public static void applyTheme(Activity activity, int baseResourceId) {
        int themeResId = resolveThemeResource(baseResourceId);
        if (themeResId != -1) {
            activity.setTheme(themeResId);
        }
    }

    public static int getThemeAttributeOrDefault(Context context, int base, int def) {
        TypedValue typedResource = new TypedValue();
        // resolveRefs=true follows attribute references to the final value; resourceId is what is
        // returned, and that stays 0 when the attribute resolves to a plain value rather than a
        // resource.
        if (!context.getTheme().resolveAttribute(base, typedResource, true)) {
            try {
                // the lookup throws if the id has no resource entry
                LogUtils.debug("couldn't get attribute: " + context.getResources().getResourceEntryName(base));
            } catch (Resources.NotFoundException e) {
            }
            // Outside release builds a missing attribute throws at once; release builds fall back
            // to def.
            if (!ContactsPlusBaseApplication.isReleaseBuild()) {
                String resourceName = null;
                try {
                    resourceName = context.getResources().getResourceName(base);
                } catch (Resources.NotFoundException e) {
                }
                throw new RuntimeException("Attribute " + base + ", " + resourceName + " missing from theme of " + context);
            }
            return def;
        }
        return typedResource.resourceId;
    }

    /**
     * Turns the -1 sentinel into the input id, so callers always get a usable resource id.
     */
    public static int resolveThemeResourceOrSelf(int resourceId) {
        int themeResource = resolveThemeResource(resourceId);
        return themeResource != -1 ? themeResource : resourceId;
    }
}
