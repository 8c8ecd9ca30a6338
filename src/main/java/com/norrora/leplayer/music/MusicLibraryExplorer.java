/*
 * Builds the MediaBrowserCompat item lists for a media browser: a root menu, or a single prompt
 * when storage permission is missing, plus recent artists, all artists, an artist's albums,
 * playlists and the playing queue. Each item gets a media ID made of a prefix constant plus a
 * database ID, and most get an extras Bundle holding a "source" bit flag and an ID key.
 * Data comes from SongCollection and CollectionManager queries on the content resolver and artwork
 * from BitmapManager. Root icons are tinted by applyTheme to follow night mode.
 */
package com.norrora.leplayer.music;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.Album;
import com.norrora.leplayer.entities.Artist;
import com.norrora.leplayer.entities.CollectionManager;
import com.norrora.leplayer.entities.Playlist;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.entities.SongCollection;
import com.norrora.leplayer.tools.BitmapManager;

import java.util.ArrayList;

public class MusicLibraryExplorer {
	/**
	 * Fixed media IDs for the category entries; iAmRoot uses AUTO_DJ, PLAYLIST_BROWSE and
	 * ARTIST_ALL directly as item IDs.
	 */
	static final String ROOT = "root";
	static final String AUTO_DJ = "autoDJ";
	static final String PLAYLIST_BROWSE = "cat_playlist";
	static final String ARTIST_ALL = "cat_artist_all";
	static final String ARTIST_RECENT = "cat_artist";
	static final String ALBUM_ALL = "cat_album_all";
	static final String NOW_PLAYING = "cat_playing";
	
	
	/**
	 * Prefixes joined with a database ID to form per-item media IDs, e.g. ARTIST_TAG +
	 * 42 gives "artist_42".
	 */
	static final String ARTIST_TAG = "artist_";
	static final String PLAYLIST_TAG = "playlist_";
	static final String ALBUM_TAG = "album_";
	static final String NOW_TAG = "now_";
	
	/**
	 * Each flag is a distinct single bit: AUTO_DJ 1, PLAYLIST 2, NOW_PLAYING 4, USER 8. The
	 * declaration order differs from the bit order. Each item stores one of them under the
	 * "source" extra to mark which list it came from.
	 */
	static final int SOURCE_AUTO_DJ = 1;
	static final int SOURCE_PLAYLIST = 1 << 1;
	static final int SOURCE_USER = 1 << 3;
	static final int SOURCE_NOW_PLAYING = 1 << 2;
	
	/**
	 * Builds the root entries in a fixed order: Auto DJ, playlists, artists. Only Auto DJ carries
	 * extras.
	 */
	public static ArrayList<MediaBrowserCompat.MediaItem> iAmRoot(Context context) {
		ArrayList<MediaBrowserCompat.MediaItem> list = new ArrayList<>(5);
		Bundle extras = new Bundle();

		extras.putInt("source", SOURCE_AUTO_DJ);

		// Masking uiMode isolates the night bits: UI_MODE_NIGHT_YES selects dark_title, and both
		// NIGHT_NO and NIGHT_UNDEFINED fall back to light_title.
		int theme = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		int color = (theme == Configuration.UI_MODE_NIGHT_YES) ? context.getColor(R.color.dark_title) : context.getColor(R.color.light_title);

		MediaDescriptionCompat autoDJDesc = new MediaDescriptionCompat.Builder()
				.setMediaId(AUTO_DJ)
				.setTitle(context.getString(R.string.autoDJ))
				.setSubtitle("The app choose your best songs for you")
				.setIconBitmap(applyTheme(BitmapFactory.decodeResource(context.getResources(), R.drawable.auto_dj), color))
				.setExtras(extras)
				.build();
		// With at least one artist the Auto DJ entry is playable; with none it is only browsable,
		// so an empty library offers nothing to start.
		if (SongCollection.getArtistCount(context.getContentResolver()) > 0)
			list.add(new MediaBrowserCompat.MediaItem(autoDJDesc, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
		else
			list.add(new MediaBrowserCompat.MediaItem(autoDJDesc, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

		MediaDescriptionCompat playLists = new MediaDescriptionCompat.Builder()
				.setMediaId(PLAYLIST_BROWSE)
				.setTitle(context.getString(R.string.playlists))
				.setIconBitmap(applyTheme(BitmapFactory.decodeResource(context.getResources(), R.drawable.playlist), color))
				.build();
		list.add(new MediaBrowserCompat.MediaItem(playLists, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

		MediaDescriptionCompat artists = new MediaDescriptionCompat.Builder()
				.setMediaId(ARTIST_ALL)
				.setTitle(context.getString(R.string.artists))
				.setIconBitmap(applyTheme(BitmapFactory.decodeResource(context.getResources(), R.drawable.artist), color))
				.build();
		list.add(new MediaBrowserCompat.MediaItem(artists, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
		return list;
	}

	/**
	 * Returns a single browsable entry with the fixed ID "no_permission" and a storage prompt, its
	 * icon tinted the same way as the root icons.
	 */
	public static ArrayList<MediaBrowserCompat.MediaItem> iAmRootNoPermission(Context context) {
		ArrayList<MediaBrowserCompat.MediaItem> list = new ArrayList<>(1);
		int theme = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		int color = (theme == Configuration.UI_MODE_NIGHT_YES) ? context.getColor(R.color.dark_title) : context.getColor(R.color.light_title);

		MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
				.setMediaId("no_permission")
				.setTitle(context.getString(R.string.app_name))
				.setSubtitle("Give access to storage to play your music")
				.setIconBitmap(applyTheme(BitmapFactory.decodeResource(context.getResources(), R.drawable.icontray), color))
				.build();
		list.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

		return list;
	}

	/**
	 * Lists at most the first ten artists from SongCollection.getArtists, the artist's database ID
	 * in both the media ID and the artistId extra, as in getArtists.
	 */
	public static ArrayList<MediaBrowserCompat.MediaItem> getRecentArtists(Context context) {
		ArrayList<Artist> recent = SongCollection.getArtists(context.getContentResolver());
		ArrayList<MediaBrowserCompat.MediaItem> list = new ArrayList<>(recent.size());
		for (int i = 0; i < 10 && i < recent.size(); i++) {
			Artist artist = recent.get(i);
			Bundle extras = new Bundle();
			extras.putLong("artistId", artist.getId());
			extras.putInt("source", SOURCE_USER);
			MediaDescriptionCompat artistDescription = new MediaDescriptionCompat.Builder()
					.setMediaId(ARTIST_TAG + artist.getId())
					.setTitle(artist.getName())
					.setExtras(extras)
					.build();
			list.add(new MediaBrowserCompat.MediaItem(artistDescription, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
		}
		return list;
	}

	/**
	 * The media ID and the playlistId extra hold the playlist's own long ID. For example, a
	 * playlist with ID 17 gets "playlist_17" and playlistId 17.
	 */
	public static ArrayList<MediaBrowserCompat.MediaItem> getPlaylists(Context context) {
		ArrayList<Playlist> playlists = CollectionManager.fetchPlaylists(context, false, null);
		ArrayList<MediaBrowserCompat.MediaItem> list = new ArrayList<>(playlists.size());
		for (int i = 0; i < playlists.size(); i++) {
			Playlist playlist = playlists.get(i);
			Bundle extras = new Bundle();
			extras.putLong("playlistId", playlist.getId());
			extras.putInt("source", SOURCE_PLAYLIST);
			MediaDescriptionCompat playlistDescription = new MediaDescriptionCompat.Builder()
					.setMediaId(PLAYLIST_TAG + playlist.getId())
					.setTitle(playlist.getName())
					.setExtras(extras)
					.build();
			list.add(new MediaBrowserCompat.MediaItem(playlistDescription, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
		}
		return list;
	}

	public static ArrayList<MediaBrowserCompat.MediaItem> getPlayingQueue(Context context, ArrayList<Song> queue, int start) {
		ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>(queue.size());
		// Rotate the queue so that it begins at the given position
		ArrayList<Song> realQueue = new ArrayList<>(queue.size());
		// start must lie between 0 and queue.size(). For example, queue [A, B, C, D] with start 2
		// becomes [C, D, A, B], and start equal to the size keeps the original order.
		for (int i = start; i < queue.size(); i++)
			realQueue.add(queue.get(i));
		for (int i = 0; i < start; i++)
			realQueue.add(queue.get(i));

		for (int i = 0; i < realQueue.size(); i++) {
			Song song = realQueue.get(i);
			Bundle extras = new Bundle();
			extras.putInt("source", SOURCE_NOW_PLAYING);
			extras.putLong("songId", song.getId());

			// Media IDs use the song ID, so a queue holding the same song twice yields two items
			// with the same media ID.
			MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
					.setMediaId(NOW_TAG + song.getId())
					.setTitle(song.getTitle())
					.setIconBitmap(BitmapManager.getAlbumArt(context, song, false, -1))
					.setSubtitle(song.getArtist())
					.setExtras(extras)
					.build();
			items.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
		}
		return items;
	}

	/**
	 * Lists every artist from CollectionManager, and the artist's long database ID goes into both
	 * the media ID and the artistId extra.
	 */
	public static ArrayList<MediaBrowserCompat.MediaItem> getArtists(Context context) {
		ArrayList<Artist> artists = CollectionManager.getArtists(context.getContentResolver());
		ArrayList<MediaBrowserCompat.MediaItem> list = new ArrayList<>(artists.size());
		String description;
		Bundle extras;
		for (int i = 0; i < artists.size(); i++) {
			Artist artist = artists.get(i);
			extras = new Bundle();
			extras.putLong("artistId", artist.getId());
			extras.putInt("source", SOURCE_USER);
			// getQuantityString picks the plural form for the album count and also formats that
			// count into the text.
			description = context.getResources().getQuantityString(R.plurals.albums_plural, artist.getAlbumCount(), artist.getAlbumCount());
			MediaDescriptionCompat artistDescription = new MediaDescriptionCompat.Builder()
					.setMediaId(ARTIST_TAG + artist.getId())
					.setTitle(artist.getName())
					.setSubtitle(description)
					.setExtras(extras)
					.build();
			list.add(new MediaBrowserCompat.MediaItem(artistDescription, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
		}
		return list;
	}

	public static ArrayList<MediaBrowserCompat.MediaItem> getAlbums(Context context, long artistId) {
		Artist artist = CollectionManager.getArtist(context.getContentResolver(), artistId);
		ArrayList<MediaBrowserCompat.MediaItem> list = new ArrayList<>(artist.getAlbumCount());
		ArrayList<Album> albums = artist.getAlbums();
		String description;
		Bundle extras;
		for (int i = 0; i < albums.size(); i++) {
			Album album = albums.get(i);
			// Album items carry albumId but no "source" extra; their media ID holds the album's
			// own ID too.
			extras = new Bundle();
			extras.putLong("albumId", album.getId());
			description = context.getResources().getQuantityString(R.plurals.songs_plural, album.getSongCount(), album.getSongCount());
			// Album art is looked up by artist and album name rather than by ID.
			MediaDescriptionCompat albumDescription = new MediaDescriptionCompat.Builder()
					.setMediaId(ALBUM_TAG + album.getId())
					.setTitle(album.getName())
					.setSubtitle(description)
					.setIconBitmap(BitmapManager.getAlbumArt(context, artist.getName(), album.getName(), false, -1))
					.setExtras(extras)
					.build();
			list.add(new MediaBrowserCompat.MediaItem(albumDescription, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
		}
		return list;
	}

	private static Bitmap applyTheme(Bitmap source, int color) {
		Paint filter = new Paint();
		// SRC_IN keeps each source pixel's alpha but replaces its colour with the given colour,
		// turning the icon into a single-colour silhouette.
		filter.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

		// Drawing onto a new ARGB_8888 bitmap of the same size leaves the decoded source bitmap
		// unchanged.
		Bitmap completeLogo = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(completeLogo);
		canvas.drawBitmap(source, 0, 0, filter);

		return completeLogo;
	}
}
