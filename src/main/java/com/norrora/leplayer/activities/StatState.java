/*
 * Builds a statistics screen for the music library. One background thread loads the full
 * collection and applies per-album play counts stored as JSON. From that it derives three rankings
 * (artists by song count, artists by total plays, artist-song pairs by plays) and some library
 * totals. The totals are posted to the UI first; then a thumbnail is fetched for the top ten
 * entries of each ranking, and only after that are the lists bound and the scroll view shown in
 * place of the wait progress. Each ranking is a LinkedHashMap whose iteration order carries the
 * descending sort, and the options menu picks how many rows (3, 5 or 10) every list shows.
 */
package com.norrora.leplayer.activities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.Album;
import com.norrora.leplayer.entities.Artist;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.entities.SongCollection;
import com.norrora.leplayer.tools.BitmapManager;
import com.norrora.leplayer.tools.DatabaseUtilities;
import com.norrora.leplayer.tools.MiniPlayer;
import com.norrora.leplayer.tools.MusicHandlerActivity;
import com.norrora.leplayer.tools.NonScrollListView;
import com.norrora.leplayer.tools.ThemeEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * StatState displays informations about most played artists and the most added artists.<br>
 * This informations are collected checking adding a value to a generic name on a JSONObject written inside the databases.
 */
public class StatState extends MusicHandlerActivity {

    //how many songs on the displayed list? There are radio menu to choose the listSize
    private int listSize;
    //arrays of arts
    private Bitmap[] artsMostSongs, artsPlayedArtist, artsPlayedSong;
    //maps of values (artist or song name - play count)
    private LinkedHashMap<String, Integer> mostSongArtist, mostPlayedArtist, mostPlayedSong;
    //are the first data ready to be shown; set by the loader thread, read by the menu
    private volatile boolean ready;
    private boolean firstLaunch;
    //awesome stats about the app usage
    private int totalArtists, totalSongs, totalSongPlayed;
    /**
     * totalDuration sums each song's length in whole seconds, and totalTimeSpent weights each
     * length by its play count; both are formatted by formatString and formatStringDay.
     */
    private long totalDuration, totalTimeSpent;
    /**
     * Filled on the worker thread.
     */
    private ArrayList<Artist>artists;

    /**
     * Themes the toolbar, sets the default row count and the thumbnail arrays, then starts one
     * worker thread. getAndSortAllSongs must finish before loadPicturesAsync because the second
     * iterates the maps the first builds, which is why both run in order inside the same Runnable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);
        ThemeEngine.paintWindow(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(ThemeEngine.actionColor()));
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Lets onPrepareOptionsMenu tick the top-3 item once only, so a later user choice is not
        // overwritten each time the menu is prepared.
        firstLaunch=true;

        // Default of three rows matches the top3 item that gets checked on the first menu
        // preparation.
        listSize = STEP0;
        // Sized for the largest choice (ten) so any row count can index them.
        artsMostSongs = new Bitmap[STEP2];
        artsPlayedArtist = new Bitmap[STEP2];
        artsPlayedSong = new Bitmap[STEP2];

        //paint theme color
        ((TextView) findViewById(R.id.stats_title_library)).setTextColor(ThemeEngine.accentColor());
        ((TextView) findViewById(R.id.stats_title_total)).setTextColor(ThemeEngine.accentColor());
        ((TextView) findViewById(R.id.stats_title_most_songs)).setTextColor(ThemeEngine.accentColor());
        ((TextView) findViewById(R.id.stats_title_most_artist)).setTextColor(ThemeEngine.accentColor());
        ((TextView) findViewById(R.id.stats_title_song_played)).setTextColor(ThemeEngine.accentColor());
        ((ProgressBar) findViewById(R.id.stats_wait_progress)).getIndeterminateDrawable().setColorFilter(ThemeEngine.accentColor(), PorterDuff.Mode.SRC_IN);
        //get the data
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                getAndSortAllSongs();
                loadPicturesAsync();
            }
        });
        // Neither loading step runs on the UI thread; each posts its view changes back with
        // runOnUiThread.
        t.start();
        miniPlayer=findViewById(R.id.mini_player);
    }
    
     @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_stats, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (firstLaunch){
            //check first menu item
            menu.findItem(R.id.top3).setChecked(true);
        }
        firstLaunch=false;
        return true;
    }

    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Maps the three radio items to 3, 5 or 10 rows; any other item, such as Home/Up, goes to
        // the superclass.
        switch (item.getItemId()){
            case R.id.top3:
                listSize = STEP0;
                break;
            case R.id.top5:
                listSize = STEP1;
                break;
            case R.id.top10:
                listSize = STEP2;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // StatList clamps against the size of each map it receives.
        // Radio items are checked by hand here, and setUpLists then rebuilds all three adapters
        // with the new size; before the data is ready the loader's own setUpLists takes it.
        item.setChecked(true);
        if (ready) setUpLists();
        return true;
    }
    /**
     * set the list adapters
     */
    private void setUpLists() {
        ((NonScrollListView) findViewById(R.id.most_song_list)).setAdapter(new StatList(this,
                mostSongArtist, artsMostSongs, listSize));

        ((NonScrollListView) findViewById(R.id.most_played_list)).setAdapter(new StatList(this,
                mostPlayedArtist, artsPlayedArtist, listSize));

        ((NonScrollListView) findViewById(R.id.most_played_songs_list)).setAdapter(new StatList(this,
                mostPlayedSong, artsPlayedSong, listSize));
    }

    /**
     * fill the lists with data
     */
    private void getAndSortAllSongs() {
        artists = SongCollection.getFullCollection(getContentResolver());
        // A single try wraps the whole loop, so an exception on one album ends the reading for
        // every album after it, and their songs get no stored count applied.
        try {
            for (Artist a : artists) {
                for (Album b : a.getAlbums()) {
                    //pick up the track data from the json object
                    JSONObject json = DatabaseUtilities.readAlbumDatabase(this, b);
                    if (json!=null) {
                        for (Song s : b.getSongs()) {
                            // Keys of the album JSON are song titles with integer values; songs
                            // whose title is absent keep their current play count, and two songs
                            // sharing a title in one album get the same value.
                            if (json.has(s.getTitle())) {
                                s.setPlayCount(json.getInt(s.getTitle()));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //make a map with name-songsnumber
        int count;
        // Built in collection order, then rebuilt by sortByValues in descending count order; a
        // repeated artist name overwrites the earlier entry.
        mostSongArtist = new LinkedHashMap<>();
        for (Artist artist : artists) {
            count=0;
            for (Album album : artist.getAlbums())
                count += album.getSongCount();
            mostSongArtist.put(artist.getName(), count);
        }
        mostSongArtist = sortByValues(mostSongArtist);
        //make a map with artist-playcount key-values
        mostPlayedArtist = new LinkedHashMap<>();
        for (Artist artist : artists) {
            count = 0;
            for (Album album : artist.getAlbums())
                for (Song song : album.getSongs())
                    count += song.getPlayCount();
            mostPlayedArtist.put(artist.getName(), count);
        }
        mostPlayedArtist = sortByValues(mostPlayedArtist);
        //count songs playcount and total duration
        totalSongPlayed = 0;
        totalTimeSpent = 0;
        totalArtists = 0;
        totalSongs = 0;
        //make a map with artist-song - playcount key-values
        mostPlayedSong = new LinkedHashMap<>();
        // Third pass also gathers the totals. Keys join artist and title with SEP, e.g. "Artist -
        // Title", and loadPicturesAsync splits them again at the first SEP.
        for (Artist artist : artists) {
            count = 0;
            totalArtists++;
            for (Album album : artist.getAlbums())
                for (Song song : album.getSongs()) {
                    count = song.getPlayCount();
                    // Equal keys collapse, so two songs with the same title by one artist leave
                    // one ranking entry, while the totals below still count both.
                    mostPlayedSong.put(artist.getName() + SEP + song.getTitle(), count);
                    totalSongPlayed += count;
                    totalSongs++;
                    // Divides by 1000 before adding, so each song contributes whole seconds with
                    // its fraction dropped, e.g. 215500 adds 215.
                    totalDuration+=(song.getDuration()/1000);
                    // Per-song seconds times play count, e.g. 215 seconds played 4 times adds 860.
                    totalTimeSpent+=(song.getDuration()/1000)*count;
                }
        }
        mostPlayedSong = sortByValues(mostPlayedSong);
        //write total song and play count
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TextView totArtist = findViewById(R.id.artist_count);
                final TextView totSong = findViewById(R.id.song_count);
                final TextView totDuration = findViewById(R.id.hour_count);
                final TextView totPlay = findViewById(R.id.play_count);
                final TextView totTimePlay = findViewById(R.id.play_hour);

                totArtist.setText(getPlural(R.plurals.artists_plural, totalArtists));
                totSong.setText(getPlural(R.plurals.songs_plural, totalSongs));
                totDuration.setText(formatString(totalDuration));
                totPlay.setText(getPlural(R.plurals.songs_plural, totalSongPlayed));
                totTimePlay.setText(formatStringDay(totalTimeSpent));
                //paint some icons
                totArtist.getCompoundDrawables()[0].setColorFilter(ThemeEngine.getIconTint(), PorterDuff.Mode.SRC_IN);
                totSong.getCompoundDrawables()[0].setColorFilter(ThemeEngine.getIconTint(), PorterDuff.Mode.SRC_IN);
                totDuration.getCompoundDrawables()[0].setColorFilter(ThemeEngine.getIconTint(), PorterDuff.Mode.SRC_IN);
                totPlay.getCompoundDrawables()[0].setColorFilter(ThemeEngine.getIconTint(), PorterDuff.Mode.SRC_IN);
                totTimePlay.getCompoundDrawables()[0].setColorFilter(ThemeEngine.getIconTint(), PorterDuff.Mode.SRC_IN);
            }
        });

    }

    /**
     * load the picture file
     */
    private void loadPicturesAsync() {
        // Thumbnail size in pixels from a dimension resource, truncated to int.
        int thumbSize = (int) getResources().getDimension(R.dimen.item_stat_thumb);
        // Fresh arrays replace the ones from onCreate; a slot stays null whenever fetching its
        // picture throws.
        artsMostSongs = new Bitmap[STEP2];
        artsPlayedArtist = new Bitmap[STEP2];
        artsPlayedSong = new Bitmap[STEP2];
        int i = 0;
        //most song artists
        for (Map.Entry<String, Integer> entry : mostSongArtist.entrySet()) {
            // Only the first ten entries get a picture; i keeps counting so the loop still walks
            // the whole map, and an exception for one picture is swallowed.
            if (i < STEP2)
                try {
                    artsMostSongs[i] = BitmapManager.getArtistPicture(this, entry.getKey(), true, true, thumbSize);
                } catch (Exception ignored) {
                }
            i++;
        }
        i = 0;
        //most listened to artists
        for (Map.Entry<String, Integer> entry : mostPlayedArtist.entrySet()) {
            if (i < STEP2)
                try {
                    artsPlayedArtist[i] = BitmapManager.getArtistPicture(this, entry.getKey(), true, true, thumbSize);
                } catch (Exception ignored) {
                }
            i++;
        }
        //most listened to song
        i = 0;
        Song t;
        for (Map.Entry<String, Integer> entry : mostPlayedSong.entrySet()) {
            if (i < STEP2)
                try {
                    // Artist is the text before the first SEP and title is everything after it,
                    // e.g. "A - B - C" gives artist "A" and title "B - C".
                    String a = entry.getKey().substring(0, entry.getKey().indexOf(SEP));
                    String s = entry.getKey().substring(entry.getKey().indexOf(SEP) + SEP.length());
                    // The song is looked up again by artist and title to get its album art; any
                    // failure leaves the slot null.
                    t = SongCollection.findSong(a, s);
                    artsPlayedSong[i] = BitmapManager.getAlbumArt(this, t, true, thumbSize);
                } catch (Exception ignored) {
                }
            i++;
        }
        //now the data is loaded, let's show it!
        ready = true;
        // Lists are bound only here, after all thumbnails are fetched, so the adapters receive
        // filled arrays; until then the wait view and progress stay visible.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setUpLists();
                //show the main scroll view and hide all the rest
                final View options = findViewById(R.id.stats_wait);
                final ProgressBar progressBar = findViewById(R.id.stats_wait_progress);
                final ScrollView scrollView = findViewById(R.id.stat_scroll_view);
                options.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * turn a Long with seconds to a string with this formatting: hh:mm
     * @param duration seconds
     * @return hh:mm
     */
    private String formatString(long duration) {
        // Example: 5000 seconds gives hou 1 and min 23 (5000/60 = 83, 83 % 60 = 23). Hours are
        // not wrapped, so 90000 seconds gives 25.
        int min = (int) (duration / 60 % 60);
        int hou = (int) (duration / 3600);
        return getString(R.string.time_short, hou, min);
    }

    /**
     * turn a Long with seconds to a string with this formatting:<br>
     * dd:hh(more than one day) or hh:mm
     * @param duration seconds
     * @return dd:hh or hh:mm
     */
    private String formatStringDay(long duration) {
        // Example: 200000 seconds gives day 2, hou 7 (200000/3600 = 55, 55 % 24 = 7), so the long
        // form is used. Day counts of one or more use it; otherwise the short form gets the hours.
        int min = (int) (duration / 60 % 60);
        int hou = (int) (duration / 3600 % 24);
        int day = (int) (duration / 86400);
        if (day >= 1) {
            return getString(R.string.time_long, day, hou);
        } else return getString(R.string.time_short, hou, min);
    }

    /**
     * sort a HashMap of String->Integer by the integer value of each pair<br>
     * The higher value come first<br>
     * takes the name and play count of song or artist
     *
     * @param map HashMap with unsorted String->Integers pairs
     * @return HashMap with sorted String->Integers pairs
     */
    private LinkedHashMap<String, Integer> sortByValues(LinkedHashMap<String, Integer> map) {
        // Entries are copied into a list because a map cannot be sorted in place.
        List<Map.Entry<String, Integer>> list =
                new LinkedList<>(map.entrySet());

        // sorting in descending order
        Collections.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((Comparable) ((Map.Entry) (o2)).getValue())
                        .compareTo(((Map.Entry) (o1)).getValue());
            }
        });
        // LinkedHashMap keeps insertion order, so iterating the result yields the sorted sequence.
        LinkedHashMap<String, Integer> sortedHashMap = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : list) {
            sortedHashMap.put(entry.getKey(), entry.getValue());
        }
        return sortedHashMap;
    }

    /**
     * the adapter of the views<br>
     * takes an object name and its associated int value, already sorted by value descending,
     * and fills the list with the top pairs.<br>
     * PopularityValue is painted as a progress bar<br>
     * Takes also an array for each list of pictures.
     */
    private class StatList extends BaseAdapter {

        /**
         * Holds the map keys, which are artist names or "artist - title" pairs depending on the
         * list.
         */
        private final String[] artists;
        private final Integer[] playCount;
        private final Bitmap[] icons;
        private final LayoutInflater layoutInflater;

        /**
         * Copies the first size pairs in map order, which are the top values since callers pass
         * maps already sorted in descending order.
         */
        private StatList(Context context, LinkedHashMap<String, Integer> ta, Bitmap[] icons, int listSize) {

            //never show more rows than there are pairs
            int size = Math.min(listSize, ta.size());
            artists = new String[size];
            playCount = new Integer[size];
            int i = 0;
            for (Map.Entry<String, Integer> entry : ta.entrySet()) {
                if (i < size && i<ta.size()) {
                    artists[i] = entry.getKey();
                    playCount[i] = entry.getValue();
                }
                i++;
            }
            this.icons = icons;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Row count equals the clamped size, so it is never above listSize or the map size.
            return artists.length;
        }

        @Override
        public Object getItem(int i) {
            return artists[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //if view is null inflate it
            if (convertView == null) {
                // A recycled row is reused as is; every field is set again below, so no stale data
                // stays.
                convertView = layoutInflater.inflate(R.layout.item_stat, parent, false);
            }

            final ImageView ico;
            final TextView artistName;
            final TextView artistValue;
            final ProgressBar progressBar;

            ico = convertView.findViewById(R.id.item_art);
            progressBar = convertView.findViewById(R.id.item_progress);
            artistName = convertView.findViewById(R.id.item_name);
            artistValue = convertView.findViewById(R.id.item_value);
            //the popularity of an item grows as a power of its playcount
            int firstValue = (int) Math.pow(playCount[0], 1.4);
            int postValue = (int) Math.pow(playCount[position], 1.4);
            //paint data
            ico.setImageBitmap(icons[position]);
            progressBar.setMax(firstValue);
            progressBar.setProgress(postValue);
            // Secondary progress equal to the max fills the whole track, tinted black, behind the
            // accent-colored primary bar.
            progressBar.setSecondaryProgress(firstValue);
            progressBar.setProgressTintList(ColorStateList.valueOf(ThemeEngine.accentColor()));
            progressBar.setSecondaryProgressTintList(ColorStateList.valueOf(Color.BLACK));
            artistName.setText(artists[position]);
            artistValue.setText(String.valueOf(playCount[position]));
            artistValue.setTextColor(ThemeEngine.getTextColor());

            return convertView;
        }
    }

    /**
     * Row-count choices for the menu; STEP2 also sizes the thumbnail arrays and limits picture
     * fetching.
     */
    public static final int                 STEP0 = 3,
            STEP1 = 5,
            STEP2 = 10;
    /**
     * Separator that joins artist and title in mostPlayedSong keys and splits them again when
     * fetching album art.
     */
    public static final String SEP = " - ";
    public static final String EXT = ".png";
}
