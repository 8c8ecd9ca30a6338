/*
 * Home screen showing every artist from the song collection as a square card in a three-column
 * grid; tapping a card opens AlbumPicker for that artist. The storage permission is requested at
 * start. The grid is built when the window first gains focus, when the base layout has a measured
 * width, or after the layout that follows the permission grant, and the ready flag keeps the focus
 * handler from building it again. The options menu plays every song in artist and album order,
 * optionally shuffled, stops the music service and closes the app, or opens the settings, stats,
 * equalizer and party screens.
 */
package com.norrora.leplayer.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.Album;
import com.norrora.leplayer.entities.Artist;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.entities.SongCollection;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.players.LePlayer;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.MusicHandlerActivity;

import java.util.ArrayList;

public class MainActivity extends MusicHandlerActivity {

    /**
     * Identifies this screen's permission request so onRequestPermissionsResult can recognise its
     * answer.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 159;

    /**
     * Set true at the end of setUpGrid; after that, focus changes no longer add cards. A grant
     * clears it for the fresh layout.
     */
    private boolean ready = false;
    /**
     * Loaded in onCreate, before the permission check, and again after a grant; the grid and "play
     * all" both use this list.
     */
    private ArrayList<Artist> artists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppData.initNewInstance(this);

        artists = SongCollection.getArtists(getContentResolver());
        actionBar = getSupportActionBar();
        // Semi-transparent black: an alpha of 128 out of 255 is about half opacity.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.argb(128, 0, 0, 0)));

        //get permissions
        if (!hasPermission()) {
            ask();
        }
        // The layout is set whether or not permission is held; the grid is filled later.
        setUpUI();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the first gain of focus before the grid exists builds it; the base layout's
        // measured width is needed, and it is known only after layout.
        if (!hasFocus || ready) {
            return;
        }

        setUpGrid();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()){
            case R.id.playAll:
            case R.id.random:
                //play every song, shuffled when "random" was chosen
                ArrayList<Song> songs = new ArrayList<>();
                // Songs are gathered artist by artist and album by album, in the order the
                // collection returns them.
                for (Artist a: artists) {
                    for (Album album: a.getAlbums()) {
                        songs.addAll(album.getSongs());
                    }
                }

                // Both items build the same list, start at index 0 and differ only in the shuffle
                // flag.
                MusicService.getMusicPlayer().setPlaylist(songs, 0, item.getItemId() == R.id.random);
                LePlayer.startPlayerActivity(this);
                return true;
            case R.id.exit:
                // stop the music service
                intent = new Intent(this,MusicService.class);
                // Stops the music service, then finishAffinity finishes this activity and the ones
                // below it in the task.
                stopService(intent);
                finishAffinity();
                return true;
            case R.id.settings:
                intent = new Intent(this,SettingState.class);
                startActivity(intent);
                return true;
            case R.id.stats:
                intent = new Intent(this,StatState.class);
                startActivity(intent);
                return true;
            case R.id.equalizer:
                intent = new Intent(this,EqualizerState.class);
                startActivity(intent);
                return true;
            case R.id.party:
                intent = new Intent(this,Theater.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // An empty grantResults array, as when the request is cancelled, counts as a denial
            // and nothing is rebuilt.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The full read replaces the artist-only list that was read without the permission.
                artists = SongCollection.getFullCollection(getContentResolver());
                setUpUI();
                // The fresh layout has no width until it is laid out, so its grid is built then,
                // or on the focus that comes first after its layout.
                ready = false;
                findViewById(R.id.baseLayout).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!ready) setUpGrid();
                    }
                });
            }
        } else {
            // Other request codes go to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void setUpGrid() {
        final int N = artists.size();

        // Find the grid layout, 3 columns.
        GridLayout mainGrid = findViewById(R.id.grid);
        mainGrid.setColumnCount(3);

        // Create the thumblayout
        for (int i = 0; i < N; i++) {

            final String title = artists.get(i).getName();
            // The value sent is the artist's id; AlbumPicker receives it under "artistId".
            final long artistId = artists.get(i).getId();
            // Each card gets its own Intent, captured by its click listener.
            final Intent intent = new Intent(this, AlbumPicker.class);

            GridLayout.LayoutParams lp;
            View artist_card = View.inflate(this, R.layout.artist_card, null);

            // Prepare the onclicklistener
            artist_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intent.putExtra("artistId", artistId);
                    startActivity(intent);
                }
            });
            TextView name = artist_card.findViewById(R.id.artistName);
            name.setText(title);

            View baseLayout = findViewById(R.id.baseLayout);
            // Read again on every pass; it is 0 if the layout has not been measured yet.
            int width = baseLayout.getMeasuredWidth();

            lp = new GridLayout.LayoutParams();

            // Makes each card a square one third of the width; 1080 px gives 360 px, and integer
            // division drops the remainder, so 1000 px gives 333.
            lp.height = lp.width = (1 * width / 3);
            // Add the view
            mainGrid.addView(artist_card, lp);
        }
        ready = true;
    }

    public boolean hasPermission() {
        // Checks through the application context; checkSelfPermission on a Context exists from API
        // 23.
        return this.getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void ask() {
        // Requests only if the permission is still missing; the answer arrives later in
        // onRequestPermissionsResult.
        if (this.getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    private void setUpUI() {
        // Replaces the whole content view; it is called both in onCreate and after a grant, so the
        // grid is built on a fresh layout.
        setContentView(R.layout.activity_main);
    }
}
