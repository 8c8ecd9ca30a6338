/*
 * Shows one playlist named by the "playlistName" intent extra: a header with cover art, a blurred
 * backdrop, song count and total duration, then a song list and a floating menu to play or shuffle
 * it. onCreate turns the extra into a Playlist object, built by AutoDJ for the reserved names and
 * loaded from the collection otherwise. Everything else reads that shared field. List rows load
 * album thumbnails lazily into buffer, one slot per song. Tapping a row or a floating button hands
 * the playlist to the music player and opens the player screen, and the options menu saves or
 * deletes the playlist.
 */
package com.norrora.leplayer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.AutoDJ;
import com.norrora.leplayer.entities.CollectionManager;
import com.norrora.leplayer.entities.Playlist;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.players.LePlayer;
import com.norrora.leplayer.players.PlayerNewRoot;
import com.norrora.leplayer.tools.BitmapManager;
import com.norrora.leplayer.tools.BitmapTools;
import com.norrora.leplayer.tools.MusicHandlerActivity;
import com.norrora.leplayer.tools.PlaylistUtilities;
import com.norrora.leplayer.tools.ThemeEngine;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.Locale;

public class PlaylistViewer extends MusicHandlerActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener{

    /**
     * Set once in onCreate; the adapter, click handlers and menu actions all read it.
     */
    private Playlist playlist;
    /**
     * Thumbnail cache indexed by song position, sized to the song count in onCreate so each row's
     * cover is loaded once and then reused.
     */
    private Bitmap [] buffer;
    /**
     * Assigned late in onCreate, after the scroll listener is installed, which is why several
     * handlers check it for null.
     */
    private FloatingActionMenu playButton;
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        ThemeEngine.paintWindow(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        super.actionBar = getSupportActionBar();
        super.actionBar.setTitle(R.string.playlists);
        super.actionBar.setDisplayHomeAsUpEnabled(true);
        String playlistName = getIntent().getStringExtra("playlistName");
        // Without the extra, onCreate stops after the toolbar setup and none of the views below
        // are filled.
        if(playlistName == null) return;
        switch (playlistName) {
            case "com.norrora.leplayer.auto_dj_playlist":
                // Auto DJ songs are generated on each open and wrapped in a new Playlist that only
                // gets a name here.
                AutoDJ.init(getContentResolver());
                ArrayList<Song> songs = AutoDJ.makePlaylistAI(this, 20);
                playlist = new Playlist();
                playlist.setSongs(songs);
                playlist.setName("Auto DJ");
                break;
            case "com.norrora.leplayer.most_played_playlist": // the most played list is not shown
                return;
            case "com.norrora.leplayer.most_recent_playlist":
                playlist = AutoDJ.getMostRecent(this);
                playlist.setName("Most recent");
                break;
            default:
                // Stored playlists are looked up by name, and their songs are then loaded by that
                // playlist's id.
                playlist = CollectionManager.fetchPlaylist(PlaylistViewer.this, false, playlistName);
                ArrayList<Song> songList = CollectionManager.getSongsFromPlaylist(getContentResolver(), playlist.getId());
                playlist.setSongs(songList);
                break;
        }

        super.miniPlayer = findViewById(R.id.mini_player);
        int size = playlist.getSongCount();
        buffer = new Bitmap[size];

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Bitmap albumArt;
        try {
            // A single song uses its own cover; otherwise up to the first four covers are combined
            // by getAlbumArtMulti, so 10 songs give 4 covers and 3 songs give 3. With no songs an
            // empty array is passed. Both paths request half the screen width.
            if (size == 1)
                albumArt = BitmapManager.getAlbumArt(this,
                        playlist.getSong(0), true, metrics.widthPixels / 2);
            else {
                Bitmap[] covers = new Bitmap[Math.min(size, 4)];
                for (int i = 0; i < covers.length; i++) {
                    covers[i] = BitmapManager.getAlbumArt(this,
                            playlist.getSong(i), true, metrics.widthPixels / 2);
                }
                albumArt = BitmapManager.getAlbumArtMulti(covers, false, metrics.widthPixels / 2);
            }
        } catch (Exception e) {
            // Any exception while loading or combining covers falls back to the default artwork,
            // so the header always gets a bitmap.
            albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.default_music_full);
        }
        ((ImageView)findViewById(R.id.playlist_art)).setImageBitmap(albumArt);
        ((ImageView)findViewById(R.id.playlist_image)).setImageBitmap(BitmapTools.blurBitmap(this,
                albumArt, 3));
        ((TextView)findViewById(R.id.playlist_name)).setText(playlist.getName());
        ((TextView)findViewById(R.id.playlist_song_count)).setText(getPlural(R.plurals.songs_plural, size));
        // Song durations are summed in milliseconds. The text shows whole minutes and seconds, so
        // 3,725,000 ms becomes 62:05, with no hour field.
        int dur = 0;
        for(Song song : playlist.getSongs()) dur += song.getDuration();
        ((TextView)findViewById(R.id.playlist_duration)).setText(String.format(Locale.ENGLISH, "%d:%02d",
                dur/60000, (dur/1000)%60));
        lv = findViewById(R.id.playlist_list);
        lv.setAdapter(new PlaylistAdapter());
        lv.setOnItemClickListener(this);
        // Scrolling the list, or any change in scroll state, closes the floating menu if it is
        // already set up.
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if(playButton != null) playButton.close(true);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                if(playButton != null) playButton.close(true);
            }
        });
        int accent = ThemeEngine.accentColor();
        int iconTint = ThemeEngine.getIconTint();
        playButton = findViewById(R.id.playlist_fab);
        playButton.setMenuButtonColorNormal(accent);
        playButton.setMenuButtonColorPressed(accent);
        playButton.setClosedOnTouchOutside(true);
        // The menu icon and both action icons get the same theme icon tint, on buttons that all
        // use the accent color.
        playButton.getMenuIconView().setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        FloatingActionButton fab1 = findViewById(R.id.playlist_fab_action_play);
        Drawable playIcon = getResources().getDrawable(R.drawable.player_play, null);
        playIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        fab1.setColorNormal(accent);
        fab1.setColorPressed(accent);
        fab1.setImageDrawable(playIcon);
        fab1.setOnClickListener(this);
        FloatingActionButton fab2 = findViewById(R.id.playlist_fab_action_random);
        Drawable shuffleIcon = getResources().getDrawable(R.drawable.random, null);
        shuffleIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        fab2.setColorNormal(accent);
        fab2.setColorPressed(accent);
        fab2.setImageDrawable(shuffleIcon);
        fab2.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        boolean shuffle = false;
        switch (view.getId()) {
            // Falls through into the play case with shuffle set, so both buttons start the whole
            // playlist from index 0 and differ only in the flag.
            case R.id.playlist_fab_action_random: shuffle = true;
            case R.id.playlist_fab_action_play:
                MusicService.getMusicPlayer().setPlaylist(playlist, 0, shuffle);
                LePlayer.startPlayerActivity(this);
                // close(false) shuts the menu without its animation as the player screen opens.
                playButton.close(false);
                break;
            default: break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without a playlist (the most played list, or no name given) there is nothing to save
        // or delete.
        if(playlist != null) getMenuInflater().inflate(R.menu.menu_playlist, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any options item closes the floating menu first.
        if(playButton != null) playButton.close(true);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, ThemeEngine.getDialogTheme());
        switch(item.getItemId()) {
            case R.id.menu_playlist_rename: {
                // Rename has no action on this screen and is simply reported as handled.
                break;
            }
            case R.id.menu_playlist_save: {
                dialog.setTitle("Save playlist");
                View savePopup = View.inflate(this, R.layout.popup_save_playlist, null);
                TextView songCount = savePopup.findViewById(R.id.popup_playlist_count);
                final TextInputEditText edit = savePopup.findViewById(R.id.popup_playlist_input);
                // The count shown is the number of songs currently in the playlist.
                songCount.setText(String.format(Locale.getDefault(), "%d new songs", playlist.getSongCount()));
                edit.setHint("New playlist");
                dialog.setView(savePopup);
                dialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // An empty name falls back to "New playlist"; if savePlaylist returns
                        // false, the same playlist is written with updatePlaylist instead.
                        String name = (!edit.getText().toString().equals("")) ? edit.getText().toString() : "New playlist";
                        playlist.setName(name);
                        if(!PlaylistUtilities.savePlaylist(getContentResolver(), playlist))
                            PlaylistUtilities.updatePlaylist(getContentResolver(), playlist);
                    }
                });
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
                break;
            }
            case R.id.menu_playlist_delete: {
                dialog.setTitle("Delete playlist");
                dialog.setMessage("Are you sure to delete '" + playlist.getName() + "' ?");
                dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Deletes by the playlist's id and then leaves the screen through
                        // onBackPressed.
                        PlaylistUtilities.deletePlaylist(getContentResolver(), playlist.getId());
                        onBackPressed();
                    }
                });
                dialog.setNegativeButton(R.string.no, null);
                dialog.show();
                break;
            }
            // Ids not listed here go to the superclass handling, and its result is returned.
            default: return super.onOptionsItemSelected(item);
        }
        // Every handled case reports true.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        playButton.close(true);
        // Playback starts at the tapped song's position, unshuffled, in the same order the list
        // shows.
        MusicService.getMusicPlayer().setPlaylist(playlist, position, false);
        startActivity(new Intent(PlaylistViewer.this, PlayerNewRoot.class));
    }

    @Override
    public void onBackPressed() {
        // An open floating menu is closed first, so that back press does not leave the screen.
        if(playButton != null && playButton.isOpened()) playButton.close(true);
        else super.onBackPressed();
    }

    /**
     * Adapter over the shared playlist field; rows are bound only by position, while getItem and
     * getItemId return fixed values.
     */
    private class PlaylistAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return playlist.getSongCount();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Recycled row views are reused, and only a null view is inflated.
            if(view == null)
                view = getLayoutInflater().inflate(R.layout.item_list, viewGroup, false);
            Song song = playlist.getSong(position);
            ImageView icon = view.findViewById(R.id.item_icon);
            TextView title = view.findViewById(R.id.item_title);
            TextView subtitle = view.findViewById(R.id.item_subtitle);
            TextView info = view.findViewById(R.id.item_time);
            ImageView button = view.findViewById(R.id.item_button);
            title.setText(song.getTitle());
            subtitle.setText(song.getArtist());
            info.setText(song.getDurationString());
            // Rows on this screen have no per-item menu, so the item button is hidden.
            button.setVisibility(View.GONE);
            // The cover is fetched once per position at the thumbnail dimension and reused on
            // later binds, such as when the row scrolls back into view. A null result leaves the
            // slot null, so that position is queried again next time.
            if(buffer[position] == null) {
                buffer[position] = BitmapManager.getAlbumArt(getBaseContext(), song, false,
                        (int) getResources().getDimension(R.dimen.item_main_thumb));
        }
            icon.setImageBitmap(buffer[position]);
            icon.setVisibility(View.VISIBLE);
            return view;
        }
    }
}
