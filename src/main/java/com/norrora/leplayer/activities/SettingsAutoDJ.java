/*
 * Shows the Auto DJ settings and writes each confirmed change to AppData. onCreate reads the
 * stored values and adds the mode entry and a switch, using ids that onItemClick and
 * onUserCheckedChanged switch on. Each dialog keeps its choice in a field or a widget and stores
 * it only when OK is pressed, so Cancel leaves AppData as it was.
 */
package com.norrora.leplayer.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.SmartSwitch;
import com.norrora.leplayer.entities.SongCollection;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.SettingActivity;
import com.norrora.leplayer.tools.SettingList;
import com.norrora.leplayer.tools.ThemeEngine;

public class SettingsAutoDJ extends SettingActivity {
    /**
     * Frequency labels, indexed by half the stored frequency.
     */
    private String[] responses;
    private int autoDJMode, artistFrequency, artistGap;
    private boolean enableAuto, moreLive;
    /**
     * Longer mode labels for the row subtitle; they share indexes with the short labels shown in
     * the mode dialog.
     */
    private String[] autoDJModes;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setTitle(R.string.autoDJ);
        actionBar.setDisplayHomeAsUpEnabled(true);
        autoDJMode = AppData.getAutoDJMode();
        artistFrequency = AppData.getArtistFrequency();
        artistGap = AppData.getArtistGap();
        enableAuto = AppData.isAutoDJAuto();
        moreLive = AppData.isMoreLive();
        autoDJModes = getResources().getStringArray(R.array.auto_dj_mode_verbose);
        responses = getResources().getStringArray(R.array.artist_frequency);
        // A frequency of 0 to 8 halves to a label index of 0 to 4, e.g. 5 gives index 2.
        String freq = responses[artistFrequency/2];

        adapter = new SettingList(this, this);
        adapter.addItem(this, 30, R.string.auto_dj_mode, autoDJModes[autoDJMode], R.drawable.auto_dj);
        adapter.addItem(this, 33, R.string.more_live, R.string.more_live_subtitle, R.drawable.music, false, moreLive);
        listView.setAdapter(adapter);
        setContentView(layout);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final TextView subTitle = view.findViewById(R.id.listSubTitle);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeEngine.getDialogTheme());
        switch (adapter.getSettingViewId(position)) {
            case 30:
                // Reloads the stored mode so a choice made and then cancelled is not preselected.
                autoDJMode = AppData.getAutoDJMode();
                builder.setTitle(R.string.auto_dj_mode);
                builder.setSingleChoiceItems(R.array.auto_dj_mode, autoDJMode, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The picked row is only held here until OK.
                        autoDJMode = which;
                    }
                });
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppData.setAutoDJMode(autoDJMode);
                        subTitle.setText(autoDJModes[autoDJMode]);
                        dataChanged = true;
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();

                break;

            case 31:
                final View popupView2 = View.inflate(this, R.layout.popup_progress, null);
                final SeekBar seekBar = popupView2.findViewById(R.id.popup_seekbar);
                final TextView popupTitle = popupView2.findViewById(R.id.popup_title);
                // The bar runs from 0 to 8, and the label follows it live through progress divided
                // by 2.
                seekBar.setMax(8);
                seekBar.setProgress(artistFrequency);
                popupTitle.setText(responses[artistFrequency/2]);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        popupTitle.setText(responses[progress/2]);
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                builder.setView(popupView2);
                builder.setTitle(R.string.artist_frequency);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The frequency is read from the bar only on OK, so Cancel leaves the
                        // field unchanged.
                        artistFrequency = seekBar.getProgress();
                        AppData.setArtistFrequency(artistFrequency);
                        subTitle.setText(responses[artistFrequency/2]);
                        dataChanged = true;
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
                break;

            case 32:
                // Reloads the stored gap so a value left in the picker by a cancel is not shown as
                // the current one.
                artistGap = AppData.getArtistGap();
                int artists = SongCollection.getArtists(getContentResolver()).size();
                NumberPicker picker =new NumberPicker(this);
                // The gap ranges from 1 to the number of artists, capped at 20; e.g. with 7
                // artists the picker runs 1 to 7.
                picker.setMaxValue(Math.min(20, artists));
                picker.setMinValue(1);
                picker.setValue(artistGap);
                picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        artistGap = newVal;
                    }
                });

                builder.setView(picker);
                // The title shows the gap as it was when the dialog opened and is not updated as
                // the picker moves.
                builder.setTitle(getString(R.string.artist_gap, artistGap));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppData.setArtistGap(artistGap);
                        subTitle.setText(getString(R.string.artist_gap, artistGap));
                        dataChanged = true;
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
                break;
            default:
                super.onItemClick(parent, view, position, id);
        }
    }

    // Each switch item is handled here by the id it was added with
    @Override
    public void onUserCheckedChanged(SmartSwitch smartSwitch, boolean isChecked) {
        // Switch ids not listed here are ignored.
        switch ((int) smartSwitch.getTag()) {
            case 33:
                AppData.setMoreLive(isChecked);
                dataChanged = true;
                break;
            case 34:
                AppData.setAutoDJAuto(isChecked);
                dataChanged = true;
                break;
        }
    }
}
