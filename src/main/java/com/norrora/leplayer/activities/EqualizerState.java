/*
 * Builds the equalizer screen: one seek bar per band, a row of preset labels led by a "Manual"
 * entry, and two knobs for bass boost and virtualizer. Every change goes both to the shared
 * MusicFX instance from MusicService and to AppData, and AppData is written out in onPause. Band
 * levels map between the effect's -1..1 range and a seek range of 0..seekSteps through
 * seekHalfSteps. currentProfile holds either a preset index or MANUAL_PRESET, and setProfileColors
 * repaints the preset row from it whenever it changes.
 */
package com.norrora.leplayer.activities;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norrora.leplayer.App;
import com.norrora.leplayer.R;
import com.norrora.leplayer.music.MusicFX;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.MusicHandlerActivity;
import com.norrora.leplayer.tools.RoundKnobButton;
import com.norrora.leplayer.tools.ThemeEngine;

public class EqualizerState extends MusicHandlerActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Value of currentProfile for the Manual entry; it differs from every preset index 0..n-1 as
     * long as there are at most 255 presets.
     */
    public static final int MANUAL_PRESET = 255;

    private LinearLayout eqLayout;
    private View[] bandViews;
    /**
     * Half the seek range and the seek position for a level of 0, so progress = (level + 1) *
     * seekHalfSteps; with 20 steps, a level of 0.5 maps to progress 15.
     */
    private int seekHalfSteps;
    private float[] equalizerSettings;
    private int currentProfile;
    private MusicFX musicFX;
    /**
     * View ids of the preset labels, indexed by preset number; they are filled in by
     * createPresetView, so the array must exist before those views are made.
     */
    private int[] presetIds;
    private TextView manualTv;
    private int manualTvId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        ThemeEngine.paintWindow(this);

        Toolbar toolbar = findViewById(R.id.eq_toolbar);
        toolbar.setBackground(new ColorDrawable(ThemeEngine.actionColor()));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int seekSteps = getInt(R.integer.equalizer_seek_steps);
        seekHalfSteps = seekSteps / 2;
        eqLayout = findViewById(R.id.eqBaseLayout);

        // currentProfile has to be read before createPresetView runs below, because that method
        // uses it to choose which label starts highlighted.
        currentProfile = AppData.getEqPreset();
        musicFX = MusicService.getMusicFX();
        int[] bands = musicFX.getSupportedBands();
        float[] eqSettings = musicFX.getEQSettings();
        bandViews = new View[bands.length];

        for (int i = 0; i < bands.length; i++) {
            View bandView = View.inflate(this, R.layout.item_eq_seek, null);
            SeekBar seekBar = bandView.findViewById(R.id.level_seek);
            TextView levelTv = bandView.findViewById(R.id.level_tv);
            TextView frequency = bandView.findViewById(R.id.frequency);

            // The listener is attached before setProgress, so onProgressChanged already fires for
            // this bar while its view and the later entries of bandViews are still null; the label
            // is therefore set by hand on the next lines.
            seekBar.setOnSeekBarChangeListener(this);
            seekBar.setMax(seekSteps);
            seekBar.setProgress((int) ((eqSettings[i] + 1) * seekHalfSteps));
            levelTv.setText(seekBar.getProgress() - seekHalfSteps + "");
            // Values above 10,000,000 are divided by 1,000,000 and shown as kHz, the rest are
            // divided by 1,000 and shown as Hz; 60000 shows "60 Hz" and 14000000 shows "14 kHz".
            frequency.setText(bands[i] > 10000000 ? bands[i] / 1000000 + " kHz" : bands[i] / 1000 + " Hz");
            bandViews[i] = bandView;
            eqLayout.addView(bandView);
        }

        //Bass booster and virtualizer text views
        LinearLayout tvLayout = new LinearLayout(this);

        final TextView bbTv = new TextView(this);
        // Both labels get a weight of 50 inside tvLayout, so each one takes half the row.
        bbTv.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 50));
        bbTv.setGravity(Gravity.CENTER);
        bbTv.setText(getString(R.string.bass_booster_percent, (int) (AppData.getBassBoosterStrength() * 100)));
        bbTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        final TextView vTv = new TextView(this);
        vTv.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 50));
        vTv.setGravity(Gravity.CENTER);
        vTv.setText(getString(R.string.virtualizer_percent, (int) (AppData.getVirtualizerStrength() * 100)));
        vTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        tvLayout.addView(bbTv);
        tvLayout.addView(vTv);

        findViewById(R.id.eq_scrollview).setBackgroundColor(ThemeEngine.actionColor());
        ConstraintLayout presetLayout = findViewById(R.id.eq_presets);

        ConstraintSet presetsSet = new ConstraintSet();

        String[] eqPresets = musicFX.getEqPresets();
        if (eqPresets == null)
            eqPresets = getResources().getStringArray(R.array.presets);
        // Sized to the preset count so that createPresetView can store each label's generated id
        // at its index.
        presetIds = new int[eqPresets.length];
        for (int i = 0; i < eqPresets.length; i++) {
            presetLayout.addView(createPresetView(eqPresets[i], i));
        }

        manualTv = createPresetView("Manual", MANUAL_PRESET);
        presetLayout.addView(manualTv);
        // Cloning must come after every label has been added, so that the set knows all the views
        // before it is connected and applied.
        presetsSet.clone(presetLayout);

        // Manual is pinned to the left edge and preset 0 sits to its right; each later preset is
        // then chained to the right of the one before it.
        presetsSet.connect(manualTv.getId(), ConstraintSet.LEFT, R.id.eq_presets, ConstraintSet.LEFT);
        presetsSet.connect(presetIds[0], ConstraintSet.LEFT, manualTv.getId(), ConstraintSet.RIGHT);
        for (int i = 0; i < eqPresets.length; i++)
            if (i < eqPresets.length - 1)
                presetsSet.connect(presetIds[i + 1], ConstraintSet.LEFT, presetIds[i], ConstraintSet.RIGHT);
        presetsSet.applyTo(presetLayout);

        final int buttonSize = App.dpToPx(100);
        LinearLayout buttons = new LinearLayout(this);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top margin in pixels that separates the knob row from the band seek bars.
        mlp.setMargins(0, 75, 0, 0);
        final RoundKnobButton bbButton =
                new RoundKnobButton(this, R.drawable.stator, R.drawable.rotoron, R.drawable.rotoroff, buttonSize, buttonSize);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 50);
        buttons.addView(bbButton, lp1);

        bbButton.setState(AppData.isBassBoosterEnabled());
        bbButton.setRotorPercentage((int) (AppData.getBassBoosterStrength() * 100));
        bbButton.setListener(new RoundKnobButton.RoundKnobButtonListener() {
            @Override
            public void onStateChange(boolean isOn) {
                musicFX.setBassBoostEnabled(isOn);
                AppData.setBassBoosterEnabled(isOn);
            }

            @Override
            public void onRotate(final int percentage) {
                // The knob reports 0..100 and the effect and AppData store a fraction, so 75
                // becomes 0.75.
                musicFX.setBassBoostStrength(percentage / 100f);
                AppData.setBassBoosterStrength(percentage / 100f);
                // Queues the text update on the label's message queue instead of setting it
                // directly inside the callback.
                bbTv.post(new Runnable() {
                    @Override
                    public void run() {
                        bbTv.setText(getString(R.string.bass_booster_percent, percentage));
                    }
                });
            }
        });

        final RoundKnobButton vButton =
                new RoundKnobButton(this, R.drawable.stator, R.drawable.rotoron, R.drawable.rotoroff, buttonSize, buttonSize);
        buttons.addView(vButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 50));

        vButton.setState(AppData.isVirtualizerEnabled());
        vButton.setRotorPercentage((int) (AppData.getVirtualizerStrength() * 100));
        vButton.setListener(new RoundKnobButton.RoundKnobButtonListener() {
            @Override
            public void onStateChange(boolean isOn) {
                musicFX.setVirtualizerEnabled(isOn);
                AppData.setVirtualizerEnabled(isOn);
            }

            @Override
            public void onRotate(final int percentage) {
                // Same 0..100 to fraction conversion as the bass knob, for example 40 becomes
                // 0.40.
                musicFX.setVirtualizerStrength(percentage / 100f);
                AppData.setVirtualizerStrength(percentage / 100f);
                vTv.post(new Runnable() {
                    @Override
                    public void run() {
                        vTv.setText(getString(R.string.virtualizer_percent, percentage));
                    }
                });
            }
        });
        eqLayout.addView(buttons, mlp);
        eqLayout.addView(tvLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reset asks for confirmation, then zeroes every band, switches the profile to Manual and
        // turns the equalizer on.
        if (item.getItemId() == R.id.eq_reset) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this, ThemeEngine.getDialogTheme());
            adb.setTitle("Reset");
            adb.setMessage("\nAre you sure to reset the equalizer to the default settings ?");
            adb.setNegativeButton(R.string.no, null);
            adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    int bands = musicFX.getSupportedBands().length;
                    // A new float array holds only zeros, so every band goes flat.
                    musicFX.setEQSettings(new float[bands], true);
                    currentProfile = MANUAL_PRESET;
                    AppData.setEqPreset(currentProfile);
                    musicFX.setEQEnabled(true);
                    setProfileColors();
                    for (View bandView : bandViews)
                        ((SeekBar) bandView.findViewById(R.id.level_seek)).setProgress(seekHalfSteps);
                }
            });
            adb.show();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Writes the settings collected in AppData while the screen was open.
        AppData.saveData(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Manual restores the band levels kept in AppData and moves the seek bars to match, using
        // the same (level + 1) * seekHalfSteps mapping.
        if (v.getId() == manualTvId) {
            currentProfile = MANUAL_PRESET;
            float[] eqSettings = AppData.getEqSettings();
            musicFX.setEQSettings(eqSettings, false);
            AppData.setEqPreset(currentProfile);
            setProfileColors();
            for (int i = 0; i < bandViews.length; i++)
                ((SeekBar) bandViews[i].findViewById(R.id.level_seek)).setProgress((int) ((eqSettings[i] + 1) * seekHalfSteps));
        }

        for (int i = 0; i < presetIds.length; i++) {
            if (v.getId() == presetIds[i]) {
                // The bars, the highlight and the stored preset change only when MusicFX accepts
                // the preset; the new band levels are then read back from the effect.
                if (musicFX.setEqPreset(i)) {
                    float[] eqSettings = musicFX.getEQSettings();
                    for (int j = 0; j < bandViews.length; j++)
                        ((SeekBar) bandViews[j].findViewById(R.id.level_seek)).setProgress((int) ((eqSettings[j] + 1) * seekHalfSteps));
                    currentProfile = i;
                    setProfileColors();
                    AppData.setEqPreset(currentProfile);
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Turns every bar's progress back into a level: with 20 steps, progress 15 gives 15 / 10 -
        // 1 = 0.5. All bands are rewritten, not only the one that was touched.
        float[] eqSettings = musicFX.getEQSettings();
        for (int i = 0; i < bandViews.length; i++) {
            eqSettings[i] = (1f * ((SeekBar) bandViews[i].findViewById(R.id.level_seek)).getProgress() / seekHalfSteps) - 1;
        }
        musicFX.setEQSettings(eqSettings, true);
        equalizerSettings = eqSettings;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only a drag by the user switches to Manual; setProgress calls made by presets and reset
        // come in with fromUser false and keep their profile.
        if (fromUser) {
            currentProfile = MANUAL_PRESET;
            setProfileColors();
            AppData.setEqPreset(currentProfile);
        }
        for (View bandView : bandViews) {
            // Entries are still null while onCreate is filling the array, and the listener already
            // fires then.
            if (bandView != null) {
                SeekBar tempSeekBar = bandView.findViewById(R.id.level_seek);
                // The band is found by comparing views, so that only the label of the bar that
                // moved is updated; it shows progress minus seekHalfSteps, for example 15 - 10 =
                // 5.
                if (seekBar == tempSeekBar) {
                    ((TextView) bandView.findViewById(R.id.level_tv)).setText((tempSeekBar.getProgress() - seekHalfSteps) + "");
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_equalizer, menu);

        Switch enableSwitch = (Switch) menu.findItem(R.id.eq_switch).getActionView();
        // The switch starts from the stored enabled state, and the next calls apply that state to
        // MusicFX each time the menu is built.
        enableSwitch.setChecked(AppData.isEqEnabled());
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                musicFX.setEQEnabled(isChecked);
            }
        });
        musicFX.setEQEnabled(enableSwitch.isChecked());
        return super.onCreateOptionsMenu(menu);
    }


    //Preset functions
    private TextView createPresetView(String presetName, int presetIndex) {
        // Makes one clickable preset label with a generated id and records that id either in
        // presetIds[presetIndex] or in manualTvId for MANUAL_PRESET; the label starts highlighted
        // when it matches currentProfile.
        @SuppressWarnings("ResourceType")
        int resId = View.generateViewId();
        TextView tv = new TextView(this);
        if (presetIndex != MANUAL_PRESET)
            presetIds[presetIndex] = resId;
        else
            manualTvId = resId;
        if (presetIndex == currentProfile) {
            tv.setBackgroundColor(ThemeEngine.accentColor());
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        } else {
            tv.setBackgroundColor(ThemeEngine.actionColor());
            tv.setTypeface(null, Typeface.NORMAL);
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setPadding(80, 60, 80, 60);
        tv.setOnClickListener(this);
        tv.setText(presetName);
        tv.setId(resId);
        return tv;
    }

    /**
     * Looks up each preset label by its stored id and gives the current profile the accent color
     * in bold and the others the action color in plain type; the Manual label is handled on its
     * own because its id is not in presetIds.
     */
    private void setProfileColors() {
        for (int i = 0; i < presetIds.length; i++) {
            TextView presetView = findViewById(presetIds[i]);
            if (currentProfile == i) {
                presetView.setBackgroundColor(ThemeEngine.accentColor());
                presetView.setTypeface(presetView.getTypeface(), Typeface.BOLD);
            } else {
                presetView.setBackgroundColor(ThemeEngine.actionColor());
                presetView.setTypeface(null, Typeface.NORMAL);
            }
        }
        if (currentProfile == MANUAL_PRESET) {
            manualTv.setBackgroundColor(ThemeEngine.accentColor());
            manualTv.setTypeface(manualTv.getTypeface(), Typeface.BOLD);
        } else {
            manualTv.setBackgroundColor(ThemeEngine.actionColor());
            manualTv.setTypeface(null, Typeface.NORMAL);
        }
    }


}
