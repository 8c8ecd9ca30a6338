/*
 * Shows the songs of one album, or of all an artist's albums merged, over a blurred copy of the
 * cover, and starts playback from it. onCreate reads artistId and albumId from the Intent, loads
 * the album, and binds it through the inner SongAdapter. Clicking a row, or the play or random
 * button, copies the album's songs into a fresh list, hands it to MusicService's player, and opens
 * the player screen. The next button only queues the songs. The inherited mini player is refreshed
 * through updateUI, refreshUI and onResume.
 */
package com.norrora.leplayer.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrora.leplayer.App;
import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.Album;
import com.norrora.leplayer.entities.Artist;
import com.norrora.leplayer.entities.CollectionManager;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.players.LePlayer;
import com.norrora.leplayer.tools.BitmapManager;
import com.norrora.leplayer.tools.BitmapTools;
import com.norrora.leplayer.tools.MiniPlayer;
import com.norrora.leplayer.tools.MusicHandlerActivity;
import com.norrora.leplayer.tools.ThemeEngine;

import java.util.ArrayList;
import java.util.Locale;

public class SongPicker extends MusicHandlerActivity
{
    /**
     * Set in onCreate before the adapter or any listener is created; every later use reads it.
     */
    private Album album;



    /**
     * Lists the album's songs, optionally reordered by track number when constructed.
     */
    private class SongAdapter extends BaseAdapter
    {
        private final ArrayList<Song> songs;



        private SongAdapter(boolean ordered)
        {
            // Sorting below reorders this list object; it is used for row binding.
            songs = album.getSongs();

            // bubble sort by track number
            if( ordered )
            {
                // Each outer pass moves the largest remaining track number to the end, so the
                // inner loop stops i places earlier. Example: 3,1,2 becomes 1,3,2 and then 1,2,3
                // in the first pass.
                int length = songs.size();
                for( int i=0; i<length; i++)
                {
                    for( int j=1; j<length-i; j++ )
                    {
                        if( songs.get(j-1).getTrackNumber() > songs.get(j).getTrackNumber() )
                        {
                            Song aux = songs.get(j-1);
                            songs.set(j-1, songs.get(j));
                            songs.set(j, aux);
                        }
                    }
                }
            }
        }

        @Override
        public int getCount()
        {
            // The row count comes from the album, not from songs.size().
            return album.getSongCount();
        }

        @Override
        public Object getItem(int i)
        {
            // No row object is exposed; the click listener works from the position alone.
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }



        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // A recycled row is reused, and only a new one is inflated.
            if( view == null )
                view = getLayoutInflater().inflate(R.layout.item_song, viewGroup, false);

            TextView songNumber = view.findViewById(R.id.song_number);
            TextView songTitle = view.findViewById(R.id.song_title);
            TextView songExtra = view.findViewById(R.id.song_extra);
            TextView songLength = view.findViewById(R.id.song_length);
            ImageView songMenu = view.findViewById(R.id.song_menu);

            Song song = songs.get(i);

            songNumber.setText(String.valueOf(song.getTrackNumber()));
            songTitle.setText(song.getTitle());
            songExtra.setText(song.getArtist());
            songLength.setText(song.getDurationString());

            // The per-row menu icon is hidden for every row, and its listener does nothing.
            songMenu.setVisibility(View.GONE);
            songMenu.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {

                }
            });

            return view;
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_picker);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable( new ColorDrawable(0x80000000) );
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Both ids default to -1 when the extra is absent; an albumId of -1 selects the all-albums
        // mode below.
        long artistId = intent.getLongExtra("artistId", -1);
        long albumId = intent.getLongExtra("albumId", -1);
        Artist artist = CollectionManager.getArtist( getContentResolver(), artistId );
        Bitmap art;

        if( albumId != -1 )
        {
            album = CollectionManager.findAlbum( getContentResolver(), albumId );
            // For a single album, the art comes from its first song, so the album must have at
            // least one song.
            art = BitmapManager.getAlbumArt( this, album.getSong(0), true, -1 );
        }
        else
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics( metrics );

            album = artist.getMergedAlbum("All albums");
            // In merged mode the art is built from the artist's albums and sized to half the
            // screen width in pixels.
            art = BitmapManager.getAlbumArtMulti( this, artist, true, false, metrics.widthPixels / 2 );
        }

        miniPlayer = findViewById(R.id.mini_player);

        ListView songPickerList = findViewById(R.id.song_picker_list);
        // Track-number sorting is applied only to a single album; the merged list keeps the order
        // getMergedAlbum returns, because track numbers repeat across albums.
        songPickerList.setAdapter( new SongAdapter(albumId != -1) );

        songPickerList.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The songs are copied into a new list so the player gets its own list, starting
                // at the tapped position with the third argument false.
                ArrayList<Song> songs = new ArrayList<>( album.getSongCount() );
                songs.addAll( album.getSongs() );

                MusicService.getMusicPlayer().setPlaylist(songs, i, false);
                LePlayer.startPlayerActivity(SongPicker.this);
            }
        });




        CardView pickerAlbum = findViewById( R.id.song_picker_album );
        // The mask keeps the RGB part and limits alpha to the bits of 0xC0, so an opaque
        // 0xFF3F51B5 becomes 0xC03F51B5, about 75% opaque.
        pickerAlbum.setBackgroundColor( ThemeEngine.accentColor() & 0xC0FFFFFF );

        ImageView albumCover = findViewById(R.id.song_picker_art);
        albumCover.setImageBitmap( art );

        ImageView background = findViewById(R.id.song_picker_image);
        background.setImageBitmap( BitmapTools.blurBitmap( this, art, 3 ) );

        TextView pickerAlbumName = findViewById(R.id.song_picker_album_name);
        TextView pickerAlbumArtist = findViewById(R.id.song_picker_artist);
        TextView pickerAlbumTracks = findViewById(R.id.song_picker_duration);

        int millis = album.calcDuration();
        SpannableString artistText = new SpannableString("Artist: " + artist.getName());
        // Characters 0 to 8 cover exactly the "Artist: " label, so only the label is bold.
        artistText.setSpan( new StyleSpan(Typeface.BOLD),0,8,0 );

        // Minutes are truncated by integer division, so 2,700,000 ms with 12 songs gives "45
        // minutes ( 12 tracks )".
        String tracks = String.format(Locale.getDefault(), "%d minutes ( %d tracks )", millis / 60000, album.getSongCount());

        SpannableString tracksText = new SpannableString(tracks);
        // Bolds everything before the parenthesis, for example "45 minutes ".
        tracksText.setSpan( new StyleSpan(Typeface.BOLD),0,tracks.indexOf("("),0 );

        pickerAlbumName.setText( album.getName() );
        pickerAlbumArtist.setText( artistText );
        pickerAlbumTracks.setText( tracksText );

        TextView nextButton = findViewById(R.id.song_picker_button_next);
        TextView playButton = findViewById(R.id.song_picker_button_play);
        TextView randomButton = findViewById(R.id.song_picker_button_random);
        nextButton.setBackgroundColor( ThemeEngine.actionColor() );
        playButton.setBackgroundColor( ThemeEngine.accentColor() );
        randomButton.setBackgroundColor( ThemeEngine.actionColor() );


        playButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ArrayList<Song> songs = new ArrayList<>( album.getSongCount() );
                songs.addAll( album.getSongs() );

                MusicService.getMusicPlayer().setPlaylist(songs, 0, false);
                LePlayer.startPlayerActivity(SongPicker.this);
            }
        });


        randomButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ArrayList<Song> songs = new ArrayList<>( album.getSongCount() );
                songs.addAll( album.getSongs() );

                // Same as the play button, except the third argument to setPlaylist is true.
                MusicService.getMusicPlayer().setPlaylist(songs, 0, true);
                LePlayer.startPlayerActivity(SongPicker.this);
            }
        });


        nextButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Queues the album right after the current song; the screen stays open.
                ArrayList<Song> songs = new ArrayList<>( album.getSongCount() );
                songs.addAll( album.getSongs() );

                MusicService.getMusicPlayer().setNext(songs);
            }
        });
    }



    @Override
    public void updateUI(Song song, int player_status)
    {
        // Only statuses 0, 1 and 2 trigger a full mini player refresh; any other value is ignored.
        switch( player_status )
        {
            case 0:
            case 1:
            case 2:
                miniPlayer.updateFull(this);
                break;
        }
    }



    @Override
    public void refreshUI()
    {
        miniPlayer.update();

        // After the lighter update, a raised mini player flag opens the full player screen.
        if( miniPlayer.checkFlag() )
            LePlayer.startPlayerActivity( this );
    }



    @Override
    protected void onResume()
    {
        super.onResume();

        // The mini player is refreshed only when a player exists and has a song loaded; otherwise
        // it is left as it is.
        if( App.getPlayer() != null && App.getPlayer().isSongLoaded() )
            miniPlayer.updateFull( this );
    }
}
