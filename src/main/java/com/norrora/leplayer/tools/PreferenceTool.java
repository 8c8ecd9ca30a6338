/*
 * Holds display preferences read from SharedPreferences with defaults in the constructor and
 * writes them all back in save. The key strings in init and save must stay identical, or values
 * saved under one key will never be read back.
 */
package com.norrora.leplayer.tools;

import android.content.SharedPreferences;

public class PreferenceTool {

    public int layoutId;
    public boolean dark;
    public boolean showControls;
    public boolean artBounce;
    public int backgroundMode;
    public int ribbonColor;
    public boolean preventRibbonBurn;
    public boolean preventMiniBurn;
    public boolean showClock;

    public PreferenceTool(SharedPreferences sp){
        init(sp);
    }

    private void init(SharedPreferences sp) {
        layoutId=sp.getInt("common_layout_id", 0);
        dark=sp.getBoolean("common_dark", true);
        showControls=sp.getBoolean("art_show_controls", true);
        artBounce=sp.getBoolean("art_bounce", true);
        backgroundMode=sp.getInt("art_background", 0);
        // -1 is the value used when no ribbon colour has been stored.
        ribbonColor=sp.getInt("ribbon_color", -1);
        preventRibbonBurn=sp.getBoolean("ribbon_burn", true);
        showClock=sp.getBoolean("mini_clock", false);
        preventMiniBurn=sp.getBoolean("mini_burn", true);
    }

    public void save(SharedPreferences sp){
        SharedPreferences.Editor e=sp.edit();
        e.putInt("common_layout_id", layoutId);
        e.putBoolean("common_dark", dark);
        e.putBoolean("art_show_controls", showControls);
        e.putBoolean("art_bounce", artBounce);
        e.putInt("art_background", backgroundMode);
        e.putInt("ribbon_color", ribbonColor);
        e.putBoolean("ribbon_burn", preventRibbonBurn);
        e.putBoolean("mini_clock", showClock);
        e.putBoolean("mini_burn", preventMiniBurn);
        // apply writes asynchronously, so a read right after save may not see the new values on
        // disk yet, although the in-memory SharedPreferences are updated.
        e.apply();
    }
}
