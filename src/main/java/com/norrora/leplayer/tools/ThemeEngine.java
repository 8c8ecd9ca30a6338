/*
 * Holds the app theme as static state. setTheme reads the saved theme id and dark mode from a
 * private SharedPreferences file. It caches the status, action and accent colors named after the
 * theme, plus background and text colors from the dark or light resources. The color getters
 * return those cached ints, so setTheme must run before them and before paintWindow. paintWindow
 * re-reads the theme id, applies the matching style and window flags, and paints the window with
 * the cached colors. saveData and getData keep preferences under Base64-encoded key names.
 */
package com.norrora.leplayer.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;

import com.norrora.leplayer.R;

import java.util.Map;

public class ThemeEngine {

    /** CLASS VARIABLES */

    public static final int DEFAULT = 1;

    private static final int SOLAR = 2;
    private static final int VENUS = 3;
    private static final int EARTH = 4;

    private static final int MOON = 5;
    private static final int MARS = 6;
    private static final int JUPITER = 7;
    private static final int NEPTUNE = 8;
    private static final int PLUTO = 9;

    private static final int AUTO = 10;

    /**
     * Name of the SharedPreferences file that every read and write in this class uses.
     */
    private static final String filePrefName = "lp_theme";

    /**
     * Cached by setTheme; each stays 0 until setTheme runs.
     */
    private static int theme;
    private static int backgroundColor;
    private static int accentColor;
    private static int textColorPrimary;
    private static int textColorSecondary;
    private static int actionColor;
    private static int statusBarColor;

    public static int getTheme() {
        return theme;
    }


    /** THEME ENGINE MANAGER */

    public static void setTheme(Context context) {
        // theme is loaded first because getColor builds its resource names from it. Dark mode
        // defaults to true when it was never saved.
        theme = getData(context, "themeId", DEFAULT);
        boolean dark = getData(context, "darkMode", true);
        // For example, with theme EARTH the status color is the color resource named earth_status.
        statusBarColor = getColor(context, "_status");
        actionColor = getColor(context, "_action");
        accentColor = getColor(context, "_accent");
        backgroundColor = context.getColor(dark ? R.color.dark_background : R.color.light_background);
        textColorPrimary = context.getColor(dark ? R.color.dark_title : R.color.light_title);
        textColorSecondary = context.getColor(dark ? R.color.dark_subtitle : R.color.light_subtitle);
    }

    public static void paintWindow (Activity activity) {

        // The id is read again so the style follows the latest saved choice, but the colors used
        // below are still the ones cached by the last setTheme.
        theme = getData(activity, "themeId", DEFAULT);

        boolean isFullScreen = getData(activity, "fullscreen", false);
        boolean isWakeLocked = getData(activity, "wakelock", false);

        int themeRes;
        switch (theme) {

            case EARTH:
                themeRes = R.style.ThemeEarth;
                break;
            case SOLAR:
                themeRes = R.style.ThemeSolar;
                break;
            case MARS:
                themeRes = R.style.ThemeMars;
                break;
            case JUPITER:
                themeRes = R.style.ThemeJupiter;
                break;
            case VENUS:
                themeRes = R.style.ThemeVenus;
                break;
            case MOON:
                themeRes = R.style.ThemeMoon;
                break;
            case PLUTO:
                themeRes = R.style.ThemePluto;
                break;
            case NEPTUNE:
                themeRes = R.style.ThemeNeptune;
                break;
            case DEFAULT: default:
                themeRes = R.style.ThemeDefault;
                break;
        }
        activity.setTheme(themeRes);

        Window window = activity.getWindow();

        window.setStatusBarColor(statusBarColor);
        window.getDecorView().setBackgroundColor(backgroundColor());

        // Fullscreen is set or cleared on each call, so turning it off takes effect at the next
        // paint.
        if (isFullScreen) window.setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (isWakeLocked) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    public static int getDialogTheme() {
        int dialogId;

        switch (theme) {

            case EARTH:
                dialogId = R.style.EarthAlertDialog;
                break;
            case SOLAR:
                dialogId = R.style.SolarAlertDialog;
                break;
            case JUPITER:
                dialogId = R.style.JupiterAlertDialog;
                break;
            case MARS:
                dialogId = R.style.MarsAlertDialog;
                break;
            case NEPTUNE:
                dialogId = R.style.NeptuneAlertDialog;
                break;
            case MOON:
                dialogId = R.style.MoonAlertDialog;
                break;
            case VENUS:
                dialogId = R.style.VenusAlertDialog;
                break;
            case PLUTO:
                dialogId = R.style.PlutoAlertDialog;
                break;
            case DEFAULT: default:
                dialogId = R.style.DefaultAlertDialog;
                break;
        }
        return dialogId;
    }


    /** FILE MANAGER */

    public static void saveData (Context context, String name, Object value) {

        // The key name is Base64-encoded without padding or line breaks. getData encodes names the
        // same way, so the two must stay matched.
        String nameEncoded = new String(Base64.encode(name.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP));
        SharedPreferences sharedPref = context.getSharedPreferences(filePrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Only String, Integer, Float and Boolean values are written. Any other type leaves the
        // editor empty, though apply still runs, and apply writes asynchronously.
        if (value instanceof String) {

            editor.putString(nameEncoded, String.valueOf(value));
        } else if (value instanceof Integer) {

            editor.putInt(nameEncoded, (int) value);
        } else if (value instanceof Float) {

            editor.putFloat(nameEncoded, (float) value);
        } else if (value instanceof Boolean) {

            editor.putBoolean(nameEncoded, (boolean) value);
        }

        editor.apply();

    }

    @SuppressWarnings("unchecked")
    public static <T> T getData (Context context, String name, T defValue) {

        String nameEncoded = new String(Base64.encode(name.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP));
        SharedPreferences sharedPref = context.getSharedPreferences(filePrefName, Context.MODE_PRIVATE);

        // Scans all entries for the encoded key instead of using a typed getter, so any stored
        // type is returned. When the key is absent, defValue comes back.
        Map<String, ?> prefsMap = sharedPref.getAll();

        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            if (entry.getKey().equals(nameEncoded)) {
                // Unchecked cast: if the stored value's type differs from defValue's, the
                // ClassCastException appears only where the caller uses the result, for example
                // when reading "themeId" as a Boolean.
                return (T) entry.getValue();
            }
        }

        return defValue;

    }


    /** DATA MANAGER & GETTERS */

    public static int getTextColor() {
        return textColorPrimary;
    }
    public static int getSecondaryTextColor() {
        return textColorSecondary;
    }
    public static int getIconTint() {
        // Icons are tinted with the primary text color.
        return textColorPrimary;
    }
    public static int statusColor() { return statusBarColor;}
    public static int actionColor() { return actionColor; }
    public static int accentColor() {
        return accentColor;
    }
    public static int backgroundColor() { return backgroundColor; }

    private static int getColor(Context context, String colorId) {
        // getIdentifier looks up the color by name at runtime. If no resource has that name it
        // returns 0, and getColor then throws.
        return context.getColor(context.getResources().getIdentifier(
            themeToString() + colorId, "color", context.getPackageName()));
    }
    /**
     * Gives the lower-case prefix of the theme's color resources; DEFAULT and unknown ids use
     * "material".
     */
    private static String themeToString() {

        String str;
        switch (theme) {

            case EARTH:
                str = "earth";
                break;
            case SOLAR:
                str = "solar";
                break;
            case MARS:
                str = "mars";
                break;
            case JUPITER:
                str = "jupiter";
                break;
            case VENUS:
                str = "venus";
                break;
            case MOON:
                str = "moon";
                break;
            case PLUTO:
                str = "pluto";
                break;
            case NEPTUNE:
                str = "neptune";
                break;
            case DEFAULT: default:
                str = "material";
                break;
        }

        return str;
    }
    public static String getCurrentTheme (Context context) {

        String[] list = context.getResources().getStringArray(R.array.themes);

        // For example, theme 3 with a nine-entry array returns list[2]. Zero, negative ids and ids
        // past the array give the fallback text.
        if (theme > 0 && theme < list.length + 1) {
            return list[theme-1]; // excluding undefined theme = 0;
        }

        return "error, undefined theme";
    }
    public static boolean isDarkMode (Context context) {
        // These three getters use the same defaults as setTheme and paintWindow.
        return getData(context,"darkMode", true);
    }
    public static boolean isFullScreen (Context context) {
        return getData(context, "fullscreen", false);
    }
    public static boolean isKeepScreenOn (Context context) {
        return getData(context, "wakelock", false);
    }
    public static void setCurrentTheme (Context context, int setTheme) {
        // The setters only store the value; the cached colors change at the next setTheme call.
        saveData (context, "themeId", setTheme);
    }
    public static void setDarkMode (Context context, boolean isDark) {
        saveData (context, "darkMode", isDark);
    }
    public static void setFullScreen (Context context, boolean isFullscreen) {
        saveData (context, "fullscreen", isFullscreen);
    }
    public static void setKeepScreenOn (Context context, boolean isKeepingScreenOn) {
        saveData (context, "wakelock", isKeepingScreenOn);
    }

}
