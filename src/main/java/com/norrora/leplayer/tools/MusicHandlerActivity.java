/*
 * Base activity for the app's music screens that keeps a mini player in step with the music
 * service. Two loops start in onCreate: a Handler calls refreshUI every 200 ms and a Choreographer
 * frame callback calls polling on every frame. Both loops reschedule themselves until the activity
 * is destroyed, and the useCallBacks flag only decides whether the work runs: it is set in onStart
 * and onResume and cleared in onPause and onStop. Between onStart and onStop a receiver turns the
 * service's "update" and "player" broadcasts into updateUI calls. Subclasses assign miniPlayer and
 * may override updateUI and polling.
 */
package com.norrora.leplayer.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.norrora.leplayer.App;
import com.norrora.leplayer.R;
import com.norrora.leplayer.activities.EqualizerState;
import com.norrora.leplayer.activities.SettingState;
import com.norrora.leplayer.activities.StatState;
import com.norrora.leplayer.activities.TheaterIntro;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.music.ClientInterface;
import com.norrora.leplayer.music.MusicPlayer;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.players.LePlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class MusicHandlerActivity extends AppCompatActivity implements ClientInterface {

    protected ActionBar actionBar;
    private ServiceBroadcastReceiver serviceBroadcastReceiver;
    /**
     * Left null by this class; every use is null-checked, so a screen without a mini player skips
     * all mini player refreshes.
     */
    public MiniPlayer miniPlayer;
    /**
     * Shared gate read by both refresh loops; it only suppresses work and never stops the loops
     * themselves.
     */
    private boolean useCallBacks;
    private Handler handler;
    private Choreographer choreographer;
    private Choreographer.FrameCallback callback;
    public static boolean firstStart = true;

    private final int REFRESH_MILLI = 200;

    protected final int ALL_ALBUM_TAG=-1;

    /**
     * Both loops are started here once per activity instance, so they keep posting until it is
     * destroyed; only useCallBacks controls what they do.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useCallBacks = true;
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (useCallBacks)
                    refreshUI();
                // Re-posting itself after each run turns the one-shot postDelayed into a repeating
                // 200 ms timer, which ends with the activity.
                if (!isDestroyed())
                    handler.postDelayed(this, REFRESH_MILLI);
            }
        }, REFRESH_MILLI);

        choreographer = Choreographer.getInstance();
        callback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                if (useCallBacks)
                    polling();
                // Frame callbacks fire once, so re-posting keeps polling running on every frame
                // until the activity is destroyed.
                if (!isDestroyed())
                    choreographer.postFrameCallback(callback);
            }
        };
        choreographer.postFrameCallback(callback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.equalizer:
                startActivity(new Intent(this, EqualizerState.class));
                return true;
            case R.id.settings:
                startActivity(new Intent(this, SettingState.class));
                return true;
            case R.id.stats:
                startActivity(new Intent(this, StatState.class));
                return true;
            case R.id.auto_shutdown:
                // Builds the shutdown timer dialog: the hours picker gives 0 to 11 hours and the
                // minutes picker gives 5-minute steps, and the label shows the resulting stop
                // time.
                AlertDialog.Builder timerDialog = new AlertDialog.Builder(this, ThemeEngine.getDialogTheme());
                timerDialog.setTitle(R.string.popup_timer_menu);
                View v = View.inflate(this, R.layout.popup_shutdown_timer, null);
                NumberPicker hours = v.findViewById(R.id.popup_timer_hours);
                NumberPicker minutes = v.findViewById(R.id.popup_timer_minutes);
                TextView triggerTime = v.findViewById(R.id.popup_timer_shutdown_hour);
                String format = "HH:mm";
                Calendar now = Calendar.getInstance();
                // The default label is now + 10 minutes, which matches the minutes picker starting
                // at index 2, displayed as "10".
                now.add(Calendar.MINUTE, 10);
                triggerTime.setText(getString(R.string.popup_timer_stop_time, new SimpleDateFormat(format, Locale.getDefault()).format(now.getTime())));
                hours.setMinValue(0);
                hours.setMaxValue(11);
                minutes.setMinValue(0);
                minutes.setMaxValue(11);
                // The minutes picker stores an index from 0 to 11, and these strings only relabel
                // it, so the real minute count is index * 5.
                minutes.setDisplayedValues(new String[]{"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"});
                minutes.setValue(2);
                NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                        Calendar now = Calendar.getInstance();
                        now.add(Calendar.HOUR, hours.getValue());
                        now.add(Calendar.MINUTE, minutes.getValue() * 5);
                        String val = new SimpleDateFormat(format, Locale.getDefault()).format(now.getTime());
                        triggerTime.setText(getString(R.string.popup_timer_stop_time, val));
                    }
                };
                hours.setOnValueChangedListener(changeListener);
                minutes.setOnValueChangedListener(changeListener);
                timerDialog.setView(v);
                // Enable stops the music once the picked hours and minutes have passed.
                timerDialog.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (App.getPlayer() != null)
                                    App.getPlayer().onStop();
                            }
                        }, (hours.getValue() * 60 + minutes.getValue() * 5) * 60000L);
                    }
                });
                timerDialog.show();
                return true;
            case R.id.party:
                startActivity(new Intent(this, TheaterIntro.class));
                return true;
            case R.id.exit:
                AlertDialog.Builder exitDialog = new AlertDialog.Builder(this, ThemeEngine.getDialogTheme());
                exitDialog.setTitle(R.string.exit_app);
                exitDialog.setMessage(R.string.exit_warning);
                exitDialog.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // The stop key is sent as a media button broadcast limited to this
                        // package, so only the app's own receivers get it. This happens before the
                        // service is stopped and every activity in the task is finished.
                        Intent close = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        close.setPackage(getPackageName());
                        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
                        close.putExtra(Intent.EXTRA_KEY_EVENT, event);
                        sendBroadcast(close);
                        Intent msIntent = new Intent(MusicHandlerActivity.this, MusicService.class);
                        getApplicationContext().stopService(msIntent);
                        finishAffinity();
                    }
                });
                exitDialog.setNegativeButton(R.string.stay, null);
                exitDialog.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void initView(View v, View.OnClickListener clickListener){
        // The view must be a TextView or the cast throws; the first relative compound drawable,
        // the start one, is tinted only when it is present.
        TextView button=(TextView)v;
        button.setTextColor(ThemeEngine.getTextColor());
        button.setOnClickListener(clickListener);
        if(button.getCompoundDrawablesRelative()[0]!=null){
            button.getCompoundDrawablesRelative()[0].setTintList(ColorStateList.valueOf(ThemeEngine.getIconTint()));
        }
    }

    protected String getPlural(int tag, int count){
        // count is passed both to choose the plural form and as the format argument, so a
        // placeholder in the string shows the same number.
        return getResources().getQuantityString(tag, count, count);
    }

    protected int getInt(int value){
        return getResources().getInteger(value);
    }

    @Override
    protected void onStart() {
        super.onStart();
        useCallBacks = true;

        // A new receiver is registered on every start and unregistered in onStop, so the pair must
        // stay balanced. startService makes sure the service is running while the screen is
        // visible.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norrora.leplayer.MusicService.update");
        filter.addAction("com.norrora.leplayer.MusicService.player");
        serviceBroadcastReceiver = new ServiceBroadcastReceiver();
        registerReceiver(serviceBroadcastReceiver, filter);
        startService(new Intent(this, MusicService.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
        useCallBacks = false;

        unregisterReceiver(serviceBroadcastReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        useCallBacks = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        useCallBacks = true;
        // Re-syncs the mini player when the screen returns, because broadcasts sent while stopped
        // were not received. The theme is re-applied in case it changed on another screen.
        if (miniPlayer != null) {
            // The player may be null, so it is tested before updateFull; with no current song the
            // mini player says so.
            if (App.getPlayer() != null && (App.getPlayer().isSongLoaded() || App.getPlayer().getCurrentSong() == null))
                miniPlayer.updateFull(this);
            miniPlayer.applyTheme();
        }
    }

    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public boolean isPortrait(){
        return getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void updateUI(Song song, int updateFlag) {
        if (miniPlayer != null) {
            // Only these flag values trigger a full mini player update here, so the FLAG_RANDOM
            // and FLAG_REPEAT that the receiver produces do nothing unless a subclass overrides
            // this method.
            if ((updateFlag == MusicService.FLAG_PREPARED)
                    || (updateFlag == MusicService.FLAG_PLAY)
                    || (updateFlag == MusicService.FLAG_PAUSE)
                    || (updateFlag == MusicService.FLAG_RESET)) {
                miniPlayer.updateFull(this);
            }

        }
    }

    @Override
    public void refreshUI() {
        if (miniPlayer != null) {
            miniPlayer.update();
            // When the mini player's flag is set and a song is current, the full player activity
            // is opened; this check repeats on every 200 ms tick.
            if (miniPlayer.checkFlag() && App.getPlayer().getCurrentSong() != null)
                LePlayer.startPlayerActivity(this);
        }
    }

    /**
     * Runs every frame while callbacks are enabled; empty here so that subclasses can add
     * per-frame work.
     */
    @Override
    public void polling() {
    }

    public class ServiceBroadcastReceiver extends BroadcastReceiver {

        public ServiceBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored. A missing "flag" extra defaults to 0,
            // which for "update" causes a full refresh.
            if (intent.getAction() == null)
                return;
            if (intent.getAction().equals("com.norrora.leplayer.MusicService.update")) {
                Song song = intent.getParcelableExtra("song");
                int flag = intent.getIntExtra("flag", 0);
                updateUI(song, flag);
            } else if (intent.getAction().equals("com.norrora.leplayer.MusicService.player")) {
                Song song = intent.getParcelableExtra("song");
                int flag = intent.getIntExtra("flag", 0);
                // "player" broadcasts are remapped to the update flags; any other flag is dropped.
                if (flag == MusicPlayer.PLAYER_RANDOM)
                    updateUI(song, MusicService.FLAG_RANDOM);
                else if (flag == MusicPlayer.PLAYER_REPEAT)
                    updateUI(song, MusicService.FLAG_REPEAT);
            }
        }
    }
}
