/*
 * Maps theme names to arrays of theme resource IDs, and swaps a base resource for its counterpart
 * in the theme chosen in settings. init must run first: it reads the parallel arrays
 * R.array.themeNames and R.array.themes into a map keyed by lowercase name, and it also captures
 * display metrics. Resolution works by position. indexOfThemeResource finds where a resource sits
 * in any theme's array, and resolveThemeResource returns the entry at that position in the array
 * of the theme named by Settings.getTheme(). applyTheme, createThemedContext and
 * resolveThemeOrDefault build on that lookup, while resolveAttributeId and getAttrColor read
 * values from a Context's own theme.
 */
package com.alviza.android.utils.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.Settings;
import com.alviza.android.lib.R;
import com.alviza.android.utils.LogUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class BaseThemeUtils {

    /**
     * One-element attribute array reused by every getAttrColor call instead of allocating a new
     * one.
     */
    private static final int[] attrBuffer = new int[1];
    private static DisplayMetrics displayMetrics = null;
    /**
     * Holds a lowercase theme name mapped to that theme's resource IDs, and is null until init
     * runs. LinkedHashMap keeps the order in which themes were added, which sets the order
     * indexOfThemeResource searches them in.
     */
    private static Map<String, Integer[]> themeResources = null;
    private static Boolean themeCheckFlag = null;
    private static Boolean themeCheckFlag2 = null;

    public static void init(ContactsPlusBaseApplication application) {
        displayMetrics = new DisplayMetrics();
        ((WindowManager) application.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);

        themeResources = new LinkedHashMap<>();
        Resources res = application.getResources();

        final String[] themeNames = res.getStringArray(R.array.themeNames);
        final TypedArray themes = res.obtainTypedArray(R.array.themes);

        // Stops at the shorter of the two arrays, so a name or theme entry without a partner is
        // ignored. A theme entry whose resource ID reads as 0 is skipped.
        for (int i = 0; i < themes.length() && i < themeNames.length; ++i) {
            int id = themes.getResourceId(i, 0);
            if (id == 0)
                continue;

            final TypedArray ta = res.obtainTypedArray(id);
            final Integer[] ids = new Integer[ta.length()];
            // Names that differ only in case share one key, and the later theme replaces the
            // earlier one.
            themeResources.put(themeNames[i].toLowerCase(Locale.getDefault()), ids);
            for (int j = 0; j < ta.length(); ++j)
                ids[j] = ta.getResourceId(j, 0);

            ta.recycle();
        }

        themes.recycle();
    }

    /**
     * @param themeName - value to search for
     * @return -1 if not found
     */
    public static int getThemeIdByName(String themeName) {
        // Lowercased the same way as in init, so the lookup ignores case. The first entry of the
        // theme's array is returned as its ID.
        final Integer[] themeArray = themeResources.get(themeName.toLowerCase(Locale.getDefault()));
        if (themeArray == null) {
            LogUtils.verbose("Couldn't find resources for theme in setting: " + themeName);
            return -1;
        }
        return themeArray[0];
    }


    private static Integer[] getCurrentThemeResources() {
        final Integer[] ids = themeResources.get(Settings.getTheme().toLowerCase(Locale.getDefault()));
        if (ids == null)
            LogUtils.verbose("Couldn't find resources for theme in setting: " + Settings.getTheme());
        return ids;
    }


    /**
     * Returns the position in the first theme array, in map order, that contains resourceId. The
     * result only means something in another theme if every theme lists its resources in the same
     * order.
     */
    private static int indexOfThemeResource(int resourceId) {
        for (Integer[] themeResourceIds : themeResources.values()) {
            final int index = Arrays.asList(themeResourceIds).indexOf(resourceId);
            if (index != -1)
                return index;
        }
        return -1;
    }


    /**
     * Example: with light=[A,B], dark=[C,D] and the setting dark, resolving B finds index 1 in
     * light and returns D. Returns -1 when the current theme or the resource is unknown. Returns
     * resourceId itself when the current theme's array is too short or holds 0 at that position.
     */
    protected static int resolveThemeResource(int resourceId) {
        Integer[] themeResources = getCurrentThemeResources();
        if (themeResources == null)
            return -1;

        final int index = indexOfThemeResource(resourceId);
        if (index == -1) {
            LogUtils.warn("Couldn't find theme resource in any theme: " + resourceId);
            return -1;
        }

        if (themeResources.length <= index || themeResources[index] <= 0) {
            LogUtils.warn("Couldn't find theme resource for theme ID: " + resourceId);
            return resourceId;
        }

        return themeResources[index];
    }


    public static void applyTheme(Activity activity, int resourceThemeId) {
        final int theme = resolveThemeResource(resourceThemeId);
        if (theme != -1)
            activity.setTheme(theme);
    }


    /**
     * Because resolveAttribute is called with resolveRefs true, references are followed to the
     * final resource ID. defaultId is returned when the theme doesn't set the attribute, after a
     * warning naming it if the name can be found.
     */
    public static int resolveAttributeId(Context context, int resource, int defaultId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        int resId = defaultId;
        if (theme.resolveAttribute(resource, typedValue, true))
            resId = typedValue.resourceId;
        else
            try {
                LogUtils.warn("couldn't get attribute: " + context.getResources().getResourceEntryName(resource));
            } catch (Resources.NotFoundException ignored) {
            }
        return resId;
    }


    public static int getAttrColor(Context context, int resource) {
        attrBuffer[0] = resource;
        // With a null AttributeSet, values come only from the context's theme. An unset color
        // reads as 0, which is fully transparent.
        final TypedArray attrs = context.obtainStyledAttributes(null, attrBuffer);
        try {
            return attrs.getColor(0, 0);
        } finally {
            attrs.recycle();
        }
    }


    public static ContextThemeWrapper createThemedContext(Context context, int resourceId) {
        return new ContextThemeWrapper(context, resolveThemeOrDefault(resourceId));
    }


    /**
     * Unlike applyTheme, an unresolved ID falls back to themeId itself instead of being skipped.
     */
    public static int resolveThemeOrDefault(int themeId) {
        final int theme = resolveThemeResource(themeId);
        if (theme != -1)
            return theme;
        return themeId;
    }


    public static void applyThemeColors(Activity activity, View v) {
        final String theme = Settings.getAppBarTheme();
        try {
            // Uses the app-bar theme setting, not the main theme. An unknown name passes -1 as the
            // style. Any exception here is swallowed, leaving whichever color hadn't been set yet
            // unchanged. A missing color reads as -1, which is opaque white.
            final TypedArray style = activity.obtainStyledAttributes(getThemeIdByName(theme),
                    new int[]{R.attr.colorPrimary, R.attr.colorPrimaryDark});
            v.setBackgroundColor(style.getColor(0, -1));

            // setStatusBarColor exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(style.getColor(1, -1));
            }
            style.recycle();
        } catch (Exception e) {
            // No worries - we just won't have custom colored status bar now
        }

    }
}
