/*
 * Shows every genre in the collection with its song count and lets the user sort, filter, open a
 * genre, or play it straight away. The onCreate thread queries the genres and builds the
 * ListAdapter in the background, then sets ready. refreshUI later attaches that adapter to the
 * list once, swaps the progress bar for the list and the mini player, and records this in listSet.
 * Choosing a row opens GenreViewer with the genre's name and id, and the row menu starts playback
 * of the genre's songs.
 */
package com.norrora.leplayer.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.CollectionManager;
import com.norrora.leplayer.entities.Genre;
import com.norrora.leplayer.entities.ListItem;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.players.LePlayer;
import com.norrora.leplayer.tools.ListAdapter;
import com.norrora.leplayer.tools.MiniPlayer;
import com.norrora.leplayer.tools.MusicHandlerActivity;
import com.norrora.leplayer.tools.ThemeEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GenrePicker extends MusicHandlerActivity implements AdapterView.OnItemClickListener, ListItem.ListItemInterface {

    /**
     * sort starts at 0, the same value as SORT_ALPHA, so the alphabetical menu option does nothing
     * until the song-count order has been chosen.
     */
    private final int SORT_ALPHA = 0;
    private final int SORT_SONG_COUNT = 1;
    private ListView lv;
    private ArrayList<Genre> genres;
    private ListAdapter adapter;
    /**
     * Set once the adapter is on the list, so that repeated refreshUI calls attach it only once.
     */
    private boolean listSet;
    /**
     * Set by the loader thread after genres and adapter have both been assigned; refreshUI, the
     * search and the song-count sort check it before using either one.
     */
    private boolean ready;
    private ProgressBar progressBar;
    private int sort;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_picker);
        ThemeEngine.paintWindow(this);

        //noinspection ConstantConditions
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        actionBar = getSupportActionBar();
        actionBar.setTitle("Genres");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(ThemeEngine.actionColor()));
        miniPlayer = findViewById(R.id.mini_player);
        progressBar = findViewById(R.id.playlist_picker_wait);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeEngine.accentColor()));
        Thread buildList = new Thread(new Runnable() {
            @Override
            public void run() {
                genres = CollectionManager.getAllGenresAvailable(getContentResolver());
                String[] titles = new String[genres.size()];
                String[] subTitles = new String[titles.length];
                Bitmap[] bitmaps = new Bitmap[titles.length];
                int[] ids = new int[titles.length];

                for (int i = 0; i < titles.length; i++) {
                    titles[i] = genres.get(i).getGenreName();
                    // The subtitle is the plural song-count string for the genre, and the int
                    // array given to the adapter holds the raw song count.
                    subTitles[i] = getPlural(R.plurals.songs_plural, genres.get(i).getSongCount());
                    // Every row uses the same guitar drawable, decoded once per genre.
                    bitmaps[i] = BitmapFactory.decodeResource(getResources(), R.drawable.guitar);
                    ids[i] = genres.get(i).getSongCount();
                }

                adapter =
                        new ListAdapter(GenrePicker.this, titles, subTitles, null, bitmaps, ids, GenrePicker.this, R.menu.menu_playlist_picker);
                ready = true;
            }
        });
        buildList.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_genre, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke filters the adapter's rows by the new text, once the loader has
                // built the adapter.
                if (ready) adapter.getFilter().filter(newText);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_genre_order_alpha:
                if (sort != SORT_ALPHA) {
                    // Sorts the adapter's items in place by title, then clears any filter and
                    // invalidates the list so that it is drawn again in the new order.
                    Collections.sort(adapter.getItems(), new Comparator<ListItem>() {
                        @Override
                        public int compare(ListItem listItem, ListItem t1) {
                            return listItem.getTitle().compareTo(t1.getTitle());
                        }
                    });
                    sort = SORT_ALPHA;
                    adapter.removeFilter();
                    adapter.notifyDataSetInvalidated();
                    item.setChecked(true);
                }
                break;
            case R.id.menu_genre_order_song:
                // Before the loader has built the adapter there is nothing to sort yet.
                if (sort != SORT_SONG_COUNT && ready) {
                    Collections.sort(adapter.getItems(), new Comparator<ListItem>() {
                        @Override
                        public int compare(ListItem listItem, ListItem t1) {
                            // Reversed subtraction gives descending order: comparing counts 12 and
                            // 5 returns 5 - 12 = -7, so the genre with 12 songs comes first.
                            return t1.getExtraData() - listItem.getExtraData();
                        }
                    });
                    sort = SORT_SONG_COUNT;
                    adapter.removeFilter();
                    adapter.notifyDataSetInvalidated();
                    item.setChecked(true);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void refreshUI() {
        super.refreshUI();
        // Nothing happens until the loader thread has set ready, and after the first success
        // listSet stops it from running again.
        if (!listSet && ready) {
            lv = findViewById(R.id.playlist_picker_list);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(this);
            listSet = true;
            lv.setVisibility(View.VISIBLE);
            miniPlayer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void polling() {
        super.polling();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter's item id, not the row position, is used as the index into genres, because
        // sorting and filtering change the row order.
        int position = (int) adapter.getItemId(i);
        Genre genre = genres.get(position);
        Intent genreViewerIntent = new Intent(this, GenreViewer.class);
        genreViewerIntent.putExtra("genreName", genre.getGenreName());
        genreViewerIntent.putExtra("genreId", genre.getId());
        startActivity(genreViewerIntent);
    }

    @Override
    public boolean onMenuItemClicked(int position, int menuItemId) {
        // Only the play and shuffled play entries are handled; any other menu id returns false
        // before any songs are queried. As in onItemClick, the row's item id indexes genres.
        Genre genre = genres.get((int) adapter.getItemId(position));
        boolean shuffled;
        switch (menuItemId) {
            case R.id.menu_genre_play:
                shuffled = false;
                break;
            case R.id.menu_genre_play_random:
                shuffled = true;
                break;
            default:
                return false;
        }
        // Loads the genre's songs, gives them to the shared player starting at index 0 with the
        // chosen shuffle flag, and opens the player screen.
        ArrayList<Song> playlist = CollectionManager.findSongsWithGenre(getContentResolver(), genre.getId());
        MusicService.getMusicPlayer().setPlaylist(playlist, 0, shuffled);
        LePlayer.startPlayerActivity(this);
        return false;
    }
}
