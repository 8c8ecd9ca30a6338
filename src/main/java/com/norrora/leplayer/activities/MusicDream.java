/*
 * Runs a screensaver that shows what the music player is doing, handing the drawing to one of
 * three Dream layouts chosen in saved screensaver settings. When the window attaches it either
 * starts the music service and shows a loading view, or plays a fading splash whose end builds the
 * chosen Dream. While dreaming, a TimeAnimator forwards each frame's elapsed time to the Dream,
 * and the player pushes song changes through updateUI. The Dream pulls bitmaps, battery level,
 * screen size and settings back through the request and get methods.
 */
package com.norrora.leplayer.activities;

import android.animation.TimeAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Build;
import android.service.dreams.DreamService;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrora.leplayer.App;
import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.AutoDJ;
import com.norrora.leplayer.entities.CollectionManager;
import com.norrora.leplayer.entities.Playlist;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.music.ClientInterface;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.BitmapManager;
import com.norrora.leplayer.tools.BitmapTools;
import com.norrora.leplayer.tools.Dream;
import com.norrora.leplayer.tools.PreferenceTool;
import com.norrora.leplayer.tools.ThemeEngine;

public class MusicDream extends DreamService implements TimeAnimator.TimeListener, Dream.DreamInterface, ClientInterface{

    private SharedPreferences prefs;
    private PreferenceTool userData;
    private Dream currentDream;
    protected TimeAnimator animator;
    protected Song currentSong;
    /**
     * Layout index read from the screensaver settings on attach; initDream maps 0, 1 and 2 to the
     * album, ribbon and minimalist dreams.
     */
    protected int activeLayout;
    /**
     * Holds whichever bitmap was requested last, album art or artist picture, and is dropped on
     * detach.
     */
    protected Bitmap albumArt;
    protected Bitmap blurry;
    /** True while the loading view waits for the started service's player. */
    private boolean loading;
    /** Hands the music service's update broadcasts (song, flag) to updateUI. */
    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI((Song) intent.getParcelableExtra("song"), intent.getIntExtra("flag", 0));
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Interactive so touches and key presses reach the views rather than ending the dream.
        setInteractive(true);
        setFullscreen(true);
        // Shared app data, theme and AutoDJ are set up here, before any Dream reads them.
        AppData.initNewInstance(this);
        ThemeEngine.setTheme(this);
        AutoDJ.init(getContentResolver());

        prefs = getSharedPreferences("screensaver_settings", Context.MODE_PRIVATE);
        userData = new PreferenceTool(prefs);
        activeLayout = userData.layoutId;
        registerReceiver(serviceReceiver, new IntentFilter("com.norrora.leplayer.MusicService.update"));

        // Without a player the loading layout stays up while the service starts; from Android O a
        // service started from here must be a foreground service.
        if(App.getPlayer() != null){
            splashScreen();
        }else{
            setContentView(R.layout.dream_loading);
            loading = true;
            // trying to start service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, MusicService.class));
            } else {
                startService(new Intent(this, MusicService.class));
            }
        }
    }


    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        // Created here and ended in onDreamingStopped; each tick hands deltaTime to the current
        // Dream.
        animator = new TimeAnimator();
        animator.setTimeListener(this);
        animator.start();
    }

    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();
        animator.end();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterReceiver(serviceReceiver);
        // currentDream is null when the dream never got past the loading view or splash.
        if(currentDream != null) currentDream.disposeDream();
        albumArt = null;
        blurry = null;
    }

    @Override
    public void updateUI(final Song song, final int mode) {
        // send event to dream
        currentSong = song;
        // The song is kept even before a Dream exists, so later art requests use it.
        if(currentDream != null) currentDream.onPlayerEvent(song, mode);
    }

    @Override
    public void polling() {
        // not used
    }

    @Override
    public void refreshUI() {
        // not used
    }

    @Override
    public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
        // deltaTime is the milliseconds since the previous frame.
        if(currentDream != null) currentDream.update(deltaTime);
        // Once the started service has made the player, the splash and the chosen Dream follow.
        else if(loading && App.getPlayer() != null) {
            loading = false;
            splashScreen();
        }
    }

    private void splashScreen(){
        setContentView(R.layout.activity_app);

        LinearLayout content = findViewById(R.id.app_layout);
        TextView title = findViewById(R.id.app_label);


        title.setText(R.string.app_name_saver);

        // create anim settings and play
        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setInterpolator(new AccelerateInterpolator());

        // duration and delay come from integer resources
        anim.setDuration(getResources().getInteger(R.integer.dream_shared_splash_duration));
        anim.setStartOffset(getResources().getInteger(R.integer.dream_shared_splash_delay));
        // The Dream is built only once the fade-out ends, so the splash is fully gone before its
        // layout is replaced.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation anim) {
                // init the right dream
                initDream();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        content.startAnimation(anim);
    }

    private void initDream(){
        switch (activeLayout){
            case 0:
                currentDream = new MusicDreamAlbum(this, this);
                break;

            case 1:
                currentDream = new MusicDreamRibbon(this, this);
                break;

            case 2:
                currentDream = new MusicDreamMinimalist(this, this);
                break;

            default:
        }

        // The Dream supplies its own root view.
        setContentView(currentDream.initView(this));
        currentSong = MusicService.getMusicPlayer().getCurrentSong();

        // if songs is null - we restore from previous session
        if(currentSong == null) {
            Log.d("LP - MusicDream", "Restoring session");
            // Falls back to the last played song id saved by the app.
            long previousId = AppData.getLastPlayedSongId();
            // The saved queue is loaded paused at its position, so the shown song plays.
            Playlist previousSession = AppData.getPlaylistPreviousSession(this);
            if (previousSession.getSongCount() > 0)
                MusicService.getMusicPlayer().restoreSession(this, previousSession, previousId, AppData.getLastSongPosition());

            // get previous song if any
            currentSong = CollectionManager.findSong(getContentResolver(), previousId);
        }

        // The Dream is started before its first view update.
        currentDream.dreamStarted();
        updateDreamView(currentSong);
    }
    private void updateDreamView(Song song){
        Log.d("LP - DreamService", "Updating UI");
        currentDream.updateView(song);
    }

    @Override
    public int requestBatteryLevel() {
        // Stays -1 when the battery service is unavailable; otherwise it becomes the remaining
        // charge in percent.
        int level = -1;

        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);

        if(bm != null) {
            level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }

        return level;
    }

    @Override
    public Bitmap requestAlbumArt() {
        // Overwrites albumArt, which requestArtistPicture also writes.
        albumArt = BitmapManager.getAlbumArt(this, currentSong, true, -1);
        return albumArt;
    }

    @Override
    public Bitmap requestArtistPicture() {
        if(currentSong != null) {
            albumArt = BitmapManager.getArtistPicture(this, currentSong.getArtist(), true, false, -1);
        }else{
            // Without a current song a default picture is loaded instead of an artist's.
            albumArt = BitmapManager.getDefaultPicture(this, 0,
                    true, false, -1);
        }

        return albumArt;
    }

    @Override
    public @Nullable Bitmap requestBlurryArt(Bitmap b) {
        if(b != null) {
            // A null source yields null, as the annotation allows.
            blurry = BitmapTools.blurBitmap(this, b, 1);
        }else{
            blurry = null;
        }

        return blurry;
    }

    @Override
    public PreferenceTool getSettings() {
        return userData;
    }

    @Override
    public int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    @Override
    public int getScreenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    @Override
    public void sendButtonBroadcast(int keycode) {
        // Only a key-down event is sent, and only to receivers in this package, so the app's own
        // media button handling acts on it.
        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
        i.setPackage(getPackageName());
        KeyEvent pressedEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keycode);
        i.putExtra(Intent.EXTRA_KEY_EVENT, pressedEvent);
        sendBroadcast(i);
    }
}
