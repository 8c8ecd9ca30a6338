/*
 * Shows the audio settings as a list and applies each change to AppData as it is made. onCreate
 * fills the list with equalizer, visualizer and priority switches and a balance entry. Item clicks
 * open dialogs that edit a working value and commit it only on OK, and switch changes go through
 * onUserCheckedChanged by item id. Turning on the visualizer needs the record-audio permission:
 * the warning dialog, the permission request and onRequestPermissionsResult share the
 * permissionGranted and fromApp flags to keep the switch in step. onResume picks up equalizer
 * changes made on the equalizer screen, which onClick opens.
 */
package com.norrora.leplayer.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.SmartSwitch;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.SettingActivity;
import com.norrora.leplayer.tools.SettingList;
import com.norrora.leplayer.tools.ThemeEngine;

public class SettingsAudio extends SettingActivity implements View.OnClickListener{

    /**
     * Summary labels for the balance item, chosen by index from the stereo gains as in onCreate
     * and the OK handler.
     */
    private String[] balanceArray;
    private boolean eqEnabled, visualizerEnabled, isHighPriority;
    /**
     * permissionGranted records the last permission check; fromApp marks a switch change made by
     * the code after a grant rather than by the user.
     */
    private boolean permissionGranted, fromApp;
    /**
     * Left and right gains, each from 0.0 to 1.0.
     */
    private float[] balance;
    private boolean transitions;
    private int transitionTime;
    private final int REQUEST_PERMISSION = 1123;
    /**
     * The balance seek bars run from 0 to 20, so each step is 0.05 of gain.
     */
    private final int SEEKBAR_BALANCE_STEPS = 20;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setTitle(R.string.audio);
        actionBar.setDisplayHomeAsUpEnabled(true);
        balanceArray = getResources().getStringArray(R.array.balance_array);
        eqEnabled = AppData.isEqEnabled();
        visualizerEnabled = AppData.isVisualizerEnabled();
        isHighPriority = AppData.isHighPriority();
        balance = AppData.getBalance();
        transitions = AppData.isUseTransitions();
        transitionTime = AppData.getTransitionTime();
        // Either side at zero wins first, then the louder side, then equal gains; e.g. {1.0, 0.5}
        // gives index 2 and {0.0, 0.0} gives index 4.
        String balanceSummary = balance[0]==0?balanceArray[4]:
                balance[1]==0?balanceArray[3]:
                        balance[0]>balance[1]?balanceArray[2]:
                                balance[0]<balance[1]?balanceArray[1]:balanceArray[0];

        // The numbers passed to addItem are the item ids that onItemClick and onUserCheckedChanged
        // switch on.
        adapter = new SettingList(this, this, this);
        adapter.addItem(this, 40, R.string.audio_equalizer,
                eqEnabled? R.string.audio_equalizer_enabled:R.string.audio_equalizer_disabled, R.drawable.equalizer, true, eqEnabled);
        adapter.addItem(this, 41, R.string.audio_visualizer,
                visualizerEnabled? R.string.audio_visualizer_enabled:R.string.audio_visualizer_disabled, R.drawable.virtualizer, false, visualizerEnabled);
        adapter.addItem(this, 42, R.string.audio_priority,
                isHighPriority? R.string.audio_priority_enabled:R.string.audio_priority_disabled, R.drawable.speaker, false, isHighPriority);
        adapter.addItem(this, 43, R.string.audio_balance, balanceSummary, R.drawable.volume_high);

      listView.setAdapter(adapter);
      setContentView(layout);
    }

    @Override
    protected void onResume() {
      // The equalizer can be switched on the screen that onClick opens, so the first item (index
      // 0, the equalizer) is refreshed when the stored state differs from the one shown.
      boolean currentEq = AppData.isEqEnabled();
      if(currentEq!= eqEnabled){
          eqEnabled = currentEq;
          String subtitle = getString(eqEnabled? R.string.audio_equalizer_enabled:R.string.audio_equalizer_disabled);
          SettingList.Item item = adapter.getSettingItem(0);
          item.setState(eqEnabled);
          item.setSubtitle(subtitle);
          adapter.notifyDataSetInvalidated();
      }
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The subtitle view is captured so the dialog buttons can rewrite the clicked row after
        // the user confirms.
        final TextView subTitle = view.findViewById(R.id.listSubTitle);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeEngine.getDialogTheme());
        switch (adapter.getSettingViewId(position)) {
            case 43:
                // The dialog edits a copy, so Cancel leaves the stored balance as it was.
                balance = AppData.getBalance().clone();
                final View popupView = View.inflate(this, R.layout.popup_balance, null);
                final SeekBar seekBarLeft = popupView.findViewById(R.id.seekbar_left);
                final TextView tvLeft = popupView.findViewById(R.id.balance_left);
                final SeekBar seekBarRight = popupView.findViewById(R.id.seekbar_right);
                final TextView tvRight = popupView.findViewById(R.id.balance_right);
                final TextView warn = popupView.findViewById(R.id.balance_warning);
                // The warning icon is tinted red and placed left of the warning text, which shows
                // when both sides are at zero.
                Drawable icon = DrawableCompat.wrap(getDrawable(android.R.drawable.stat_sys_warning));
                DrawableCompat.setTint(icon, getColor( android.R.color.holo_red_light));
                DrawableCompat.setTintMode(icon, PorterDuff.Mode.SRC_IN);
                warn.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                seekBarLeft.setMax(SEEKBAR_BALANCE_STEPS);
                // A stored gain maps to steps by truncation, e.g. 0.75 gives progress 15 and a
                // label of 75.
                seekBarLeft.setProgress((int)(balance[0]*SEEKBAR_BALANCE_STEPS));
                seekBarRight.setMax(SEEKBAR_BALANCE_STEPS);
                seekBarRight.setProgress((int)(balance[1]*SEEKBAR_BALANCE_STEPS));
                tvLeft.setText(getString(R.string.left_balance, (int) (balance[0]*100)));
                tvRight.setText(getString(R.string.right_balance, (int) (balance[1]*100)));
                builder.setView(popupView);

                builder.setTitle(R.string.audio_balance);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                        // Same label choice as in onCreate, using the edited gains.
                        if(balance[0]==0)
                            subTitle.setText(balanceArray[4]);
                        else if(balance[1]==0)
                            subTitle.setText(balanceArray[3]);
                        else if(balance[0]>balance[1])
                            subTitle.setText(balanceArray[2]);
                        else if(balance[0]<balance[1])
                            subTitle.setText(balanceArray[1]);
                        else
                            subTitle.setText(balanceArray[0]);

                        // The copy becomes the stored balance, and MusicService is started with
                        // the player command action, volume 100 and duration 0, as Reset does.
                        AppData.setBalance(balance);
                        Intent playerIntent = new Intent(SettingsAudio.this, MusicService.class);
                        playerIntent.putExtra("volume", 100);
                        playerIntent.putExtra("duration", 0);
                        playerIntent.setAction("com.norrora.leplayer.MusicService.player_command");
                        startService(playerIntent);
                        dataChanged = true;
                    }
                });
                builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                        // Full progress fires the seek bar listener, which puts both gains back to
                        // 1.0 and updates the labels.
                        seekBarLeft.setProgress(SEEKBAR_BALANCE_STEPS);
                        seekBarRight.setProgress(SEEKBAR_BALANCE_STEPS);
                        // Reset stores 1.0 on both sides at once, without waiting for OK.
                        AppData.setBalance(new float[]{1F, 1F});
                        Intent playerIntent = new Intent(SettingsAudio.this, MusicService.class);
                        playerIntent.putExtra("volume", 100);
                        playerIntent.putExtra("duration", 0);
                        playerIntent.setAction("com.norrora.leplayer.MusicService.player_command");
                        startService(playerIntent);
                        dataChanged = true;
                        subTitle.setText(balanceArray[0]);
                    }
                });

                builder.setNegativeButton(R.string.cancel, null);
                // The dialog is shown before the seek bar listener is attached, because the
                // listener reads the positive button, which exists only once the dialog is shown.
                // The initial setProgress calls above also run before the listener is attached, so
                // they leave the warning and button as they are.
                final AlertDialog dialog =  builder.create();
                dialog.show();

                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener(){
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(seekBar==seekBarLeft) {
                            // Progress divided by 20 gives the gain, e.g. progress 7 gives 0.35
                            // and a label of 35.
                            balance[0] = (float) progress / SEEKBAR_BALANCE_STEPS;
                            tvLeft.setText(getString(R.string.left_balance, (int) (balance[0]*100)));
                        } else {
                            balance[1] = (float) progress / SEEKBAR_BALANCE_STEPS;
                            tvRight.setText(getString(R.string.right_balance, (int) (balance[1]*100)));
                        }
                        // OK stays enabled while at least one side is above zero; both at zero
                        // shows the warning and disables OK, so silence on both sides cannot be
                        // saved.
                        boolean visible = balance[0]!=0 || balance[1]!=0;
                        if(visible)
                            warn.setVisibility(View.GONE);
                        else
                            warn.setVisibility(View.VISIBLE);
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(visible);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                };

                seekBarLeft.setOnSeekBarChangeListener(listener);
                seekBarRight.setOnSeekBarChangeListener(listener);

                break;
            case 45:
                final View popupView2 = View.inflate(this, R.layout.popup_progress, null);
                final SeekBar seekBar = popupView2.findViewById(R.id.popup_seekbar);
                final TextView popupTitle = popupView2.findViewById(R.id.popup_title);
                seekBar.setMax(100);
                // Each progress step is 100 units of transitionTime, so 0 to 100 covers 0 to
                // 10000; e.g. a stored 2500 shows as progress 25.
                seekBar.setProgress((transitionTime/100));
                popupTitle.setText(getString(R.string.audio_transition_time_subtitle, transitionTime));
                popupTitle.setGravity(Gravity.NO_GRAVITY);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The working value follows the bar at once, but it reaches AppData only
                        // through OK.
                        transitionTime = progress*100;
                        popupTitle.setText(getString(R.string.audio_transition_time_subtitle, transitionTime));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                builder.setView(popupView2);
                builder.setTitle(R.string.audio_transition_time);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppData.setTransitionTime(transitionTime);
                        subTitle.setText(getString(R.string.audio_transition_time_subtitle, transitionTime));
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
    public void onUserCheckedChanged(final SmartSwitch smartSwitch, boolean isChecked) {
        final View view = (View) smartSwitch.getParent();
        switch ((int) smartSwitch.getTag()) {
            case 40:
                // The equalizer switch acts on MusicService's effects object directly, and the
                // local flag keeps onResume from reporting it as an outside change.
                MusicService.getMusicFX().setEQEnabled(isChecked);
                eqEnabled = isChecked;
                if(view!=null)
                    ((TextView)view.findViewById(R.id.listSubTitle)).setText(isChecked? R.string.audio_equalizer_enabled:R.string.audio_equalizer_disabled);
                dataChanged = true;
                break;
            case 41:
                // A user turning the visualizer on gets the warning first; turning it off, or a
                // check made by onRequestPermissionsResult, goes to the else branch and is stored
                // directly.
                if(isChecked && !fromApp) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeEngine.getDialogTheme());
                    builder.setTitle(R.string.audio_visualizer);
                    builder.setMessage(R.string.audio_visualizer_warning);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The dialog is dismissed after any button, including OK while the
                            // permission request is still pending, so the switch is unchecked
                            // unless the permission is already held. A later grant checks it again
                            // through onRequestPermissionsResult.
                            if(!permissionGranted)
                                smartSwitch.setChecked(false);
                            fromApp = false;
                        }
                    });

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // With the permission already held the setting is stored here;
                            // otherwise the system request is made and the result arrives in
                            // onRequestPermissionsResult.
                            permissionGranted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                            if (permissionGranted) {
                                AppData.setVisualizerEnabled(true);
                                if (view != null)
                                    ((TextView) view.findViewById(R.id.listSubTitle)).setText(R.string.audio_visualizer_enabled);
                                dataChanged = true;
                            } else {
                                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            smartSwitch.setChecked(false);
                        }
                    });

                    builder.setNeutralButton("Privacy policy", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            smartSwitch.setChecked(false);
                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-policy.example/home"));
                            startActivity(webIntent);
                        }
                    });

                    builder.show();
                } else {
                    // Clearing fromApp here ends the programmatic check started in
                    // onRequestPermissionsResult, so the next user check shows the warning again.
                    AppData.setVisualizerEnabled(isChecked);
                    if (view != null)
                        ((TextView) view.findViewById(R.id.listSubTitle)).setText(isChecked ? R.string.audio_visualizer_enabled : R.string.audio_visualizer_disabled);
                    fromApp = false;
                    dataChanged = true;
                }
                break;
            case 42:
                AppData.setHighPriority(isChecked);
                if(view!=null)
                    ((TextView)view.findViewById(R.id.listSubTitle)).setText(isChecked? R.string.audio_priority_enabled:R.string.audio_priority_disabled);
                dataChanged = true;
                break;
            case 44:
                AppData.setUseTransitions(isChecked);
                dataChanged = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        //Save data and open the equalizer
        AppData.saveData(this);
        Intent equalizerIntent = new Intent(this, EqualizerState.class);
        startActivity(equalizerIntent);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, since the request asks for RECORD_AUDIO alone.
        if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
            AppData.setVisualizerEnabled(true);
            // The visualizer is adapter position 1, and getChildAt counts from the first visible
            // row, so with row 0 at the top the child is index 1.
            Switch vSwitch = listView.getChildAt(1 - listView.getFirstVisiblePosition()).findViewById(R.id.listSwitch);
            // fromApp is set before the switch is checked so that, if that check reaches
            // onUserCheckedChanged, it takes the storing branch instead of reopening the warning.
            fromApp = true;
            vSwitch.setChecked(true);
            dataChanged = true;
        }
    }
}
