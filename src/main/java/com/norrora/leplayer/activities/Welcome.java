/*
 * Builds the start screen from three rows of cards, all inflated from one item layout. The rows
 * hold up to ten artists from SongCollection, artist recommendations from AutoDJ, and the songs of
 * AutoDJ's most-recent playlist. Artist cards open AlbumPicker for that artist, song cards have no
 * click action, and the button opens MainActivity2. Everything is built once in onCreate, and
 * nothing is refreshed afterwards.
 */
package com.norrora.leplayer.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.Artist;
import com.norrora.leplayer.entities.AutoDJ;
import com.norrora.leplayer.entities.Playlist;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.entities.SongCollection;
import com.norrora.leplayer.tools.BitmapManager;
import com.norrora.leplayer.tools.MusicHandlerActivity;

import java.util.ArrayList;

public class Welcome extends MusicHandlerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        LinearLayout artistList = findViewById(R.id.welcome_artists);
        LinearLayout recommandList = findViewById(R.id.welcome_recommended);
        LinearLayout recentList = findViewById(R.id.welcome_recent);
        Button button = findViewById(R.id.welcome_artist_more);

        // The artist row shows only the first ten artists in the order SongCollection returns
        // them; a library with fewer artists simply gives fewer cards, and an empty one gives
        // none.
        ArrayList<Artist> artists = SongCollection.getArtists(getContentResolver());

        for (int i = 0; i < artists.size() && i < 10; i++) {
            View artistCard = generateArtistCard(artists.get(i), artistList);
            artistList.addView(artistCard);
        }

        // AutoDJ is initialised with the content resolver before it is queried for recommendations
        // or recent songs.
        AutoDJ.init(getContentResolver());
        // The recommendation count matches the artist row, capped at ten. Each returned row
        // carries an artist id in its first slot, which SongCollection.getArtist turns back into
        // an Artist for the card.
        int[][] recommanded = AutoDJ.getRecommended(
                AutoDJ.MODE_ARTISTS,
                Math.min(artists.size(), 10)
        );
        for (int[] ints : recommanded) {
            View recommandCard = generateArtistCard(
                    SongCollection.getArtist(ints[0]),
                    recommandList
            );
            recommandList.addView(recommandCard);
        }

        // Each song of the most recent playlist gets its own card, in playlist order.
        Playlist playlist = AutoDJ.getMostRecent(this);
        for (int i = 0; i < playlist.getSongCount(); i++) {
            View recentCard = generateSongCard(playlist.getSong(i), recentList);
            recentList.addView(recentCard);
        }

        button.setBackgroundColor(getColor(R.color.material_accent));
        // Registered once here, so every tap on the button starts a new MainActivity2.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Welcome.this, MainActivity2.class));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu items are inflated first, then the superclass decides whether the menu is
        // shown.
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private View generateArtistCard(Artist artist, ViewGroup rootView) {
        // With attachToRoot false the item gets the row's layout parameters but is not attached;
        // the caller attaches it once with addView.
        View view = getLayoutInflater().inflate(
                R.layout.item_welcome,
                rootView,
                false
        );
        TextView title = view.findViewById(R.id.item_welcome_title);
        TextView subtitle = view.findViewById(R.id.item_welcome_subtitle);
        ImageView picture = view.findViewById(R.id.item_welcome_picture);
        ImageView menu = view.findViewById(R.id.item_welcome_menu);
        title.setText(artist.getName());
        // INVISIBLE rather than GONE keeps the subtitle's space, so artist cards stay as tall as
        // song cards.
        subtitle.setVisibility(View.INVISIBLE);
        Bitmap bitmap = BitmapManager.getArtistPicture(
                this,
                artist.getName(),
                false,
                false,
                -1
        );
        picture.setImageBitmap(bitmap);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap passes the artist's id as the "artistId" extra, so AlbumPicker receives
                // the artist's id and not its name.
                Intent intent = new Intent(Welcome.this, AlbumPicker.class);
                intent.putExtra("artistId", artist.getId());
                startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Uses the same item layout as the artist cards, but the subtitle shows the song's artist and
     * the card gets no click listener.
     */
    private View generateSongCard(Song song, ViewGroup rootView) {
        View view = getLayoutInflater().inflate(
                R.layout.item_welcome,
                rootView,
                false
        );
        TextView title = view.findViewById(R.id.item_welcome_title);
        TextView subtitle = view.findViewById(R.id.item_welcome_subtitle);
        ImageView picture = view.findViewById(R.id.item_welcome_picture);
        ImageView menu = view.findViewById(R.id.item_welcome_menu);
        title.setText(song.getTitle());
        subtitle.setText(song.getArtist());
        // The cover is looked up from the song itself rather than from an album name.
        Bitmap bitmap = BitmapManager.getAlbumArt(
                this,
                song,
                false,
                -1
        );
        picture.setImageBitmap(bitmap);
        return view;
    }
}
