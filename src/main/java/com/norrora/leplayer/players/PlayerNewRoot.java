package com.norrora.leplayer.players;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.entities.SongCollection;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.tools.ThemeEngine;

import java.util.ArrayList;

/**
 * Player activity holding two pages, the player controls and the playlist, and forwarding player
 * updates to both.
 */
public class PlayerNewRoot extends LePlayer {
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private PlayerNewUI playerFragment;
    private PlayerNewList listFragment;

    private ViewPager mViewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeEngine.paintWindow(this);

        // Lets the window draw under the system bars; the status bar is made transparent in
        // onResume.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );

        setContentView(R.layout.player_ui_new_root);

        Toolbar toolbar = findViewById(R.id.player_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.player_root_pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        tabLayout = findViewById(R.id.player_tab_layout);
        tabLayout.setSelectedTabIndicatorColor(ThemeEngine.accentColor());
        // The two listeners keep the tabs and pager in sync in both directions.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        String artist = getIntent().getStringExtra("artistName");
        String playMode = getIntent().getStringExtra("playMode");
        // Narrowed from long to int, so ids past the int range change value; -1 means no song was
        // requested.
        int songId = (int) getIntent().getLongExtra("songId", -1);
        // An artist extra needs a playMode extra; a null playMode throws in the string switch, and
        // an unknown one does nothing. A recreated activity (savedInstanceState set) has already
        // acted on its extras.
        if (artist != null && savedInstanceState == null) {
            ArrayList<Song> songs = SongCollection.getSongsFromArtist(artist);
            switch (playMode) {
                case "all":
                    MusicService.getMusicPlayer().setPlaylist(songs, 0, false);
                    break;
                case "player_random":
                    MusicService.getMusicPlayer().setPlaylist(songs, 0, true);
                    break;
                case "next":
                    MusicService.getMusicPlayer().setNext(songs);
                    break;
                case "last":
                    MusicService.getMusicPlayer().setLast(songs);
                    break;
            }
        }
        // Runs after the artist branch, so when both extras are present this playlist replaces the
        // artist one.
        if (songId != -1 && savedInstanceState == null) {
            ArrayList<Song> songs = SongCollection.getAllSongs(getContentResolver());
            // Plays a copy of the whole library, starting at the requested song, then turns shuffle
            // on, which keeps that song first.
            MusicService.getMusicPlayer().setPlaylist(new ArrayList<>(songs), songId, false);
            MusicService.getMusicPlayer().buttonRandom();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // Looked up again so a theme changed elsewhere updates the indicator on return.
        tabLayout = findViewById(R.id.player_tab_layout);
        tabLayout.setSelectedTabIndicatorColor(ThemeEngine.accentColor());
    }

    @Override
    public void updateUI(final Song song, final int updateType) {
        super.updateUI(song, updateType);
        // Fragments are created lazily by the pager, so either may still be null.
        if (playerFragment != null) playerFragment.updateUI(song, updateType);
        if (listFragment != null) listFragment.updateUI(song, updateType);
    }

    @Override
    public void refreshUI() {
        super.refreshUI();
        if (playerFragment != null) playerFragment.refreshUI();
        if (listFragment != null) listFragment.refreshUI();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.player_random:
                MusicService.getMusicPlayer().buttonRandom();
                break;

            case R.id.player_repeat:
                MusicService.getMusicPlayer().buttonRepeat();
                break;
        }
    }

    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Sets the fields as a side effect so updateUI and refreshUI can reach the pages; position
         * 0 is the player, any other the list.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            if (position == 0) {
                playerFragment = new PlayerNewUI(PlayerNewRoot.this);
                return playerFragment;
            } else {
                listFragment = new PlayerNewList();
                return listFragment;
            }
        }

        /**
         * Also sets the fields for the pages the fragment manager restores after the activity is
         * recreated, for which getItem is not called.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0)
                playerFragment = (PlayerNewUI) fragment;
            else
                listFragment = (PlayerNewList) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }
}
