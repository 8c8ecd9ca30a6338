/*
 * Shows a list of playlists: three fixed entries (Auto DJ, most played, most recent) followed by
 * every stored playlist. Tapping a row opens it in PlaylistViewer, and each row's menu can rename,
 * delete, play or shuffle it. The list data and adapter are built on a background thread in
 * onResume and attached on the UI thread; until then lv, playlists and adapter are null. Every
 * list row is offset by three against the playlists field, and onItemClick and onMenuItemClicked
 * both undo that offset. refreshUI hides the progress bar once the background work has finished.
 */
package com.norrora.leplayer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrora.leplayer.App;
import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.CollectionManager;
import com.norrora.leplayer.entities.ListItem;
import com.norrora.leplayer.entities.Playlist;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.players.PlayerNewRoot;
import com.norrora.leplayer.tools.ListAdapter;
import com.norrora.leplayer.tools.MusicHandlerActivity;
import com.norrora.leplayer.tools.PlaylistUtilities;
import com.norrora.leplayer.tools.ThemeEngine;

import java.util.ArrayList;

public class PlaylistPicker extends MusicHandlerActivity implements AdapterView.OnItemClickListener,
        ListItem.ListItemInterface {

    private ListView lv;
    /**
     * Stored playlists in the order fetched; index i here is shown as list row i+3.
     */
    private ArrayList<Playlist> playlists;
    private ListAdapter adapter;
    /**
     * Set true by the loader thread at its end; refreshUI reads it to know when the progress bar
     * can go.
     */
    private boolean ready;
    /**
     * Guards refreshUI so the progress bar is hidden only once.
     */
    private boolean uiSetUp;
    private ProgressBar progressBar;
    private Runnable loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_picker);
        ThemeEngine.paintWindow(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        super.actionBar = getSupportActionBar();
        super.actionBar.setTitle(R.string.playlists);
        super.actionBar.setDisplayHomeAsUpEnabled(true);
        super.actionBar.setBackgroundDrawable(new ColorDrawable(ThemeEngine.actionColor()));
        miniPlayer = findViewById(R.id.mini_player);
        progressBar = findViewById(R.id.playlist_picker_wait);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeEngine.accentColor()));
        // Fetching playlists and counting their songs both go through the content resolver, so
        // they run off the UI thread; only attaching the adapter is posted back to it. onResume
        // runs it, and it runs again after a rename or a delete.
        loader = new Runnable() {
            @Override
            public void run() {
                playlists = CollectionManager.fetchPlaylists(getBaseContext(), false, null);
                // Three extra slots hold the fixed entries ahead of the stored playlists; with 2
                // stored playlists the arrays have length 5 and the playlists fill slots 3 and 4.
                String [] names = new String[playlists.size()+App.LEPLAYER_PLAYLIST];
                String [] counts = new String[names.length];
                int [] icons = new int[names.length];
                Bitmap [] thumbs = new Bitmap[names.length];
                names[0] = getString(R.string.autodj_playlist);
                counts[0] = getString(R.string.autodj_playlist_text);
                icons[0] = 0;
                thumbs[0] = BitmapFactory.decodeResource(getResources(), R.drawable.auto_dj);
                names[1] = getString(R.string.most_played_playlist);
                counts[1] = getString(R.string.most_played_playlist_text);
                icons[1] = 0;
                thumbs[1] = BitmapFactory.decodeResource(getResources(), R.drawable.music);
                names[2] = getString(R.string.most_recent_playlist);
                counts[2] = getString(R.string.most_recent_playlist_text);
                icons[2] = 0;
                thumbs[2] = BitmapFactory.decodeResource(getResources(), R.drawable.add);

                // names.length-3 equals playlists.size(), so i walks the fetched playlists and
                // writes slot i+3; one song count query runs per playlist.
                for(int i=0; i<names.length-App.LEPLAYER_PLAYLIST; i++) {
                    int songCount = CollectionManager.getSongCountFromPlaylist(getContentResolver(), playlists.get(i).getId());
                    names[i+App.LEPLAYER_PLAYLIST] = playlists.get(i).getName();
                    counts[i+App.LEPLAYER_PLAYLIST] = getPlural(R.plurals.songs_plural, songCount);
                    icons[i+App.LEPLAYER_PLAYLIST] = 0;
                    thumbs[i+App.LEPLAYER_PLAYLIST] = BitmapFactory.decodeResource(getResources(), R.drawable.playlist);
                }
                // The menu resource passed here is what each row's menu shows; the chosen item ids
                // come back through onMenuItemClicked. The rows' menus need the activity's theme.
                adapter = new ListAdapter(PlaylistPicker.this, names, counts, icons, thumbs, PlaylistPicker.this, R.menu.menu_genre_picker);
                // Views may only be touched on the UI thread, so the list lookup and adapter
                // binding are posted there.
                PlaylistPicker.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lv = findViewById(R.id.playlist_picker_list);
                        lv.setAdapter(adapter);
                        lv.setOnItemClickListener(PlaylistPicker.this);
                    }
                });
                // ready is set right after posting, so it can become true before the posted
                // runnable has attached the adapter.
                ready = true;
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored playlists are read again on every return to this screen, since a viewer may
        // have saved or deleted one.
        new Thread(loader).start();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The fixed rows map to their playlist constants, and other rows map back into
        // playlists: row 1 gives PLAYLIST_MOST_PLAYED, row 5 gives playlists index 2.
        int pos = position < App.LEPLAYER_PLAYLIST ? position + App.PLAYLIST_AUTO_DJ : position-App.LEPLAYER_PLAYLIST;
        String name;
        switch (pos) {
            case App.PLAYLIST_AUTO_DJ: name = "com.norrora.leplayer.auto_dj_playlist"; break;
            case App.PLAYLIST_MOST_PLAYED: name = "com.norrora.leplayer.most_played_playlist"; break;
            case App.PLAYLIST_MOST_RECENT: name = "com.norrora.leplayer.most_recent_playlist"; break;
            // Stored playlists are passed to PlaylistViewer by name, while the fixed entries use
            // the reserved strings above, which PlaylistViewer matches on.
            default: name = playlists.get(pos).getName();
        }
        Intent intent = new Intent(this, PlaylistViewer.class);
        intent.putExtra("playlistName", name);
        startActivity(intent);
    }

    @Override
    public boolean onMenuItemClicked(int position, int menuId) {
        // The fixed entries have no stored playlist behind them, so their menu clicks are consumed
        // without any action.
        if(position < App.LEPLAYER_PLAYLIST) return true;
        final Playlist playlist = playlists.get(position-App.LEPLAYER_PLAYLIST);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, ThemeEngine.getDialogTheme());
        boolean shuffle = false;
        switch(menuId) {
            case R.id.menu_playlist_rename: {
                View popup = View.inflate(this, R.layout.popup_rename, null);
                // Captured before the button handler calls setName, so the success message can
                // show both the old and the new name.
                final String oldName = playlist.getName();
                final TextView info = popup.findViewById(R.id.popup_rename_info);
                final EditText editText = popup.findViewById(R.id.popup_rename_edit);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // The info text is shown while the typed name already belongs to a
                        // playlist, that is when getPlaylist returns anything other than -1; an
                        // empty field hides it.
                        if(charSequence.length()>0) {
                            info.setVisibility(PlaylistUtilities.getPlaylist(getContentResolver(), charSequence.toString()) != -1 ? View.VISIBLE : View.INVISIBLE);
                        } else info.setVisibility(View.INVISIBLE);
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {}
                });
                dialog.setView(popup);
                dialog.setTitle("Rename playlist \"" + playlist.getName() + "\"");
                dialog.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String newName = editText.getText().toString();
                        // The playlist object takes the new name before the store call; a result
                        // of -1 from renamePlaylist selects the failure snackbar.
                        playlist.setName(newName);
                        // The playlists are listed without their songs, which the rename rewrites.
                        playlist.setSongs(CollectionManager.getSongsFromPlaylist(getContentResolver(), playlist.getId()));
                        int res = PlaylistUtilities.renamePlaylist(getContentResolver(), playlist, true);
                        ConstraintLayout layout = findViewById(R.id.playlist_constraint_layout);
                        if(res == -1) {
                            Snackbar.make(layout, "Failed to rename playlist", Snackbar.LENGTH_LONG)
                                    .show();
                        } else
                            Snackbar.make(layout, "Renamed playlist \"" + oldName + "\" into \"" + newName + "\"", Snackbar.LENGTH_LONG)
                                    .show();
                        new Thread(loader).start();
                    }
                });
                dialog.setNegativeButton("Cancel", null);
                dialog.show();
                return true;
            }
            case R.id.menu_playlist_delete: {
                dialog.setTitle("Delete playlist");
                dialog.setMessage("Are you sure to delete '" + playlist.getName() + "' ?");
                dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        long id = playlist.getId();
                        PlaylistUtilities.deletePlaylist(getContentResolver(), id);
                        int count = -1;
                        // Finds the deleted playlist's index by id; the loop stops at the first
                        // match because count is no longer -1. If nothing matches, no snackbar is
                        // shown and nothing is removed. Its row leaves the list with it, so that
                        // the rows keep matching the playlists until the loader has run.
                        for(int j=0; count == -1 && j<playlists.size(); j++) {
                            if(playlists.get(j).getId() == playlist.getId()) {
                                count = j;
                            }
                        }
                        if(count != -1) {
                            Snackbar.make(findViewById(R.id.playlist_constraint_layout), "Deleted playlist " + playlist.getName(), Snackbar.LENGTH_LONG).show();
                            playlists.remove(count);
                            adapter.getItems().remove(count+App.LEPLAYER_PLAYLIST);
                            adapter.removeFilter();
                            adapter.notifyDataSetChanged();
                        }
                        new Thread(loader).start();
                    }
                });
                dialog.setNegativeButton(R.string.no, null);
                dialog.show();
                return true;
            }
            // No break: shuffle is set and control falls through into the play case, so both items
            // share one path and differ only in the shuffle flag.
            case R.id.menu_playlist_shuffle: shuffle = true;
            case R.id.menu_playlist_play: {
                ArrayList<Song> songs = CollectionManager.getSongsFromPlaylist(getContentResolver(), playlist.getId());
                // Playback always starts at song index 0; the shuffle flag decides the order.
                MusicService.getMusicPlayer().setPlaylist(songs, 0, shuffle);
                startActivity(new Intent(this, PlayerNewRoot.class));
                return true;
            }
            // Returning false tells the caller the menu id was not handled.
            default: return false;
        }
    }

    @Override
    public void refreshUI() {
        super.refreshUI();
        // Takes effect on the first refreshUI call after the loader has finished; uiSetUp keeps
        // later calls from touching the progress bar again.
        if(!uiSetUp && ready) {
            progressBar.setVisibility(View.GONE);
            uiSetUp = true;
        }
    }
}
