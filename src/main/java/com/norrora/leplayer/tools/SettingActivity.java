/*
 * Base screen for settings menus. onCreate builds a vertical layout with a themed toolbar, used as
 * the support action bar, above a list with no dividers whose row taps come back to this activity.
 * Subclasses fill the protected adapter and list. onResume repaints the window and the bar with
 * ThemeEngine colors and asks the list's SettingList adapter to recolor its rows, so a SettingList
 * must be set on listView before the first resume. Changes are flagged in dataChanged and written
 * through AppData at most once per pause.
 */
package com.norrora.leplayer.tools;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.SmartSwitch;

/**
 * A Base Class for Setting Menu
 */

public abstract class SettingActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, SmartSwitch.OnCheckedChangeListener {

    /**
     * Section ids share one int space with the item ids below. Those are grouped by tens: THEME_
     * in the 10s, PLAYER_ in the 20s, AUTODJ_ in the 30s, AUDIO_ in the 40s and INFO_ from 51 to
     * 55, while the APP_ items run from 0 to 7.
     */
    protected final int SETTING_APP = 100;
    protected final int SETTING_THEME = 101;
    protected final int SETTING_PLAYER = 102;
    protected final int SETTING_AUTODJ = 103;
    protected final int SETTING_AUDIO = 104;
    protected final int SETTING_INFO = 105;

    protected final int APP_RECOMMENDED = 0;
    protected final int APP_INTERNET = 1;
    protected final int APP_PICTURES = 2;
    protected final int APP_ORGANIZE = 3;
    protected final int APP_SCROBBLER = 4;
    protected final int APP_VOLUME = 5;
    protected final int APP_SHAKE = 6;
    protected final int APP_RATE = 7;


    protected final int THEME = 10;
    protected final int THEME_DARK = 11;
    protected final int THEME_NOTIF_STYLE = 12;
    protected final int THEME_TIME_LEFT = 13;
    protected final int THEME_FULLSCREEN = 14;
    protected final int THEME_WAKELOCK = 15;


    protected final int PLAYER_ART = 20;


    protected final int AUTODJ_MODE = 30;
    protected final int AUTODJ_REPEAT_ARTIST = 31;
    protected final int AUTODJ_SPACE_ARTIST = 32;
    protected final int AUTODJ_LIVE = 33;
    protected final int AUTODJ_AUTO = 34;
    protected final int AUTODJ_INFO = 35;


    protected final int AUDIO_EQUALIZER = 40;
    protected final int AUDIO_VIRTUALIZER = 41;
    protected final int AUDIO_PRIORITY = 42;
    protected final int AUDIO_BALANCE = 43;

    protected final int AUDIO_FLAWLESS = 44;
    protected final int AUDIO_FLAWLESS_TIME = 45;

    protected final int INFO_SUPPORT = 51;
    protected final int INFO_CREDITS = 52;
    protected final int INFO_AUTODJ = 53;
    protected final int INFO_SCREENSAVER = 54;
    protected final int INFO_VERSION = 55;

    /**
     * The adapter field must hold the same SettingList that is set on listView, because
     * onItemClick reads rows through this field while onResume reads the adapter on listView.
     */
    protected ListView listView;
    protected SettingList adapter;
    protected ActionBar actionBar;
    protected LinearLayout layout;
    /**
     * Set by subclasses when a setting changes. onPause saves only when it is true and then clears
     * it, so each batch of changes is written once.
     */
    protected boolean dataChanged;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        //creating new action bar
        Toolbar toolbar = new Toolbar(this);
        //setting color, dependant on theme
        toolbar.setBackgroundColor(ThemeEngine.actionColor());
        //setting elevation, same as other action bars
        toolbar.setElevation(getResources().getDimension(R.dimen.action_bar_elevation));

        // The toolbar becomes the support action bar here, so the next call returns a bar that
        // wraps it.
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();

        listView = new ListView(this);
        // Row taps go to onItemClick below. Setting the divider to null draws no line between
        // rows.
        listView.setOnItemClickListener(this);
        listView.setDivider(null);

        layout.addView(toolbar);
        layout.addView(listView);

        if (getSupportActionBar() != null){
            actionBar = getSupportActionBar();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // paintWindow runs on every resume, so a theme chosen on another screen shows when the
        // user comes back. The bar is repainted too, because the toolbar color set in onCreate
        // does not change on its own.
        ThemeEngine.paintWindow(this);
        actionBar.setBackgroundDrawable(new ColorDrawable(ThemeEngine.actionColor()));
        ((SettingList)listView.getAdapter()).updateTheme();

    }

    @Override
    protected void onPause() {
        if (dataChanged) {
            AppData.saveData(this);
        }
        dataChanged = false;
        super.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts exactly like the back button, and returning true marks it as handled.
        onBackPressed();
        return true;
    }

    /**
     * Both showMessage variants anchor a long Snackbar to the list and tint it with the action-bar
     * color. The second variant adds one action button that calls the given listener.
     */
    protected void showMessage (String message) {
        Snackbar snackbar = Snackbar.make(listView, message, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ThemeEngine.actionColor());
        snackbar.show();
    }

    protected void showMessage (String message, String textBtn, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(listView, message, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ThemeEngine.actionColor());
        snackbar.setAction(textBtn, listener);
        snackbar.show();
    }

    /**
     * A tap anywhere on a switch row toggles the switch of that row.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only switch rows react; rows without a switch ignore the tap. The switch is looked up
        // inside the tapped row's own view, so the toggled switch always belongs to that position.
        if (adapter.getSettingItem(position).isUseSwitch()) {
            ((Switch)view.findViewById(R.id.listSwitch)).toggle();
        }
    }

    /**
     * Empty default, so subclasses override it only when they have switch rows.
     */
    @Override
    public void onUserCheckedChanged(SmartSwitch smartSwitch	, boolean checked) { }

}
