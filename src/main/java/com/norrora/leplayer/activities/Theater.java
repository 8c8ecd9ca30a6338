/*
 * Runs the full-screen party-mode player. onCreate loads a queue from the "mode" extra: "autoDJ"
 * builds a 20-song AutoDJ playlist, "playlist" loads the songs of a playlist id, and any other
 * mode keeps the queue already in the player. It then closes at once if no song is current, sets
 * repeat to loop-all and fills the modern layout. From then on, refreshUI moves the seek bar and
 * time text, and updateUI reacts to player messages: 0 resets the length, artist and blurred
 * background, while 1 and 2 redraw the play button. The play, next and previous controls send
 * media-button broadcasts to this app's own package. The userInteraction flag, shared between the
 * seek listener and refreshUI, stops refreshes from fighting a drag.
 */
package com.norrora.leplayer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norrora.leplayer.App;
import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.ArtScroller;
import com.norrora.leplayer.entities.AutoDJ;
import com.norrora.leplayer.entities.CollectionManager;
import com.norrora.leplayer.entities.Playlist;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.entities.TheaterSeekBar;
import com.norrora.leplayer.music.MusicPlayer;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.BitmapManager;
import com.norrora.leplayer.tools.BitmapTools;
import com.norrora.leplayer.tools.MusicHandlerActivity;
import com.norrora.leplayer.tools.ThemeEngine;
import com.norrora.leplayer.tools.VisualizerView;

import java.util.ArrayList;
import java.util.Locale;

public class Theater extends MusicHandlerActivity implements View.OnClickListener {

    /**
     * Size passed to BitmapManager.getAlbumArt for every art lookup; the same bitmap feeds both
     * the album image and the blurred background.
     */
    private final int ART_SIZE = 128;
    /**
     * Radius passed to BitmapTools.blurBitmap, both for the first background in onCreate and for
     * each swap in swapBackground.
     */
    private final int BLUR_RADIUS = 5;
    // Main view components
    private LinearLayout controlsLayout;
    private TheaterSeekBar tsb;
    private SeekBar progressBar;
    private ArtScroller artScroller;
    // Reference time for reaching timeout
    private long timeRef;
    /**
     * When true the time label shows the remaining time (getRemainingString) instead of the
     * position (getSeekPositionString); it is loaded from AppData in onCreate.
     */
    private boolean remainingTime;
    // Milliseconds before hiding the controls after a user event
    private int CONTROLS_TIMEOUT;
    private int CONTROLS_FADEOUT;
    /**
     * Sum of CONTROLS_TIMEOUT and CONTROLS_FADEOUT, both read from integer resources in onCreate.
     */
    private int ANIMATION_TIME;
    /**
     * Picks which view set the methods fill; onCreate sets LAYOUT_MODERN. The artist branches use
     * theater_band_album, theater_incoming and theater_album, and the modern ones use
     * theater_band, artScroller and the blurred background.
     */
    private int layout;
    /**
     * Stays null when the visualizer is disabled in AppData, which is why onClick checks it before
     * each use.
     */
    private VisualizerView visualizer;

    private final int LAYOUT_ARTIST = 0;
    private final int LAYOUT_MODERN = 1;

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch, so refreshUI leaves the bar and
     * time label alone while the user drags.
     */
    private boolean userInteraction;
    private long elapsedTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar = getSupportActionBar();
        actionBar.setTitle("");

        String mode = getIntent().getStringExtra("mode");
        getIntent().getBooleanExtra("loadAll", false);

        // A launch without a mode extra is treated as AutoDJ.
        if( mode == null )
            mode = "autoDJ";

        // "continue" and any unknown mode fall to default and keep whatever queue the player
        // already holds.
        switch( mode ){
            case "autoDJ":
                // AutoDJ is initialised with the content resolver before makePlaylistAI is asked
                // for 20 songs.
                AutoDJ.init(getContentResolver());
                ArrayList<Song> scores = AutoDJ.makePlaylistAI(this, 20);
                Playlist playlist = new Playlist(scores);
                MusicService.getMusicPlayer().setSmartPlaylist(playlist, MusicPlayer.AUTO_DJ );
                break;
            case "playlist":

                // Defaults to -1 when no id extra was sent; that value is passed on unchanged.
                long id = getIntent().getLongExtra("id", -1);
                ArrayList<Song> songs = CollectionManager.getSongsFromPlaylist( getContentResolver(), id );
                // Playback of the loaded songs starts from index 0.
                MusicService.getMusicPlayer().setPlaylist(songs, 0, false);
                break;
            default:
                break;
        }



        // An empty queue (an empty playlist chosen) has no song to show: back to the choices.
        if( App.getPlayer().getCurrentSong() == null ) {
            finish();
            return;
        }

        // Loop-all repeats the whole queue, so the party keeps going after the last song.
        App.getPlayer().onSetRepeatMode( MusicPlayer.LOOP_ALL );

        layout = LAYOUT_MODERN;
        setContentView(R.layout.activity_theater_modern);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        CONTROLS_TIMEOUT = getResources().getInteger(R.integer.theater_controls_timeout);
        CONTROLS_FADEOUT = getResources().getInteger(R.integer.theater_controls_fade);
        // Total time from a user event until the controls finish fading: the wait before fading
        // plus the fade itself.
        ANIMATION_TIME = CONTROLS_TIMEOUT + CONTROLS_FADEOUT;

        // Initializing references and background images
        Song currentSong = App.getPlayer().getCurrentSong();

        ( (TextView)findViewById(R.id.theater_title) ).setText(
                currentSong.getTitle()
        );

        String incomingSongMessage;

        // The next-song text is only built when a song follows the current one. With 5 songs and
        // index 3, 3 < 4, so song 4's artist and title are shown; at index 4 the plain string is
        // used.
        if( App.getPlayer().getCurrentSongId() < App.getPlayer().getPlayList().size()-1 )
            incomingSongMessage =
                getString(R.string.theater_next,
                        App.getPlayer().getSongAt(App.getPlayer().getCurrentSongId() + 1).getArtist(),
                        App.getPlayer().getSongAt(App.getPlayer().getCurrentSongId() + 1).getTitle()
            );
            else
                incomingSongMessage =
                        getString(R.string.theater_next);

        tsb = findViewById(R.id.theater_progress);

        // Fetched once here and reused by whichever layout branch runs below.
        Bitmap art =  BitmapManager.getAlbumArt(
                this,
                currentSong,
                true,
                ART_SIZE
        );


        if( layout == LAYOUT_ARTIST ) {
            ((TextView) findViewById(R.id.theater_band_album)).setText(
                    String.format("%s - %s",
                            currentSong.getArtist(),
                            currentSong.getAlbum())
            );

            ( (TextView)findViewById(R.id.theater_incoming)).setText(
                    incomingSongMessage
            );

            ( (ImageView)findViewById(R.id.theater_album) ).setImageBitmap(
                    art
            );
        }else{
            // Only set in the modern branch; polling and updateUI call it, so they rely on this
            // layout.
            artScroller = findViewById(R.id.theater_scroller );


            // Artist & time

            ( (TextView)findViewById(R.id.theater_band) ).setText(
                    currentSong.getArtist()
            );

            if( !remainingTime )
                tsb.setTime(App.getPlayer().getSeekPositionString());
            else
                tsb.setTime(App.getPlayer().getRemainingString());

            tsb.setDuration(App.getPlayer().getDurationString());

            ( (ImageView)findViewById(R.id.theater_artist) ).setImageBitmap(
                    BitmapTools.blurBitmap(this, art, BLUR_RADIUS)
            );
            // The vote buttons are wired only in the modern layout.
            findViewById(R.id.theater_downvote).setOnClickListener(this);
            findViewById(R.id.theater_upvote).setOnClickListener(this);

        }


        // Progressbar
        int accent = ThemeEngine.accentColor();

        // The bar's units are seconds, because updateUI sets the max to duration/1000 and
        // refreshUI sets progress to position/1000. A song already prepared sends no new-song
        // update, so its length is set here too.
        progressBar = tsb.getSeekBar();
        // Integer division drops the milliseconds: a 215,400 ms song gives a max of 215.
        progressBar.setMax( App.getPlayer().getDuration()/1000 );
        progressBar.setProgressTintList(ColorStateList.valueOf(accent));


        // Progress listener
        tsb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Blocks refreshUI updates so the thumb stays where the user is dragging it.
                userInteraction = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in seconds, the same unit as the max.
                int progress = seekBar.getProgress();
                userInteraction = false;
                // Shows the chosen point at once as minutes and seconds: 215 gives 215/60 = 3 and
                // 215%60 = 35, so "3:35".
                tsb.setTime(String.format(Locale.ENGLISH, "%01d:%02d", progress/60, progress%60 ));
                // The player takes a fraction of the song: dropping at 215 of a 430 max seeks to
                // 0.5.
                MusicService.getMusicPlayer().setProgress((float)progress/(float)seekBar.getMax());
            }
        });

        // Controls
        controlsLayout = findViewById(R.id.theater_controls_layout);
        // Starting point for the controls timeout; each play, next and previous click resets it.
        timeRef = System.currentTimeMillis();

        remainingTime = AppData.isRemainingTime();

        findViewById(R.id.theater_previous).setOnClickListener(this);
        // The play button shows pause while music is already playing when the screen opens.
        findViewById(R.id.theater_play).setOnClickListener(this);
        ( (ImageView)findViewById(R.id.theater_play) ).setImageResource(
                App.getPlayer().isPlaying() ? R.drawable.theater_pause : R.drawable.theater_play
        );
        findViewById(R.id.theater_next).setOnClickListener(this);

        // Visualizer or spacer

        LinearLayout vbl = findViewById(R.id.theater_bottom_layout);
        if( AppData.isVisualizerEnabled() ) {

            // The visualizer uses the accent color for both of its colors, matching the progress
            // tint.
            visualizer = new VisualizerView(this, 32, 7, -1, App.dpToPx(30), accent, accent);
            vbl.addView(visualizer);
            // The visualizer is added to the bottom layout and its wave animation started right
            // away.
            visualizer.waveAnimation();

        }else{

            // With no visualizer, the bottom layout gets a 20 dp bottom margin and keeps its other
            // margins.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vbl.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, App.dpToPx(20));

        }



    }

    /**
     * Handles the internet-use dialog and the equalizer screen; other items go to the parent
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.theater_internet:

                AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeEngine.getDialogTheme());
                builder.setTitle(R.string.allow_internet);

                // Preselects the saved choice; the null listener means a tap only moves the check,
                // and the value is read when OK is pressed.
                builder.setSingleChoiceItems(R.array.use_internet, AppData.getInternetUse(), null);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "which" is the button here, the choice comes from the list
                        int choice = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        // The setting is changed and saved straight away, so it holds after the
                        // app restarts.
                        AppData.setInternetUse(choice);
                        AppData.saveData(Theater.this);
                    }
                });

                // Cancel closes the dialog and leaves the saved setting as it was.
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();

                return true;

            case R.id.theater_eq:

                // Opens EqualizerState on top of the party screen; the party resumes when it
                // closes.
                Intent equalizerIntent = new Intent( this, EqualizerState.class );
                startActivity(equalizerIntent);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_theater, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs on the periodic UI refresh. It moves the bar only while a song is playing and no drag
     * is in progress, using position/1000 to match the max's seconds: 90,500 ms gives 90.
     */
    @Override
    public void refreshUI(){

        // Time since the last control click, measured from timeRef.
        elapsedTime = System.currentTimeMillis()-timeRef;

        if( !userInteraction )
            if( App.getPlayer().getCurrentSong() != null && App.getPlayer().isPlaying() )
                progressBar.setProgress( App.getPlayer().getPosition()/1000 );


        // The label follows the same remaining-or-elapsed choice as onCreate and is left alone
        // during a drag.
        if( !userInteraction && layout == LAYOUT_MODERN )
            if( !remainingTime )
                tsb.setTime(App.getPlayer().getSeekPositionString());
            else
                tsb.setTime(App.getPlayer().getRemainingString());
    }

    /**
     * Forwards the fast poll to the art scroller, which exists only in the modern layout.
     */
    @Override
    public void polling(){
        // Update to 60 fps
        artScroller.update60(this);

    }

    @Override
    protected void onStart() {
        // Screen-on is requested at each start.
        super.onStart();
        // Kept on again each time the party comes back into view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        // Drops keep-screen-on, so the screen can sleep once the activity is no longer visible.
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        super.onStop();
    }

    /**
     * Called with the current song and a message code; the title is refreshed for every message.
     */
    @Override
    public void updateUI( Song currentSong, int message ){

        ( (TextView)findViewById(R.id.theater_title) ).setText(
                currentSong.getTitle()
        );


        // Messages 1 and 2 redraw the play button from the player's real state; other codes leave
        // it.
        switch (message) {
            case 1:
            case 2:
                ( (ImageView)findViewById(R.id.theater_play) ).setImageResource(
                    App.getPlayer().isPlaying() ?
                            R.drawable.theater_pause :
                            R.drawable.theater_play
                );
            default:
                break;
        }

        // Case 0 has no break, so after the new length is set it falls into default, and the
        // layout updates run for every message.
        switch( message ) {
            case 0:

                // A new length is set only on message 0, in the same seconds unit as onCreate.
                progressBar.setMax( App.getPlayer().getDuration()/1000 );

            default:

                if( layout == LAYOUT_ARTIST ) {
                    ((TextView) findViewById(R.id.theater_band_album)).setText(
                            String.format("%s - %s",
                                    currentSong.getArtist(),
                                    currentSong.getAlbum())
                    );

                    String incomingSongMessage;

                    if( App.getPlayer().getCurrentSongId() < App.getPlayer().getPlayList().size()-1 )
                        incomingSongMessage =
                            getString(R.string.theater_next,
                                    App.getPlayer().getSongAt(App.getPlayer().getCurrentSongId() + 1).getArtist(),
                                    App.getPlayer().getSongAt(App.getPlayer().getCurrentSongId() + 1).getTitle()
                        );
                    else
                        incomingSongMessage =
                            getString(R.string.theater_next);

                    ( (TextView)findViewById(R.id.theater_incoming)).setText(
                            incomingSongMessage
                    );

                    Bitmap art =  BitmapManager.getAlbumArt(
                            this,
                            currentSong,
                            true,
                            ART_SIZE
                    );

                    ( (ImageView)findViewById(R.id.theater_album) ).setImageBitmap(
                            art
                    );

                   // In the artist layout the background is swapped on every message, not only on
                   // 0.
                   swapBackground( art );

                }else{

                    // In the modern layout only message 0 reloads artist, time, duration and
                    // background; the scroller below still gets every message.
                    if( message == 0 ) {
                            ((TextView) findViewById(R.id.theater_band)).setText(
                                    currentSong.getArtist()
                            );

                            if (!remainingTime)
                                tsb.setTime(App.getPlayer().getSeekPositionString());
                            else
                                tsb.setTime(App.getPlayer().getRemainingString());


                            tsb.setDuration(App.getPlayer().getDurationString());
                            Bitmap art = BitmapManager.getAlbumArt(
                                    this,
                                    currentSong,
                                    true,
                                    ART_SIZE
                            );

                            swapBackground(art);
                        }

                    // The scroller receives each message code and decides what to redraw.
                    artScroller.updateUI(this, message);

                }
                break;
        }

    }

    /**
     * Blurs the new art off the main thread, then cross-fades. The second image, laid over the
     * first, fades in over 750 ms; at the end its bitmap is copied to the first image and the
     * overlay is hidden again.
     */
    private void swapBackground( Bitmap art ){

        final ImageView theaterBackground;
        final ImageView theaterBackground2;

        theaterBackground = findViewById(R.id.theater_artist);
        theaterBackground2 = findViewById(R.id.theater_artist2);

        // Art is actually passed on to a thread to be blurred
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The blur runs on the worker thread; the views are changed only inside
                // runOnUiThread, as Android requires.
                final Bitmap b = BitmapTools.blurBitmap(Theater.this, art, BLUR_RADIUS);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // First, the new background will be set to the foreground but
                        // invisible
                        theaterBackground2.setImageBitmap(b);
                        // Then, a fade animation will be set
                        AlphaAnimation animation = new AlphaAnimation( 0, 1 );
                        animation.setInterpolator(new AccelerateDecelerateInterpolator());
                        animation.setDuration(750);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                                // The foreground must be turned to visible
                                theaterBackground2.setVisibility(View.VISIBLE);

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                // When animation is end, the bitmap is set to primary background
                                theaterBackground.setImageBitmap(b);
                                // Primary background is again hidden by setting
                                // foreground visibility to gone
                                theaterBackground2.setVisibility(View.GONE);

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        // The fade plays on the overlay; onAnimationStart makes it visible before
                        // its first frame.
                        theaterBackground2.startAnimation(animation);
                    }
                });
            }
        });

        thread.start();

    }

    /**
     * Play, next and previous send ACTION_DOWN media-key broadcasts limited to this app's package,
     * and each click resets timeRef. The alpha check lets taps through in the modern layout and,
     * in the artist layout, only when the controls are fully visible.
     */
    @Override
    public void onClick( View v ){

        switch( v.getId() ) {
            case R.id.theater_play:

                if( layout != LAYOUT_ARTIST || controlsLayout.getAlpha() == 1 ) {

                    // A tap while playing (about to pause) runs the visualizer's animation; a tap
                    // while paused enables it.
                    if( App.getPlayer().isPlaying() && visualizer != null )
                         visualizer.runAnimation();
                    else if( visualizer != null )
                         visualizer.setEnabled(true);

                }

                Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
                i.setPackage(getPackageName());

                i.putExtra(Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                // Play and pause is toggled by the player's media-button handling, not directly
                // here.
                sendBroadcast(i);

                timeRef = System.currentTimeMillis();

                break;

            case R.id.theater_next:

                if( layout != LAYOUT_ARTIST || controlsLayout.getAlpha() == 1 ) {

                Intent y = new Intent(Intent.ACTION_MEDIA_BUTTON);
                y.setPackage(getPackageName());

                y.putExtra(Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                sendBroadcast(y);
                }


                // Resets the timeout even when the alpha check skipped the broadcast.
                timeRef = System.currentTimeMillis();


                break;

            case R.id.theater_previous:

                if( layout != LAYOUT_ARTIST || controlsLayout.getAlpha() == 1 ) {

                    Intent c = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    c.setPackage(getPackageName());

                    c.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));

                    // Set before the broadcast, so the flag is already true when the player
                    // handles the previous key.
                    MusicPlayer.forcePrevious = true;

                    sendBroadcast(c);

                }

                // As with next, the timeout restarts whether or not the key was sent.
                timeRef = System.currentTimeMillis();


                break;

            case R.id.theater_downvote:

                Toast.makeText(this, "You will hear this song less often",
                        Toast.LENGTH_SHORT).show();

                break;

            case R.id.theater_upvote:

                Toast.makeText(this, "You will hear this song more often",
                        Toast.LENGTH_SHORT).show();

                break;

            default:
                break;

        }
    }

    /**
     * Back asks for confirmation; "no" simply dismisses the dialog and the party goes on.
     */
    @Override
    public void onBackPressed(){


        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeEngine.getDialogTheme());
        builder.setTitle("Exit party mode ?");


        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // On "yes" an explicit pause key is sent, so the music stops instead of playing on
                // after the screen closes.
                Intent c = new Intent(Intent.ACTION_MEDIA_BUTTON);
                c.setPackage(getPackageName());

                c.putExtra(Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));

                sendBroadcast(c);
                // Calls the parent's back handling directly, since this override would otherwise
                // show the dialog again.
                Theater.super.onBackPressed();

            }
        });

        builder.setNegativeButton(R.string.no, null);
        builder.show();

    }

}
