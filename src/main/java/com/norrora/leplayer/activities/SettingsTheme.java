/*
 * Builds the theme settings screen and reacts to its rows. onCreate computes the initial state and
 * fills the shared SettingList with rows keyed by numeric ids. Taps and switch toggles come back
 * through onItemClick and onUserCheckedChanged, which dispatch on those ids. Theme-related changes
 * are stored through ThemeEngine or AppData, repainted live through applyTheme, and flagged in
 * dataChanged.
 */
package com.norrora.leplayer.activities;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.SmartSwitch;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.SettingActivity;
import com.norrora.leplayer.tools.SettingList;
import com.norrora.leplayer.tools.ThemeEngine;

public class SettingsTheme extends SettingActivity
{
    private int currentTheme;
    private int oreoNotification;

    
    @Override
    protected void onCreate( Bundle bundle )
    {
        super.onCreate( bundle );

        actionBar.setTitle( R.string.theme );
        actionBar.setDisplayHomeAsUpEnabled( true );

        // The subtitle is formatted once here with the current theme name and is rewritten after a
        // new theme is chosen.
        String themeSubtitle = getString( R.string.current_theme_subtitle, ThemeEngine.getCurrentTheme(this) );

        // -1: not supported on this Android version, otherwise 1/0 for enabled/disabled
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
            oreoNotification = -1;
        else
            oreoNotification = AppData.isAndroidNotification() ? 1 : 0;
        
        // The first argument of addItem is the id that both click handlers later switch on; rows
        // 13 and 14 are seeded with their stored on/off state.
        adapter = new SettingList(this, this );
        adapter.addItem(this,  10, R.string.theme, themeSubtitle, R.drawable.theme );
        adapter.addItem(this,  13, R.string.remaining_time, remainingTimeStringId(), R.drawable.time, false, AppData.isRemainingTime() );
        adapter.addItem(this,  14, R.string.full_screen, R.string.full_screen_subtitle, R.drawable.ratio, false, ThemeEngine.isFullScreen(this) );


        listView.setAdapter(adapter);
        // The content view is set only after the adapter is attached, so the list appears already
        // populated.
        setContentView( layout );
    }



    @Override
    public void onItemClick(AdapterView<?> parent, final View selView, final int position, long id)
    {
        // The subtitle view is looked up before the dialog opens and held as final so the OK
        // listener can still reach it later.
        final TextView subtitle = parent.findViewById(R.id.listSubTitle);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeEngine.getDialogTheme());

        switch (adapter.getSettingViewId(position))
        {
            case 10:

                // Themes are numbered from 1 while dialog rows start at 0, so theme 2 preselects
                // row 1 and picking row 0 stores theme 1.
                currentTheme = ThemeEngine.getTheme();

                builder.setTitle(R.string.theme);
                builder.setSingleChoiceItems(R.array.themes, currentTheme - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        currentTheme = which + 1;
                    }
                });

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The chosen theme is saved first, so the getCurrentTheme calls below
                        // already return the new name.
                        ThemeEngine.setCurrentTheme(SettingsTheme.this, currentTheme);
                        AppData.setPaintTheme(true);
                        ThemeEngine.setTheme(SettingsTheme.this);
                        ThemeEngine.paintWindow(SettingsTheme.this);
                        // The subtitle is written both into the adapter's item and into the
                        // visible view, so it survives the row being rebound.
                        adapter.getSettingItem(position).setSubtitle(getString(R.string.current_theme_subtitle, ThemeEngine.getCurrentTheme(SettingsTheme.this)));
                        subtitle.setText(getString(R.string.current_theme_subtitle, ThemeEngine.getCurrentTheme(SettingsTheme.this)));
                        showMessage(getString(R.string.apply_theme_subtitle, ThemeEngine.getCurrentTheme(SettingsTheme.this)));
                        applyTheme();

                        // Invalidating makes every row rebind with the new colors and subtitle.
                        adapter.notifyDataSetInvalidated();
                        dataChanged = true;
                    }
                });

                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
                
                break;
                
            case 12:
                // Defers to the base handler only where oreoNotification is not -1; otherwise it
                // shows an error message instead.
                if( oreoNotification == -1 )
                    showMessage( getString(R.string.android_style_error) );
                else
                    super.onItemClick( parent, selView, position, id );
                
                break;
                
            default:
                super.onItemClick( parent, selView, position, id );
                break;
        }
    }
    
    
    
    @Override
    public void onUserCheckedChanged(SmartSwitch v, boolean isChecked)
    {
        // Each switch carries its row id as its tag, so the same ids used in onItemClick select
        // the case here.
        int viewId = (int) v.getTag();
        // The switch's parent is the row, which is used to reach that row's subtitle.
        View item  = (View) v.getParent();

        switch( viewId )
        {
            case 11:
                ThemeEngine.setDarkMode( this, isChecked );
                AppData.setPaintTheme( true );
                ThemeEngine.setTheme( this );
                applyTheme();
                dataChanged = true;
                break;
                
            case 12:
                AppData.setAndroidNotification( isChecked );
                dataChanged = true;
                break;
                
            case 13:
                AppData.setRemainingTime( isChecked );
                // The subtitle is refreshed in place; the null check skips it when the switch has
                // no parent row.
                if( item != null )
                    ((TextView) item.findViewById(R.id.listSubTitle)).setText( remainingTimeStringId() );
                dataChanged = true;
                break;
                
            case 14:
                ThemeEngine.setFullScreen( this, isChecked );
                if(isChecked)
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dataChanged = true;
                break;
                
            case 15:
                ThemeEngine.setKeepScreenOn( this, isChecked );
                if( isChecked )
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                dataChanged = true;
                break;
        }
    }
    
    
    
    private int remainingTimeStringId()
    {
        // Picks the subtitle text from the stored setting, so call it after
        // AppData.setRemainingTime to show the new state.
        return AppData.isRemainingTime() ? R.string.remaining_time_enabled : R.string.remaining_time_disabled;
    }



    private void applyTheme()
    {
        // Repaints the window, action bar, decor background and list colors, then invalidates the
        // list so every row redraws with the new theme.
        ThemeEngine.paintWindow(this);
        actionBar.setBackgroundDrawable( new ColorDrawable( ThemeEngine.actionColor() ) );
        getWindow().getDecorView().setBackgroundColor( ThemeEngine.backgroundColor() );
        adapter.updateTheme();
        adapter.notifyDataSetInvalidated();
    }
}
