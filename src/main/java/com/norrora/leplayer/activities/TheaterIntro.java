package com.norrora.leplayer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.CollectionManager;
import com.norrora.leplayer.entities.Playlist;
import com.norrora.leplayer.tools.MusicHandlerActivity;
import com.norrora.leplayer.tools.ThemeEngine;

import java.util.ArrayList;

/**
 * Intro screen. It plays the logo video on a TextureView, then either goes straight into Theater
 * with AutoDJ or shows the mode choices.
 */
public class TheaterIntro extends MusicHandlerActivity implements View.OnClickListener,
        MediaPlayer.OnCompletionListener{

    private ImageView background;
    private LinearLayout layout;
    private TextureView logo;
    private boolean autoStart;
    /** The clip's player and the surface it draws on; both go with the texture. */
    private MediaPlayer mp;
    private Surface s;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize layout & window
        setContentView( R.layout.activity_theater_intro );
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Get the parameter if we need to to skip the intro screen
        autoStart = getIntent().getBooleanExtra("loadAll", false);


        // Get references & set listeners to layouts
        LinearLayout playlist = findViewById(R.id.theater_select_playlist);
        LinearLayout autoDJ = findViewById(R.id.theater_select_autodj);
        LinearLayout artist = findViewById(R.id.theater_select_artist);

        playlist.setOnClickListener(this);
        autoDJ.setOnClickListener(this);
        artist.setOnClickListener(this);


        // Set a references to background & layout for the animation
        background = findViewById(R.id.theater_intro_background);
        layout = findViewById(R.id.theater_intro_layout);
        logo = findViewById(R.id.theater_animation);



        // The video can only start once the texture's surface exists, so the player is created in
        // this callback rather than in onCreate.
        logo.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

                try {

                    mp = new MediaPlayer();
                    // The clip is loaded from the app's raw resources through an android.resource
                    // URI built from the package name.
                    mp.setDataSource(TheaterIntro.this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.norrora_hdpi) );

                    s = new Surface(surface);
                    mp.setSurface(s);
                    // prepare() is synchronous, so start() runs only after it returns. A failure
                    // at any step is printed and the intro goes on as if the clip had ended.
                    mp.prepare();
                    mp.setOnCompletionListener(TheaterIntro.this);
                    mp.start();

                }catch (Exception ex){

                    ex.printStackTrace();
                    onCompletion(mp);

                }

            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                return;
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Nothing draws on the texture any more: the clip's player and surface are
                // released, and returning true lets the view release the texture. A new texture
                // plays the clip again.
                if (mp != null)
                    mp.release();
                if (s != null)
                    s.release();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {


            }
        });


    }

    // Called when the intro animation has finished playing
    @Override
    public void onCompletion( MediaPlayer mp ){

        // Runs when the logo clip ends. It either goes straight on or reveals the mode selection.
        if( autoStart ){
            // Skip the mode selection and start AutoDJ directly
            Intent theaterIntent = new Intent( this, Theater.class );


            theaterIntent.putExtra("mode", "autoDJ" );
            theaterIntent.putExtra("loadAll", true);

            startActivity( theaterIntent );
            // Then simply overrideAnimation to fade in/fade out
            overridePendingTransition( R.anim.fade_in, R.anim.fade_out );
            // With no choice to come back to, leaving party mode goes back past the intro
            finish();

        }else{
            // At the end of the animation, user can choose the mode
            AlphaAnimation firstAppear = new AlphaAnimation(0, 1);
            firstAppear.setInterpolator(new AccelerateInterpolator());
            firstAppear.setDuration(1000);

            AlphaAnimation disappear = new AlphaAnimation(1, 0);
            disappear.setInterpolator(new AccelerateInterpolator());
            disappear.setDuration(1000);

            disappear.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    logo.setVisibility(View.GONE);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // The views are made visible before their fade-in starts, otherwise the animation
            // would run on hidden views.
            background.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
            // The logo fades out while the choices fade in. It is only set to GONE when its fade
            // ends.
            logo.startAnimation(disappear);
            layout.startAnimation(firstAppear);
            // Background and layout share one animation object, so they fade in together.
            background.startAnimation(firstAppear);

        }

    }

    // Method to handle both playlist, artist, autoDJ clicks
    @Override
    public void onClick( View v ) {

        // Intent object is sent to all intents
        Intent theaterIntent = new Intent( this, Theater.class );

        switch( v.getId() ) {

            case R.id.theater_select_playlist:
                // Get the playlist
                final ArrayList<Playlist> playlists = CollectionManager.fetchPlaylists(this, false, null);

                // If there is any
                if( playlists.size() > 0 ) {

                    // An array adapter is created in order to show dialog with string
                    // representing playlists names
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);

                    // Adapter positions match the list indices, so "which" in the dialog callback
                    // indexes straight into playlists.
                    for (int i = 0; i < playlists.size(); i++)
                        arrayAdapter.add(playlists.get(i).getName());

                    // Dialog is formed, then shown to user
                    AlertDialog.Builder theaterSelectPlaylistBuilder = new AlertDialog.Builder(this, ThemeEngine.getDialogTheme());
                    theaterSelectPlaylistBuilder.setTitle(R.string.playlists);

                    theaterSelectPlaylistBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The selected playlist id tells Theater which playlist to load
                            theaterIntent.putExtra("mode", "playlist" );
                            theaterIntent.putExtra("id", playlists.get(which).getId() );
                            // Then start new activity
                            startActivity(theaterIntent);
                        }
                    });

                    theaterSelectPlaylistBuilder.show();

                }else{
                    // No playlist found: offer AutoDJ instead
                    AlertDialog.Builder noPlaylist = new AlertDialog.Builder(this, ThemeEngine.getDialogTheme());
                    noPlaylist.setTitle(R.string.playlists);
                    noPlaylist.setMessage("\nNo playlist found on your device.\n" +
                            "Do you want to start party mode and let the app choose the best songs for you ?");

                    noPlaylist.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Say yes to party, use mode autoDJ
                            theaterIntent.putExtra("mode", "autoDJ" );
                            startActivity( theaterIntent );

                        }
                    });

                    noPlaylist.setNegativeButton(R.string.no, null );
                    noPlaylist.show();
                }

                break;

            case R.id.theater_select_autodj:
                // Activity is launched immediately
                theaterIntent.putExtra("mode", "autoDJ");
                startActivity( theaterIntent );
                break;

            case R.id.theater_select_artist:
                // Party mode "continue", keeps the current playlist
                theaterIntent.putExtra("mode", "continue");
                startActivity( theaterIntent );
                break;

            default:
                break;
        }

    }


}
