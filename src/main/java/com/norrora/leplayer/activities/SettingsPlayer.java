/*
 * Shows the Player settings list with one row for album art scaling. Tapping it opens a
 * single-choice dialog that holds the pending choice in a field. Only OK writes the choice to
 * AppData, refreshes the row subtitle and sets the inherited dataChanged flag; Cancel leaves the
 * stored value unchanged. Other row ids go to the base SettingActivity click handler.
 */
package com.norrora.leplayer.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.SmartSwitch;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.SettingActivity;
import com.norrora.leplayer.tools.SettingList;
import com.norrora.leplayer.tools.ThemeEngine;

public class SettingsPlayer extends SettingActivity {

    /**
     * The choice still pending in the open dialog; it is filled in from AppData each time the
     * dialog opens.
     */
    private int artScaling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.player);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.adapter = new SettingList(this, this);
        // The id 20 here must match the case in onItemClick, which switches on the setting id and
        // not the list position.
        adapter.addItem(this, 20, R.string.art_scaling, scalingToString(), R.drawable.ratio);
        listView.setAdapter(adapter);

        setContentView(layout);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        final TextView subtitle = view.findViewById(R.id.listSubTitle);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeEngine.getDialogTheme());

        switch (adapter.getSettingViewId(position)) {
            case 20:
                // Art scaling
                artScaling = AppData.getArtScaling();
                builder.setTitle(R.string.art_scaling);
                builder.setSingleChoiceItems(R.array.art_scaling, artScaling, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only records the selection; nothing is stored until OK is pressed.
                        artScaling = i;
                    }
                });
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AppData.setArtScaling(artScaling);
                        subtitle.setText(scalingToString());
                        // Flag inherited from SettingActivity, set only when a new scaling has
                        // actually been saved.
                        dataChanged = true;
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
                break;
            default:
                super.onItemClick(adapterView, view, position, l);
                break;
        }
    }

    /**
     * The stored scaling is an index into the art_scaling string array. The resulting label fills
     * the subtitle's placeholder, so it must stay within that array's bounds.
     */
    private String scalingToString() {
        return getString(R.string.current_scaling_subtitle,
                getResources().getStringArray(R.array.art_scaling)[AppData.getArtScaling()]);
    }

    @Override
    public void onUserCheckedChanged(SmartSwitch smartSwitch, boolean newState) {

    }
}
