/*
 * Shows one artist's albums in a grid under an artist picture that shrinks and fades as the grid
 * scrolls. onCreate loads the artist from the "artistId" extra and decodes every album cover up
 * front into arts, indexed like the artist's albums. When the artist has more than one album, a
 * merged "All albums" entry is put at grid position 0, so every real album moves down by one in
 * the adapter. Tapping a cell opens SongPicker with the artist id and album id (-1 for the merged
 * entry). The fab and the menu queue all songs and open the player, and onTaskComplete starts an
 * album-art download.
 */
package com.norrora.leplayer.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrora.leplayer.App;
import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.Album;
import com.norrora.leplayer.entities.Artist;
import com.norrora.leplayer.entities.CollectionManager;
import com.norrora.leplayer.entities.Playlist;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.players.LePlayer;
import com.norrora.leplayer.tools.APIHelper;
import com.norrora.leplayer.tools.BitmapManager;
import com.norrora.leplayer.tools.MiniPlayer;
import com.norrora.leplayer.tools.MusicHandlerActivity;
import com.norrora.leplayer.tools.ThemeEngine;

import java.io.File;
import java.util.ArrayList;

public class AlbumPicker extends MusicHandlerActivity  implements View.OnClickListener, APIHelper.TaskComplete
{
    private Artist currentArtist;
    private Album fakeAlbum;
    private Bitmap fakeAlbumArt;
    private Bitmap[] arts;
    /**
     * True only when there are at least two albums; a lone album gets no merged entry, since it
     * would hold the same songs.
     */
    private boolean useFakeAlbum;

    private long artistId;
    private float viewHeight;
    private int gridColumns;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Falls back to -1 when the launching intent has no "artistId" extra.
        this.artistId = getIntent().getLongExtra("artistId",-1);
        viewHeight = getResources().getDimension(R.dimen.artist_picker_preview);
        gridColumns = getResources().getInteger(R.integer.album_grid_columns);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        setContentView(R.layout.activity_album_picker);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        actionBar = getSupportActionBar();
        miniPlayer = findViewById(R.id.mini_player);

        ImageView picture = findViewById(R.id.album_picker_picture);
        ImageView pictureMini = findViewById(R.id.album_picker_picture_mini);

        TextView albumCount = findViewById(R.id.album_picker_album_count);
        TextView albumDuration = findViewById(R.id.album_picker_album_duration);

        currentArtist = CollectionManager.getArtist(getContentResolver(),artistId);

        int size = currentArtist.getAlbumCount();
        if(size > 1)
            useFakeAlbum = true;
        arts = new Bitmap[size];

        for(int i = 0; i < size ; i++)
        {
            String artist = currentArtist.getName();
            String album = currentArtist.getAlbum(i).getName();
            // Each cover is decoded at one grid column's width, e.g. 1080 px across three columns
            // gives 360 px.
            arts[i] = BitmapManager.getAlbumArt(this,artist,album,true,metrics.widthPixels/gridColumns);
        }

        if(useFakeAlbum)
        {
            fakeAlbum = currentArtist.getMergedAlbum("All albums");
            fakeAlbumArt = BitmapManager.getAlbumArtMulti(this,currentArtist,true,false,metrics.widthPixels/gridColumns);
        }

        albumCount.setText(getPlural(R.plurals.albums_plural,size));
        albumDuration.setText(currentArtist.getDurationToString(this));

        String path = BitmapManager.getArtistPath(this,currentArtist.getName());

        // The artist picture is only set when its file exists; otherwise the layout's own images
        // stay.
        if(new File(path).exists())
        {
            Bitmap bgBitmap = BitmapManager.getArtistPicture(this,currentArtist.getName(),true,false,metrics.widthPixels);
            Bitmap thumbBitmap = BitmapManager.getArtistPicture(this,currentArtist.getName(),true,true,
                    getResources().getDimensionPixelSize(R.dimen.item_main_thumb));

            picture.setImageBitmap(bgBitmap);
            pictureMini.setImageBitmap(thumbBitmap);
        }

        FloatingActionButton leplayer = findViewById(R.id.album_picker_fab);
        leplayer.setBackgroundTintList(ColorStateList.valueOf(ThemeEngine.accentColor()));
        leplayer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Songs are added album by album in the order getAlbums returns them. The true
                // flag is the same value the menu passes for its random item.
                ArrayList<Album> albums = currentArtist.getAlbums();
                ArrayList<Song> updatedList = new ArrayList<Song>();

                for(Album album : albums)
                    updatedList.addAll(album.getSongs());

                MusicService.getMusicPlayer().setPlaylist(updatedList,0,true);
                LePlayer.startPlayerActivity(AlbumPicker.this);
            }
        });

        actionBar.setTitle(currentArtist.getName());
        actionBar.setDisplayHomeAsUpEnabled(true);

        setAlbumListPortrait(findViewById(R.id.album_picker_linear_layout),metrics);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // Both items build the same list; the third setPlaylist argument is true only for the
            // random item.
            case R.id.random:
            case R.id.playAll:
                ArrayList<Album> albums = currentArtist.getAlbums();
                ArrayList<Song> updatedList = new ArrayList<Song>();

                for(Album album : albums)
                    updatedList.addAll(album.getSongs());

                MusicService.getMusicPlayer().setPlaylist(new Playlist(updatedList),0,item.getItemId() == R.id.random);
                LePlayer.startPlayerActivity(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view)
    {
        // The tag is the boxed Long set in getView, so this unboxes it: a real album id, or -1 for
        // the merged entry.
        long id = (long)view.getTag();

        Intent intent = new Intent(this, SongPicker.class);
        intent.putExtra("artistId",artistId);
        intent.putExtra("albumId",id);
        startActivity(intent);
    }

    private void setAlbumListPortrait(View parent, final DisplayMetrics metrics)
    {
        final Guideline guide = parent.findViewById(R.id.guideline_horizontal);
        final GridView container = parent.findViewById(R.id.album_picker_container);
        final ImageView artistPicture = parent.findViewById(R.id.album_picker_picture);

        // The guideline moves between 30% of the screen height at rest and 2.5 toolbar heights
        // when scrolled.
        final int guideYMax = (int)(metrics.heightPixels * 0.3f);
        final int guideYMin = (int)(getResources().getDimension(R.dimen.tool_bar_height) * 2.5f);

        container.setAdapter(new AlbumAdapter());
        container.setOnScrollListener(new AbsListView.OnScrollListener()
        {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i)
            {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstItem, int size, int maxSize)
            {
                View header = container.getChildAt(0);
                // No child means nothing has been laid out yet, so there is no row height to
                // measure.
                if(header == null)
                    return;

                int attachHauteur = header.getHeight();

                // Estimates the scrolled distance from the first row's top plus firstItem/2 full
                // rows (integer division). For example, firstItem 4, row height 300 and top -50
                // give 50 + 600 = 650.
                int yOffSet = -header.getTop() + firstItem / 2 * attachHauteur;

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)guide.getLayoutParams();

                // The picture area shrinks at 1/1.3 of the scroll speed, down to the minimum. With
                // a maximum of 800, a minimum of 200 and an offset of 390, the result is 800 - 300
                // = 500.
                float guideY = Math.max(guideYMax - yOffSet / 1.3f,guideYMin);

                params.guideBegin = (int)guideY;
                // Setting the percentage to -1 makes the guideline use the absolute guideBegin
                // offset instead of a fraction.
                params.guidePercent = -1;
                guide.setLayoutParams(params);

                // Fades the picture in step with the guideline and clamps the result to 0.5 to 1.
                // Continuing the example, (500 - 200) * 1.5 / 800 = 0.5625.
                float alpha = Math.min(1,Math.max(0.5f, (guideY - guideYMin) * 1.5f / guideYMax));
                artistPicture.setAlpha(alpha);

                int paddingMax = App.dpToPx(32);
                // The top padding shrinks pixel for pixel with the scroll offset, from 32 dp to 0.
                // For example, 96 px minus an offset of 40 gives 56.
                int topPadding = Math.min(Math.max(0,paddingMax - yOffSet),paddingMax);
                container.setPadding(0,topPadding,0,0);
            }
        });
    }

    private class AlbumAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // One extra cell when the merged entry is shown at position 0.
            return useFakeAlbum ? currentArtist.getAlbumCount()+1 : currentArtist.getAlbumCount();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            View view;

            // At position 0 with the merged entry this is -1, but each ternary below checks for
            // that case first, so getAlbum and arts are never read at -1.
            int realPosition = useFakeAlbum ? position - 1 : position;

            if(convertView == null)
                view = getLayoutInflater().inflate(R.layout.item_album_picker,parent,false);
            else view = convertView;

            String name = position == 0 && useFakeAlbum ? fakeAlbum.getName() : currentArtist.getAlbum(realPosition).getName();
            TextView label = view.findViewById(R.id.item_album_name);
            label.setText(name);

            ImageView albumArt = view.findViewById(R.id.item_album_art);

            Bitmap bitmap =  position == 0 && useFakeAlbum ? fakeAlbumArt : arts[realPosition];

            // When the bitmap is null, the cell shows the layout default, not a recycled cell's
            // cover.
            if(bitmap != null)
                albumArt.setImageBitmap(bitmap);
            else albumArt.setImageResource(R.drawable.default_music_full);

            // Runs on every bind, including recycled views.
            albumArt.getDrawable().setColorFilter(0x41000000, PorterDuff.Mode.DARKEN);

            // -1 marks the merged entry; onClick passes it on to SongPicker as the album id.
            long id = position == 0 && useFakeAlbum ? -1 : currentArtist.getAlbum(realPosition).getId();
            view.setTag(id);
            view.setOnClickListener(AlbumPicker.this);
            return view;
        }
    }

    @Override
    public void onTaskComplete(int taskResultId, Object[] data)
    {
        // Null data or fewer than three items are ignored; every taskResultId is handled the same
        // way.
        if(data != null && data.length >= 3)
        {
            final String url = (String)data[0];
            // "/" and "," are percent-encoded so the names can be used as path parts, e.g. "AC/DC"
            // becomes "AC%2FDC". The files are the full and mini art that getAlbumArt reads.
            final String path = BitmapManager.getAlbumFolderPath(this,((String)data[1]).replace("/","%2F").replace(",","%2C")
                    ,((String)data[2]).replace("/","%2F").replace(",","%2C")) + ((String)data[2]).replace("/","%2F").replace(",","%2C");

            new BitmapManager.AlbumArtDownloader().execute(path + ".png",url,path + "_mini.png",getResources().getDimensionPixelSize(R.dimen.item_main_thumb));
        }
    }
}
