/*
 * Shows the music library as one list that switches between artists, albums and songs from drawer
 * entries, with a grid of recommended cards above it. onCreate loads the artist collection once
 * into artists, restores the last playback session, and fills the list adapter from parallel
 * arrays of titles, subtitles and id rows. onClick rebuilds those arrays and a fresh adapter for
 * each drawer view. The adapter's mode decides what a tap on a row opens, and the search view
 * filters whichever adapter is current. onResume repaints all themed views so colour changes made
 * elsewhere show on return.
 */
package com.norrora.leplayer.activities;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrora.leplayer.App;
import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.Album;
import com.norrora.leplayer.entities.Artist;
import com.norrora.leplayer.entities.AutoDJ;
import com.norrora.leplayer.entities.Playlist;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.entities.SongCollection;
import com.norrora.leplayer.music.MusicPlayer;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.players.LePlayer;
import com.norrora.leplayer.players.PlayerNewRoot;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.BitmapManager;
import com.norrora.leplayer.tools.MainActivityAdapter;
import com.norrora.leplayer.tools.MiniPlayer;
import com.norrora.leplayer.tools.MusicHandlerActivity;
import com.norrora.leplayer.tools.ThemeEngine;

import java.util.ArrayList;

/**
 * Serves as the list's item listener, the drawer entries' click listener and the adapter's
 * callback for starting screens, so all three routes end in this class.
 */
public class MainActivity2 extends MusicHandlerActivity implements AdapterView.OnItemClickListener,
        MainActivityAdapter.MainAdapterInterface, View.OnClickListener{

    /**
     * Values passed to the adapter's setMode and to setUpRecommendedView; onItemClick compares the
     * adapter's mode with them to pick the screen a tap opens.
     */
    public static final int MODE_ARTISTS  = 0;
    public static final int MODE_ALBUMS = 1;
    public static final int MODE_SONGS = 2;

    private boolean isLoadingArts;

    private DrawerLayout drawerLayout;
    private NavigationView drawer;

    /**
     * Loaded once in onCreate and reused by every drawer view; the recommendation rows index into
     * this list by position, while list rows carry the artists' own ids.
     */
    private ArrayList<Artist> artists;
    /**
     * Replaced on every view switch in onClick, so search filtering and onResume always act on the
     * adapter currently attached to the list.
     */
    private MainActivityAdapter adapter;

    /**
     * Assigned only in onCreateOptionsMenu; onBackPressed and onItemClick read it afterwards.
     */
    private SearchView searchView;
    private int displayMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_ai);

        ThemeEngine.paintWindow(this);
        int iconTint = ThemeEngine.getIconTint();

        drawer = findViewById(R.id.nav_view);
        drawer.setBackgroundColor(ThemeEngine.actionColor());

        View navPlaceHolder = findViewById(R.id.nav_placeholder);
        navPlaceHolder.setBackgroundColor(ThemeEngine.statusColor());

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.app_name);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ThemeEngine.actionColor()));

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // syncState makes the toolbar's home icon match the drawer's current open or closed state.
        toggle.syncState();

        ImageView picture = findViewById(R.id.nav_header_settings);
        picture.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity2.this, SettingState.class);
                startActivity(intent);
                // The drawer is closed after launching settings so it is shut when the user comes
                // back.
                drawerLayout.closeDrawer(Gravity.START);
            }
        });

        // artist list setup
        artists = SongCollection.getFullCollection(getContentResolver());

        // session recovering:
        Playlist previousSession = AppData.getPlaylistPreviousSession(this);
        long previousSongId = AppData.getLastPlayedSongId();
        long previousSongPosition = AppData.getLastSongPosition();

        // A session is restored only when the player service exists with no queue loaded and the
        // saved playlist holds songs; the saved song id and playback position go with it.
        if(MusicService.getMusicPlayer() != null && MusicService.getMusicPlayer().getCurrentSong() == null
                && previousSession.getSongCount() > 0){
            MusicService.getMusicPlayer().restoreSession(
                    this, previousSession, previousSongId, previousSongPosition);
        }

        // Three parallel arrays with one entry per artist: the row title, a subtitle with the
        // album count, and a one-element id row holding the artist id, which onItemClick later
        // reads as ids[0].
        String[] artistNames = new String[artists.size()];
        String[] numbers = new String[artists.size()];
        long[][] ids = new long[artists.size()][];

        for(int i = 0; i<artists.size(); i++){
            Artist current = artists.get(i);
            int albumCount = current.getAlbumCount();
            artistNames[i] = current.getName();
            ids[i] = new long[]{current.getId()};
            numbers[i] = getPlural(R.plurals.albums_plural, albumCount);
        }

        ListView artistList = findViewById(R.id.main_artist_list);
        artistList.setBackgroundColor(ThemeEngine.backgroundColor());

        adapter = new MainActivityAdapter(this, artistNames, numbers, ids, this);
        // A tap on a row opens the album picker for that artist.
        adapter.setMode(MODE_ARTISTS);
        artistList.setAdapter(adapter);
        artistList.setOnItemClickListener(this);

        // Assigns the miniPlayer field inherited from MusicHandlerActivity.
        miniPlayer = findViewById(R.id.mini_player);

        // Section titles are passed null instead of this as their listener, so only the entries
        // below reach onClick.
        initView(findViewById(R.id.nav_title_library), null);
        initView(findViewById(R.id.nav_home), this);
        initView(findViewById(R.id.nav_artists), this);
        initView(findViewById(R.id.nav_albums), this);
        initView(findViewById(R.id.nav_songs), this);
        initView(findViewById(R.id.nav_playlists), this);
        initView(findViewById(R.id.nav_genres), this);
        initView(findViewById(R.id.nav_title_share), null);
        initView(findViewById(R.id.nav_rate), this);
        initView(findViewById(R.id.nav_changelog), this);

        // Example: a stored 1 with the device held in landscape fails every branch below, so no
        // recommendation cards are built here.
        int showRecommendations = AppData.getShowRibbon();

        // 0 - always, 1 - portrait only, 2 - landscape only
        if(showRecommendations == 0 ||
                (showRecommendations == 1 && isPortrait()) ||
                (showRecommendations == 2 && isPortrait() == false)) {
            setUpRecommendedView(MODE_ARTISTS);
        }
    }

    @Override
    public void polling() {
        super.polling();
    }



    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Back first collapses an open search, then closes an open drawer, and leaves the screen only
     * when neither is showing; searchView is set by onCreateOptionsMenu.
     */
    @Override
    public void onBackPressed() {
        if(!searchView.isIconified()){
            searchView.setIconified(true);
        }else if(drawerLayout.isDrawerOpen(Gravity.START)){
            drawerLayout.closeDrawer(Gravity.START);
        }else{
            super.onBackPressed();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Theme colours may have changed while another screen was showing, such as settings opened
        // from the drawer header, so every themed view is painted again here.
        ThemeEngine.paintWindow(this);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ThemeEngine.actionColor()));

        GridLayout suggestedArtists = findViewById(R.id.main_suggested_artists);
        suggestedArtists.setBackgroundColor(ThemeEngine.actionColor());

        ListView artistList = findViewById(R.id.main_artist_list);
        artistList.setBackgroundColor(ThemeEngine.backgroundColor());

        drawer.setBackgroundColor(ThemeEngine.actionColor());

        View navPlaceHolder = findViewById(R.id.nav_placeholder);
        navPlaceHolder.setBackgroundColor(ThemeEngine.statusColor());

        // Invalidating the adapter makes the list rebuild its rows after the repaint.
        adapter.notifyDataSetInvalidated();
    }

    /**
     *
     * @param mode 0 - artists, 1 - albums
     */
    private void setUpRecommendedView(int mode){
        // Builds square cards from AutoDJ recommendations into the grid; mode 0 makes artist cards
        // and any other value album cards, and each card's side comes from the screen size divided
        // by the configured item count.
        int[] ids;

        final GridLayout gridLayout = findViewById(R.id.main_suggested_artists);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // card size from the screen dimension
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int recommendedCount = getInt(R.integer.main_recommended_item_count);
        // In portrait the full screen width is shared out; in landscape the height minus
        // App.dpToPx(80) is used instead.
        int w = isPortrait() ? dm.widthPixels : dm.heightPixels - App.dpToPx(80);
        // Example: a 1080 px wide portrait screen with a count of 4 gives cards 270 px a side, and
        // the same size is passed to the bitmap loaders.
        int amount = w / recommendedCount;
        gridLayout.setBackgroundColor(ThemeEngine.actionColor());
        // Old cards are removed before the checks below, so with fewer than three artists, or where
        // the showRibbon setting hides the cards (never, or in this orientation), the grid is left
        // empty.
        gridLayout.removeAllViews();

        int showRibbon = AppData.getShowRibbon();
        if(artists.size() < 3 || showRibbon == 3 || (showRibbon == 1 && !isPortrait()) || (showRibbon == 2 && isPortrait())) return;
        // Never asks for more cards than there are artists; e.g. 5 artists and a count of 8 give 5
        // cards.
        int amountToAdd = Math.min(artists.size(), recommendedCount);
        AutoDJ.init(getContentResolver());
        // Each returned row holds a position in artists at [0] and, in album mode, an album
        // position at [1]; titles, pictures and click targets below all index with them.
        int[][] recommended = AutoDJ.getRecommended(mode, amountToAdd);

        for(int i = 0; i < amountToAdd; i++){
            View newCard = inflater.inflate(R.layout.artist_card_mini, gridLayout, false);
            TextView name = newCard.findViewById(R.id.artistName);
            ImageView picture = newCard.findViewById(R.id.artistPicture);
            ids = recommended[i];

            // A final copy for the click listener, since ids is reassigned on each pass.
            final int[] finalIds1 = ids;
            String title = "";

            // Artist mode titles the card with the artist name; other modes use the album name
            // found through SongCollection.getFastAlbum.
            if(mode == MODE_ARTISTS){
                title = artists.get(ids[0]).getName();
            }else{
                title = SongCollection.getFastAlbum(ids[0], ids[1]).getName();
            }

            // load artist picture or album art
            if(mode == MODE_ARTISTS){
                picture.setImageBitmap(BitmapManager.getArtistPicture(
                        this, title, true, true, amount));
            }else{
                picture.setImageBitmap(BitmapManager.getAlbumArt(this,
                        artists.get(ids[0]).getName(), title, true, amount));
            }

            name.setText(title);

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = amount;
            params.height = amount;

            newCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Card taps open nothing in landscape.
                    if(!isPortrait()) {
                        return;
                    }

                    if(mode == MODE_ARTISTS) {
                        Intent intent = new Intent(MainActivity2.this, AlbumPicker.class);
                        intent.putExtra("artistId", artists.get(finalIds1[0]).getId());
                        MainActivity2.this.startActivity(intent);
                    }else if(mode == MODE_ALBUMS) {
                        // Album cards start the album picker and the song picker together, so Back
                        // from the songs returns to that artist's albums.
                        Intent intent = new Intent(MainActivity2.this, AlbumPicker.class);
                        intent.putExtra("artistId", artists.get(finalIds1[0]).getId());

                        Intent intent2 = new Intent(MainActivity2.this, SongPicker.class);
                        intent2.putExtra("artistId", artists.get(finalIds1[0]).getId());
                        // The album id is read from the artist's own album list at the recommended
                        // position, not from the getFastAlbum result used for the title.
                        intent2.putExtra("albumId", artists.get(finalIds1[0]).getAlbum(finalIds1[1]).getId());

                        MainActivity2.this.startActivities(new Intent[]{intent, intent2});
                    }
                }
            });

            // The params make every card a square of the computed side.
            gridLayout.addView(newCard, params);
        }
    }

    private void updateRibbonLandscape(View view, int mode, int[] items){
    }


    private void updateAlbumsLandscape(View view, int mode, int[] items){
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Binds the search widget to this activity's searchable configuration taken from the
        // system SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String c) {
                // Each keystroke filters the current adapter; submit returns false so the
                // SearchView's default submit handling runs.
                adapter.getFilter().filter(c);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu items play the whole library as a smart playlist and open the player screen;
        // only the AutoDJ mode passed differs.
        switch (item.getItemId()) {
            case R.id.playAll:
            case R.id.random:
                int autoDJMode = item.getItemId() == R.id.random ? MusicPlayer.RANDOM : MusicPlayer.LINEAR;

                ArrayList<Song> allSongs = SongCollection.getAllSongs(getContentResolver());
                MusicService.getMusicPlayer().setSmartPlaylist(new Playlist(allSongs), autoDJMode);

                LePlayer.startPlayerActivity(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter returns the id row stored for that entry: {artistId} in artist mode,
        // {artistId, albumId} in album mode and {-1, -1, index} in song mode.
        long[] ids = adapter.getTrueId(i);

        // In landscape a tap opens nothing; only the search is collapsed below.
        if(isPortrait()) {
            int mode = adapter.getMode();

            if(mode == MODE_ARTISTS) {
                Intent intent = new Intent(this, AlbumPicker.class);
                intent.putExtra("artistId", ids[0]);

                startActivity(intent);
            }else if(mode == MODE_ALBUMS){
                Intent intent = new Intent(MainActivity2.this, AlbumPicker.class);
                intent.putExtra("artistId", ids[0]);

                Intent intent2 = new Intent(MainActivity2.this, SongPicker.class);
                intent2.putExtra("artistId", ids[0]);
                intent2.putExtra("albumId", ids[1]);

                // Both screens are started as one stack so Back from the song picker lands on the
                // album picker.
                MainActivity2.this.startActivities(new Intent[]{intent, intent2});
            }else{
                // song
                Intent intent = new Intent(this, PlayerNewRoot.class);
                // In song mode ids[2] is the song's position in the SongCollection.getAllSongs
                // list that onClick built, not a stored song id.
                intent.putExtra("songId", ids[2]);
                startActivity(intent);
                // The player slides up over this screen, which stays in place.
                overridePendingTransition(R.anim.slide_up, R.anim.no_move);
            }
        }

        // The search is emptied and collapsed after every tap, in either orientation.
        searchView.setQuery("", false);
        searchView.setIconified(true);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // All three library views reuse this one list and swap only its adapter.
        ListView artistList = findViewById(R.id.main_artist_list);

         switch(id){
             case R.id.nav_home:
                 Intent intent = new Intent(this, Welcome.class);
                 startActivity(intent);
                 break;

             // Rebuilds the same artist arrays that onCreate builds, from the already loaded
             // artists list.
             case R.id.nav_artists:
                 String[] artistNames = new String[artists.size()];
                 String[] numbers = new String[artists.size()];
                 long[][] ids = new long[artists.size()][];

                 for(int i = 0; i<artists.size(); i++){
                     Artist current2 = artists.get(i);
                     int albumCount = current2.getAlbumCount();
                     artistNames[i] = current2.getName();
                     ids[i] = new long[]{current2.getId()};
                     numbers[i] = getPlural(R.plurals.albums_plural, albumCount);
                 }

                 adapter = new MainActivityAdapter(this, artistNames, numbers, ids, this);
                 adapter.setMode(MODE_ARTISTS);
                 artistList.setAdapter(adapter);
                 adapter.notifyDataSetChanged();
                 setUpRecommendedView(MODE_ARTISTS);
                 break;

             case R.id.nav_albums:
                 // Counting first sizes the arrays exactly; e.g. artists with 2 and 3 albums give
                 // 5 rows, filled at positions 0 to 4 by count.
                 int totalAlbumCount = 0;
                 for(Artist a : artists) {
                     totalAlbumCount += a.getAlbumCount();
                 }

                 String[] numbers3 = new String[totalAlbumCount];
                 String[] albumNames = new String[totalAlbumCount];
                 long[][] ids3 = new long[totalAlbumCount][];

                 int count = 0;
                 for(int i = 0; i<artists.size(); i++){
                     Artist current3 = artists.get(i);
                     for(int j = 0; j<current3.getAlbumCount(); j++){
                         Album a2 = current3.getAlbum(j);
                         int songCount2 = a2.getSongCount();
                         // Album rows show the album name as title and the artist name with the
                         // song count as subtitle.
                         numbers3[count] = current3.getName()+ " - " + getPlural(R.plurals.songs_plural, songCount2);
                         albumNames[count] = a2.getName();
                         ids3[count] = new long[]{current3.getId(), a2.getId()};
                         count++;
                     }
                 }

                 adapter = new MainActivityAdapter(this, albumNames, numbers3, ids3, this);
                 adapter.setMode(MODE_ALBUMS);
                 artistList.setAdapter(adapter);
                 adapter.notifyDataSetChanged();
                 setUpRecommendedView(MODE_ALBUMS);
                 break;

             case R.id.nav_songs:
                 // Songs are fetched from the content resolver each time rather than taken from
                 // artists.
                 final ArrayList<Song> songs = SongCollection.getAllSongs(MainActivity2.this.getContentResolver());

                 String[] songNames = new String[songs.size()];
                 String[] songArtists = new String[songs.size()];
                 long[][] songID = new long[songs.size()][];

                 for(int i = 0; i<songs.size(); i++){
                     songNames[i] = songs.get(i).getTitle();
                     songArtists[i] = songs.get(i).getArtist();
                     // The -1 slots keep the song index at position 2, where onItemClick reads it.
                     songID[i] = new long[] {-1, -1, i};
                 }

                 adapter = new MainActivityAdapter(this, songNames, songArtists, songID, this);
                 adapter.setMode(MODE_SONGS);
                 artistList.setAdapter(adapter);
                 adapter.notifyDataSetChanged();
                 // The songs view keeps artist recommendations in the grid.
                 setUpRecommendedView(MODE_ARTISTS);
                 break;

             case R.id.nav_playlists:
                 Intent intent2 = new Intent(this, PlaylistPicker.class);
                 startActivity(intent2);
                 break;

             case R.id.nav_genres:
                 Intent intent3 = new Intent(this, GenrePicker.class);
                 startActivity(intent3);
                 break;

             case R.id.nav_rate:
                 // Opens the app's store page in whichever app handles the link.
                 Intent browser = new Intent(Intent.ACTION_VIEW,
                         Uri.parse("https://play.google.com/store/apps/details?id=com.norrora.leplayer"));
                 startActivity(browser);
                 break;

             case R.id.nav_changelog:
                 AlertDialog.Builder builder = new AlertDialog.Builder(this,
                         ThemeEngine.getDialogTheme());
                 builder.setTitle("Changelog");
                 builder.setMessage("\nv1.0\nFirst official release");
                 builder.setPositiveButton("OK", null);
                 builder.show();
                 break;
         }

        // Every drawer entry closes the drawer afterwards, including those that start another
        // screen.
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Callbacks from MainActivityAdapter; the transition variant uses the same slide-up animation
     * as playing a song from the list.
     */
    @Override
    public void startNewActivity(final Intent newIntent) {
        startActivity(newIntent);
    }

    @Override
    public void startActivityWithTransition(final Intent newIntent) {
        startActivity(newIntent);
        overridePendingTransition(R.anim.slide_up, R.anim.no_move);
    }
}
