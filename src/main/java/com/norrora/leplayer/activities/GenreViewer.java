/*
 * Shows the songs of one genre, passed in the launching Intent as a name and an id, as a list
 * under a header with the genre name, song count and total length. The songs are fetched once into
 * a Playlist that the list adapter, the floating play/shuffle menu, list item clicks and the
 * options menu all share. A tap hands that playlist to the music service's player with a start
 * index and a shuffle flag, then opens a player screen. The floating menu is closed on scroll, on
 * menu use and on back, and a back press only leaves the screen once that menu is closed.
 */
package com.norrora.leplayer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.CollectionManager;
import com.norrora.leplayer.entities.Playlist;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.players.LePlayer;
import com.norrora.leplayer.players.PlayerNewRoot;
import com.norrora.leplayer.tools.BitmapManager;
import com.norrora.leplayer.tools.ListAdapter;
import com.norrora.leplayer.tools.MiniPlayer;
import com.norrora.leplayer.tools.MusicHandlerActivity;
import com.norrora.leplayer.tools.PlaylistUtilities;
import com.norrora.leplayer.tools.ThemeEngine;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.Locale;

public class GenreViewer extends MusicHandlerActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Built once in onCreate from the genre's songs and read by every handler afterwards; it stays
     * null when no genre id was passed.
     */
    private Playlist playlist;
    /**
     * Assigned only after the scroll listener is registered and after the early return, which is
     * why the scroll, menu and back handlers check it for null.
     */
    private FloatingActionMenu playButton;
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_playlist);
        ThemeEngine.paintWindow(this);
        Intent intent = getIntent();
        String genreName = intent.getStringExtra("genreName");
        // -1 is the default returned when the extra is absent, and it is treated as "no genre".
        long genreId = intent.getLongExtra("genreId",-1);

        // Returns after the layout and window paint are applied but before the toolbar, list and
        // buttons are set up, so playlist and playButton stay null.
        if (genreId == -1)
            return;

        // The order of this list is the order shown on screen and the index used when an item is
        // clicked.
        ArrayList<Song> songs = CollectionManager.findSongsWithGenre(getContentResolver(), genreId);
        playlist = new Playlist(songs);
        playlist.setName(genreName);

        //----------------------ACTIONBAR----------------------
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // actionBar and miniPlayer are not declared here; they come from MusicHandlerActivity.
        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.genre);
        actionBar.setDisplayHomeAsUpEnabled(true);

        miniPlayer = findViewById(R.id.mini_player);

        int songNumber = playlist.getSongCount();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        TextView name = findViewById(R.id.playlist_name);
        name.setText(playlist.getName());
        TextView counter = findViewById(R.id.playlist_song_count);
        counter.setText(getPlural(R.plurals.songs_plural, songNumber));
        // Song durations are summed as int milliseconds.
        int totalDuration = 0;
        for (Song s : playlist.getSongs())
            totalDuration = totalDuration + s.getDuration();
        TextView duration = findViewById(R.id.playlist_duration);
        // Formats milliseconds as minutes:seconds with minutes left uncapped; 185000 ms gives
        // 185000/60000 = 3 and 185 % 60 = 5, so "3:05", and 3700000 ms gives "61:40".
        duration.setText(String.format(Locale.ENGLISH, "%d:%02d",
                totalDuration / 60000,
                (totalDuration / 1000) % 60));

        // Four parallel arrays where index i is the same song in each, matching the playlist index
        // so a list position maps straight to a playlist position.
        String[] titles = new String[songNumber];
        String[] artists = new String[songNumber];
        int[] durations = new int[songNumber];
        Bitmap[] albumArts = new Bitmap[songNumber];
        for (int i = 0; i < songNumber; i++) {

            Song song = playlist.getSongs().get(i);

            titles[i] = song.getTitle();
            artists[i] = song.getArtist();
            durations[i] = song.getDuration();
            // Every thumbnail is loaded up front, before the list is shown; getDimension returns
            // pixels as a float, and the cast truncates it.
            albumArts[i] = BitmapManager.getAlbumArt(this,song, false, (int)getResources().getDimension(R.dimen.item_main_thumb));
        }

        lv = findViewById(R.id.playlist_list);
        ListAdapter adapter = new ListAdapter(this,titles,artists,durations,albumArts);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        // Both callbacks close the floating menu with animation, so any list movement folds it
        // away.
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (playButton != null)
                    playButton.close(true);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (playButton != null)
                    playButton.close(true);
            }
        });

        int accentColor = ThemeEngine.accentColor();
        int iconColor = ThemeEngine.getIconTint();

        playButton = findViewById(R.id.playlist_fab);
        playButton.setMenuButtonColorNormal(accentColor);
        playButton.setMenuButtonColorPressed(accentColor);
        // Lets a tap outside the expanded menu close it.
        playButton.setClosedOnTouchOutside(true);
        // Tints the menu icon so both the button colour and the icon colour come from ThemeEngine.
        playButton.getMenuIconView().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        FloatingActionButton lePlayButton = findViewById(R.id.playlist_fab_action_play);
        Drawable pIcon = getResources().getDrawable(R.drawable.player_play,null);
        pIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        lePlayButton.setColorNormal(accentColor);
        lePlayButton.setColorPressed(accentColor);
        lePlayButton.setImageDrawable(pIcon);
        // The play and shuffle buttons share onClick, which tells them apart by view id.
        lePlayButton.setOnClickListener(this);
        FloatingActionButton shuffleButton = findViewById(R.id.playlist_fab_action_random);
        Drawable sIcon = getResources().getDrawable(R.drawable.random,null);
        sIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        shuffleButton.setColorNormal(accentColor);
        shuffleButton.setColorPressed(accentColor);
        shuffleButton.setImageDrawable(sIcon);
        shuffleButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closes the floating menu before any menu item is handled.
        if (playButton != null)
            playButton.close(true);
        // Handle all possible menu events
        AlertDialog.Builder builder = new AlertDialog.Builder(this,ThemeEngine.getDialogTheme());
        switch (item.getItemId()) {
            // Deletion asks for confirmation first; on yes it deletes by the playlist's id and
            // then leaves the screen through onBackPressed.
            case R.id.menu_playlist_delete:
                builder.setTitle("Delete playlist");
                builder.setMessage("Are you sure to delete '"+playlist.getName()+"' ?");
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlaylistUtilities.deletePlaylist(getContentResolver(),playlist.getId());
                        onBackPressed();
                    }
                });
                builder.setNegativeButton(R.string.no, null);
                builder.show();
                return true;
            case R.id.menu_playlist_rename:
                break;
            case R.id.menu_playlist_save:

                builder.setTitle("Save playlist");
                View saveView = View.inflate(this,R.layout.popup_save_playlist,null);
                TextView songSum = saveView.findViewById(R.id.popup_playlist_count);
                final TextInputEditText input = saveView.findViewById(R.id.popup_playlist_input);

                // The count is formatted with the device locale, unlike the duration header.
                songSum.setText(String.format(Locale.getDefault(),"%d new songs",playlist.getSongCount()));

                input.setHint("New playlist");

                builder.setView(saveView);
                builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty input falls back to the name "New playlist"; the chosen name
                        // also replaces the playlist's genre name.
                        String name = input.getText().toString().equals("") ? "New playlist" : input.getText().toString();
                        playlist.setName(name);
                        // A false result from savePlaylist leads to updatePlaylist on the same
                        // playlist; the dialog gives no feedback either way.
                        boolean success = PlaylistUtilities.savePlaylist(getContentResolver(),playlist);
                        if (!success){
                            PlaylistUtilities.updatePlaylist(getContentResolver(),playlist);
                        }

                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();

                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only the play and shuffle buttons set the flag; any other view id returns before the
        // player is touched.
        boolean shuffle;
        switch (v.getId()) {
            case R.id.playlist_fab_action_play:
                shuffle = false;
                break;
            case R.id.playlist_fab_action_random:
                shuffle = true;
                break;
            default:
                return;
        }

        // Always starts from index 0 with the chosen shuffle flag, then opens the player and
        // closes the menu without animation.
        MusicService.getMusicPlayer().setPlaylist(playlist,0, shuffle);
        LePlayer.startPlayerActivity(this);
        playButton.close(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_playlist, menu);
        // The menu is inflated before the superclass result is returned.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position equals the playlist index because the adapter arrays were filled in
        // playlist order; playback starts there unshuffled and opens PlayerNewRoot directly.
        playButton.close(true);
        MusicService.getMusicPlayer().setPlaylist(playlist,position,false);
        Intent intent = new Intent(this,PlayerNewRoot.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // A first back press only closes an open menu; the null check covers the early return in
        // onCreate.
        if (playButton != null && playButton.isOpened())
            playButton.close(true);
        else
            super.onBackPressed();
    }
}
