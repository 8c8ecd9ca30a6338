/*
 * Reads the device's MediaStore audio tables through a ContentResolver and turns the rows into
 * Artist, Album, Song, Genre and Playlist objects, or into media-session metadata. Most song
 * queries request the column set from getProjection and read each row through a MediaStoreHelper
 * built on the cursor. The methods that build Songs from those rows reduce track numbers of 1000
 * or more modulo 1000. Playlist loading first reads member ids in play order and then resolves
 * them in batches through findSongs. The class has no fields, so every method is static, opens its
 * own cursor and shares no state with the others.
 */
package com.norrora.leplayer.entities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class CollectionManager {
    /**
     * Only the row count is needed, so an empty projection is passed. The result is true when no
     * row has IS_MUSIC set.
     */
    public static boolean isCollectionEmpty(ContentResolver r) {
        Cursor c = r.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[0], MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
        boolean empty = c.getCount() == 0;
        c.close();
        return empty;
    }

    /**
     * Builds the whole artist, album and song tree in memory from one pass over the music rows.
     * The rows are sorted by artist. Artists are grouped by name, and albums are grouped by name
     * within each artist.
     */
    static ArrayList<Artist> getFullCollection(ContentResolver r) {
        final long time = System.currentTimeMillis();
        final ArrayList<Artist> artists = new ArrayList<>();

        // Access the music library
        Cursor musicCursor = r.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, getProjection(), MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.ARTIST + " ASC");
        // Iterate over all the library content
        MediaStoreHelper store = new MediaStoreHelper(musicCursor);
        // On an empty library moveToFirst is false, so the method returns an empty list after
        // closing the cursor.
        if(store.getMusicCursor() != null && store.getMusicCursor().moveToFirst()) {
            do {
                // Inside a do-while, continue jumps to the moveToNext condition, so the skipped
                // row still advances the cursor instead of looping forever.
                if(store.artist().equals("<unknown>")) continue; // Fake artist

                String artistName = store.artist();
                String albumName = store.album();
                String title = store.title();
                String path = store.path();
                int trackLength = store.duration();
                int number = store.track();
                long id = store.id();

                // Substituting a name keeps the equals comparisons in findArtist working for rows
                // that carry no artist.
                if(artistName == null) artistName = "Unknown"; // File has no artist metadata

                // Find if current artist is already present in our collection
                int artistIndex = findArtist(artists, artistName);
                boolean hasArtist = artistIndex != -1;

                // For example, a stored track value of 1003 becomes 3, and 2012 becomes 12.
                if(number >= 1000) // Some files have multiple numbers for sorting, take just the last part
                    number = number % 1000;
                if(hasArtist) { // Current artist already exists
                    int albumIndex = findAlbum(artists.get(artistIndex), albumName); // Find if album already exists
                    boolean hasAlbum = albumIndex != -1;
                    if(hasAlbum) { // Album already contains current song
                        // The song takes the id of the album already stored under this name, not
                        // this row's ALBUM_ID. Same-named albums under one artist therefore merge
                        // even if MediaStore gives them different ids.
                        artists.get(artistIndex).addSong(albumName, title, artists.get(artistIndex).getAlbum(albumIndex).getId(), id, path, trackLength, number); // Add just the song
                    } else { // The album does not exist either, add album with the current song
                        Song song = new Song(id, artistName, albumName, title, path, trackLength, number);
                        // A new album takes its id from the current row, so the first song seen
                        // decides the album id for all later songs merged into it.
                        artists.get(artistIndex).addAlbum(albumName, store.getAlbumId(), song);
                    }
                } else { // Artist is not already present inside the library, add artist with current song
                    Song song  = new Song(id, artistName, albumName, title, path, trackLength, number);
                    // The artist id likewise comes from the first row seen for that artist name.
                    artists.add(new Artist(artistName, store.getArtistId(), albumName, store.getAlbumId(), song));
                }
            } while(store.getMusicCursor().moveToNext());
        }
        if(store.getMusicCursor() != null)
            store.getMusicCursor().close();

        // The rate is artists times 1000 divided by elapsed milliseconds. For example, 200 artists
        // in 50 ms gives 4000 artists/sec. Math.max keeps a 0 ms run from dividing by zero.
        Log.w("LP - Performance", "[FULL] Found " + artists.size() +  " artists in " + (System.currentTimeMillis() - time) + " ms (" + (artists.size() * 1000) / Math.max(1, System.currentTimeMillis() - time) + " artists/sec)");
        return artists;
    }

    /**
     * A lighter pass that reads the Albums table, one row per album, so artists get album names
     * and ids but no songs. Unlike getFullCollection, it groups artists by ARTIST_ID rather than
     * by name.
     */
    public static ArrayList<Artist> getArtists(ContentResolver r) {
        final long time = System.currentTimeMillis();
        ArrayList<Artist> artists = new ArrayList<>();
        String[] projection = new String[]{MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ARTIST_ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums._ID};
        Cursor musicCursor = r.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Albums.ARTIST + " ASC");
        if (musicCursor != null && musicCursor.moveToFirst()) {
            int artistColumn = musicCursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
            int idColumn = musicCursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST_ID);
            int albumColumn = musicCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
            int albumColumnId = musicCursor.getColumnIndex(MediaStore.Audio.Albums._ID);

            do {
                String artist = musicCursor.getString(artistColumn);
                long id = musicCursor.getLong(idColumn);
                String album = musicCursor.getString(albumColumn);
                long albumId = musicCursor.getLong(albumColumnId);
                boolean foundArtist = false;

                // As in getFullCollection, continue moves on to the next album row instead of
                // ending the loop.
                if(artist.equals("<unknown>"))
                    continue;

                // The foundArtist flag stops the scan at the first artist with the same id. The
                // album is then attached there instead of creating a second artist.
                for (int i = 0; !foundArtist && i < artists.size(); i ++) {
                    if (artists.get(i).getId() == id) {
                        artists.get(i).addAlbum(album, albumId);
                        foundArtist = true;
                    }
                }

                if(!foundArtist) {
                    artists.add(new Artist(artist, album, id, albumId));
                }
            } while (musicCursor.moveToNext());
        }

        if(musicCursor != null) musicCursor.close();
        Log.w("LP - Performance", "[LIGHT] Found " + artists.size() +  " artists in " + (System.currentTimeMillis() - time) + " ms (" + (artists.size() * 1000) / Math.max(1, System.currentTimeMillis() - time) + " artists/sec)");
        return artists;
    }


    static ArrayList<Song> getAllSongs(ContentResolver r) {
        final long time = System.currentTimeMillis();
        // Store all available songs
        final ArrayList<Song> songs = new ArrayList<>();

        // Connect to MediaStore and retrieve all data
        Cursor musicCursor = r.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, getProjection(), MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE + " ASC");

        // Iterate over all the library content
        MediaStoreHelper store = new MediaStoreHelper(musicCursor);
        if(store.getMusicCursor() != null && store.getMusicCursor().moveToFirst()) {
            do {
                int number = store.track();
                if(number >= 1000) // Some files have multiple numbers for sorting, take just the last part
                    number = number % 1000;
                songs.add(new Song(store.id(), store.artist(), store.album(), store.title(), store.path(), store.duration(), number));
            } while(store.getMusicCursor().moveToNext());
        }
        if(store.getMusicCursor() != null)
            store.getMusicCursor().close();

        Log.w("LP - Performance", "Found all songs in " + (System.currentTimeMillis() - time)
                + " ms (" + (songs.size() * 1000) / Math.max(1, System.currentTimeMillis() - time) + " songs/sec)");
        return songs;
    }


    /**
     * Lists genres sorted by name, each with its member count. It runs one extra count query per
     * genre, so the cost grows with the number of genres.
     */
    public static ArrayList<Genre> getAllGenresAvailable(ContentResolver r){
        ArrayList<Genre> genres = new ArrayList<>();
        // Create a projection to enable content resolver to access specific data from the media store database
        String[] projection = new String[]{
                MediaStore.Audio.Genres.NAME,
                MediaStore.Audio.Genres._ID
        };
        // Access the Genres library
        final Cursor genresCursor = r.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Genres.NAME + " ASC");
        int nameColumn = genresCursor.getColumnIndex(MediaStore.Audio.Genres.NAME);
        int idColumn = genresCursor.getColumnIndex(MediaStore.Audio.Genres._ID);
        if (genresCursor.moveToFirst()) {
            do {
                int genreCount;
                // Only the number of member rows is needed, so the projection is empty.
                Cursor cursor = r.query(MediaStore.Audio.Genres.Members.getContentUri("external", genresCursor.getInt(idColumn)), new String[0], null, null, null);
                genreCount = cursor.getCount();
                cursor.close();

                // Genres with no members are left out of the result.
                if(genreCount > 0)
                    genres.add(new Genre(genresCursor.getString(nameColumn), genresCursor.getInt(idColumn), genreCount));
            } while (genresCursor.moveToNext());
        }
        if(genresCursor!=null) genresCursor.close();
        return genres;
    }

    /**
     * Prefix match with LIKE, so "Ab" also collects songs of "Abba"; the id and the name come from
     * the first row only. The cursor is not closed here.
     */
    public static Artist getArtist(ContentResolver r, String artistName) {
        Artist result = new Artist(artistName);
        Cursor musicCursor = r.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, getProjection(), MediaStore.Audio.Media.ARTIST + " LIKE ?", new String[]{artistName + "%"}, MediaStore.Audio.Media.ALBUM + " ASC");
        MediaStoreHelper store = new MediaStoreHelper(musicCursor);
        // When nothing matches, the returned Artist is only what the name constructor built, with
        // no songs added by this method.
        if(store.getMusicCursor() != null && store.getMusicCursor().moveToFirst()) {
            result.setId(store.getArtistId());
            result.setName(store.artist());
            do {
                int number = store.track();
                if(number >= 1000) // Some files have multiple numbers for sorting, take just the last part
                    number = number % 1000;
                // The rows are sorted by album, so songs of one album arrive together. addSong
                // receives both the album name and the album id.
                result.addSong(store.album(), store.title(), store.getAlbumId(), store.id(), store.path(), store.duration(), number);
            } while(store.getMusicCursor().moveToNext());
        }
        return result;
    }

    /**
     * Matches the exact artist id. The name is set only when at least one row exists.
     */
    public static Artist getArtist(ContentResolver r, long artistId) {
        Artist result = new Artist(artistId);
        Cursor musicCursor = r.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, getProjection(), MediaStore.Audio.Media.ARTIST_ID + " = " + artistId, null, MediaStore.Audio.Media.ALBUM + " ASC");
        MediaStoreHelper store = new MediaStoreHelper(musicCursor);
        if(store.getMusicCursor() != null && store.getMusicCursor().moveToFirst()) {
            result.setName(store.artist());
            do {
                int number = store.track();
                if(number >= 1000) // Some files have multiple numbers for sorting, take just the last part
                    number = number % 1000;
                result.addSong(store.album(), store.title(), store.getAlbumId(), store.id(), store.path(), store.duration(), number);
            } while(store.getMusicCursor().moveToNext());
        }
        return result;
    }

    /**
     * With a null sort order, songs are added in whatever order the provider returns them. The
     * album name comes from the first row.
     */
    public static Album findAlbum(ContentResolver r, long albumId) {
        Album album = new Album(albumId);
        Cursor musicCursor = r.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, getProjection(), MediaStore.Audio.Media.ALBUM_ID + " = " + albumId, null, null);
        MediaStoreHelper store = new MediaStoreHelper(musicCursor);
        if(store.getMusicCursor() != null && store.getMusicCursor().moveToFirst()) {
            album.setName(store.album());
            do {
                int number = store.track();
                if(number >= 1000) // Some files have multiple numbers for sorting, take just the last part
                    number = number % 1000;
                album.addSong(new Song( store.id(), store.artist(), store.album(), store.title(), store.path(), store.duration(), number));
            } while(store.getMusicCursor().moveToNext());
        }
        store.getMusicCursor().close();
        return album;
    }

    /**
     * Linear, case-sensitive exact match on the name. It returns the first matching index, or -1
     * when none matches.
     */
    private static int findArtist(ArrayList<Artist> list, String artist) {
        for(int i = 0; i < list.size(); i ++) {
            if(list.get(i).getName().equals(artist))
                return i;
        }
        return -1;
    }

    /**
     * Same rule as findArtist, applied to the albums of one artist: the first exact,
     * case-sensitive name match, or -1.
     */
    private static int findAlbum(Artist artist, String album) {
        for(int i = 0; i < artist.getAlbumCount(); i ++) {
            if(artist.getAlbum(i).getName().equals(album))
                return i;
        }
        return -1;
    }


    /**
     * Scans every audio row, with no selection and no IS_MUSIC filter, and returns the first whose
     * path contains the given text. For example, "Song.mp3" would match both "/a/Song.mp3" and
     * "/b/OldSong.mp3". Whichever the provider returns first wins. It returns null when no path
     * matches.
     */
    public static Song findSongByPath(ContentResolver r, String path) {
        Cursor musicCursor = r.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, getProjection(), null, null, null);
        MediaStoreHelper store = new MediaStoreHelper(musicCursor);
        if(store.getMusicCursor() != null && store.getMusicCursor().moveToFirst()) {
            do {
                String songPath = store.path();
                int number = store.track();
                if(number >= 1000) // Some files have multiple numbers for sorting, take just the last part
                    number = number % 1000;
                if(!songPath.contains(path)) // The current song is not the song we searched for
                    continue;
                return new Song(store.id(), store.artist(), store.album(), store.title(), store.path(), store.duration(), number);
            } while(store.getMusicCursor().moveToNext());
        }
        return null;
    }

    /**
     * Returns null when no row has this id.
     */
    public static Song findSong(ContentResolver r, long songId) {
        Song song = null;
        Cursor musicCursor = r.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, getProjection(),  MediaStore.Audio.Media._ID + " = " + songId, null, null);
        MediaStoreHelper store = new MediaStoreHelper(musicCursor);
        if(store.getMusicCursor() != null && store.getMusicCursor().moveToFirst()) {
            int number = store.track();
            if(number >= 1000) // Some files have multiple numbers for sorting, take just the last part
                number = number % 1000;
            song = new Song(store.id(), store.artist(), store.album(), store.title(), store.path(), store.duration(), number);
        }
        store.getMusicCursor().close();
        return song;
    }

    /**
     * Refreshes songs from their ids, 50 per query to keep the OR selection short; e.g. 120 ids
     * run as 50, 50 and 20. Result order and repeats follow the input list, and ids no longer
     * present are dropped.
     */
    private static ArrayList<Song> findSongs(ContentResolver r, ArrayList<Song> songs) {
        ArrayList<Song> actualSongs = new ArrayList<>();
        // The batch size keeps each OR selection to at most 50 terms.
        int limit = 50;
        String[] projection = getProjection();
        Cursor musicCursor = null;
        HashMap<Long, Song> found = new HashMap<>();
        // Query in batches of ids; the inner loop advances i to the start of the next batch
        for(int i = 0; i < songs.size(); ) {
            StringBuilder selection = new StringBuilder();
            // For example, with 120 ids and i at 100, upperLimit becomes min(150, 120) = 120, so
            // the last batch holds 20 ids.
            int upperLimit = i + limit < songs.size()? i + limit : songs.size();
            for(; i < upperLimit; i ++) {
                Song song = songs.get(i);
                // The batch builds a selection such as "_id=5 OR _id=9 OR _id=12". The ids are
                // numbers, so no selection arguments are needed.
                selection.append(MediaStore.Audio.Media._ID + "=" + song.getId());
                // " OR " goes only between terms, never after the last id of the batch.
                if(i < upperLimit - 1) {
                    selection.append(" OR ");
                }
            }

            // Each batch's cursor is closed before the next batch replaces musicCursor.
            musicCursor = r.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,  selection.toString(), null, null);
            MediaStoreHelper store = new MediaStoreHelper(musicCursor);
            if(musicCursor != null && musicCursor.moveToFirst()) {
                do {
                    int number = store.track();
                    if(number >= 1000) // Some files have multiple numbers for sorting, take just the last part
                        number = number % 1000;
                    // The map is keyed by id, so an id requested twice maps to one Song object.
                    // Each repeat in the input then receives that same object.
                    found.put(store.id(), new Song(store.id(), store.artist(), store.album(), store.title(), store.path(), store.duration(), number));
                } while(musicCursor.moveToNext());
            }
            if(musicCursor != null)
                musicCursor.close();
        }

        // This second pass walks the original list, which is what restores the input order after
        // the unordered batch queries.
        for(Song song : songs)
            if(found.containsKey(song.getId()))
                actualSongs.add(found.get(song.getId()));
        return actualSongs;
    }

    /**
     * Builds session metadata carrying only the id (as a string), artist, album and title. It
     * returns null when the id is absent.
     */
    public static MediaMetadataCompat findTrack(ContentResolver r, long songId) {
        Cursor musicCursor = r.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, getProjection(),  MediaStore.Audio.Media._ID + " = " + songId, null, null);
        MediaStoreHelper store = new MediaStoreHelper(musicCursor);
        MediaMetadataCompat metadata = null;
        if(store.getMusicCursor() != null && store.getMusicCursor().moveToFirst()) {
            metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(store.id()))
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, store.artist())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, store.album())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, store.title()).build();
        }
        store.getMusicCursor().close();
        return metadata;
    }

    /**
     * Matches each given field as a prefix. The album clause is dropped when album is null. The
     * first row in provider order is returned, or null when none matches.
     */
    public static Song findSong(ContentResolver r, String artist, String album, String title) {
        Song song = null;
        String selection;
        String[] selectionArgs;
        if(album != null) {
            selection = MediaStore.Audio.Media.ARTIST + " LIKE ? AND " + MediaStore.Audio.Media.ALBUM + " LIKE ? AND " + MediaStore.Audio.Media.TITLE + " LIKE ?";
            selectionArgs = new String[]{artist + "%", album + "%", title + "%"};
        } else {
            selection = MediaStore.Audio.Media.ARTIST + " LIKE ? AND " + MediaStore.Audio.Media.TITLE + " LIKE ?";
            selectionArgs = new String[]{artist + "%", title + "%"};
        }

        Cursor musicCursor = r.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, getProjection(), selection, selectionArgs, null);
        MediaStoreHelper store = new MediaStoreHelper(musicCursor);
        if(store.getMusicCursor() != null && store.getMusicCursor().moveToFirst()) {
            int number = store.track();
            if(number >= 1000) // Some files have multiple numbers for sorting, take just the last part
                number = number % 1000;
            song = new Song(store.id(), store.artist(), store.album(), store.title(), store.path(), store.duration(), number);
        }
        return song;
    }

    /**
     * Reads the members of one genre, keeps only music rows, and sorts them by title.
     */
    public static ArrayList<Song> findSongsWithGenre(ContentResolver r, long genreId) {
        ArrayList<Song> songs = new ArrayList<>();

        Uri genresUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
        Cursor musicCursor = r.query(genresUri, getProjection(), MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Genres.Members.TITLE + " ASC");
        MediaStoreHelper store = new MediaStoreHelper(musicCursor);
        if(store.getMusicCursor() != null && store.getMusicCursor().moveToFirst()) {
            do {
                int number = store.track();
                if(number >= 1000) // Some files have multiple numbers for sorting, take just the last part
                    number = number % 1000;
                songs.add(new Song(store.id(), store.artist(), store.album(), store.title(), store.path(), store.duration(), number));
            } while(store.getMusicCursor().moveToNext());
        }
        if(store.getMusicCursor() != null)
            store.getMusicCursor().close();
        return songs;
    }

    /**
     * Resolves a genre name to its id by loading every non-empty genre, then delegates to the
     * id-based lookup.
     */
    public static ArrayList<Song> findSongsWithGenre(ContentResolver r, String value) {
        long id = -1;
        ArrayList<Genre> genres = getAllGenresAvailable(r);
        for(int i = 0; i < genres.size(); i ++) {
            // Hyphens in the argument become spaces before a case-insensitive comparison. So
            // "hip-hop" matches a genre named "Hip Hop", but not one literally named "Hip-Hop".
            // The loop never breaks, so the last matching genre wins.
            if(genres.get(i).getGenreName().equalsIgnoreCase(value.replace("-", " "))) {
                id = genres.get(i).getId();
            }
        }

        // -1 marks "no genre found". In that case an empty list is returned rather than null.
        if(id != -1)
            return findSongsWithGenre(r, id);

        return new ArrayList<>(0);
    }

    /**
     * Loads all playlists sorted by name when name is null, otherwise only those whose name equals
     * it exactly.
     */
    public static ArrayList<Playlist> fetchPlaylists(Context context, boolean loadSongs, @Nullable String name) {
        final long  time = System.currentTimeMillis();
        final Uri playListUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        final String[] projection = {
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.DATA,
                MediaStore.Audio.Playlists.DATE_ADDED,
                MediaStore.Audio.Playlists.DATE_MODIFIED,
                MediaStore.Audio.Playlists._ID
        };
        final String sort = MediaStore.Audio.Playlists.NAME + " ASC";
        final String selName;
        final String[] selArgs;

        if(name == null) {
            selName = null;
            selArgs = null;
        } else {
            selName = MediaStore.Audio.Playlists.NAME + "=?";
            selArgs = new String[]{name};
        }

        Cursor cursor = context.getContentResolver().query(playListUri, projection, selName, selArgs, sort);
        ArrayList<Playlist> playlists = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Column indexes are looked up again for every row, since the projection fixes
                // which columns exist.
                String plName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                String plPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.DATA));
                long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_ADDED));
                long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_MODIFIED));
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                Playlist playlist = new Playlist(context, plName,plPath,id, dateAdded, dateModified);
                // With loadSongs set, each playlist costs one member query plus one query per
                // batch of 50 songs.
                if(loadSongs)
                    playlist.setSongs(getSongsFromPlaylist(context.getContentResolver(), id));
                playlists.add(playlist);
            } while (cursor.moveToNext());
        }

        //Closing cursor
        if (cursor != null)
            cursor.close();

        // Timing is logged only for the full load, not for single-name lookups.
        if(name == null) Log.d("LP - Playlist", "[PERF] Loaded all playlists in " + (System.currentTimeMillis() - time) + " ms");
        return playlists;
    }

    /**
     * Returns the first playlist with exactly this name, in name order, or null when there is
     * none.
     */
    public static Playlist fetchPlaylist(Context context, boolean loadSongs, String name) {
        Playlist pl = null;
        ArrayList<Playlist> playlists = fetchPlaylists(context, loadSongs, name);
        if(playlists != null && playlists.size() > 0)
            pl = playlists.get(0);
        return pl;
    }

    /**
     * Reads member audio ids in play order, then resolves them in batches through findSongs.
     */
    public static ArrayList<Song> getSongsFromPlaylist(ContentResolver resolver, long id) {
        long time = System.currentTimeMillis();
        // Sorting by PLAY_ORDER is what makes the returned list follow the playlist order.
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id), null, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        ArrayList<Song> songs = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            do {
                String audioId = cursor.getString(columnIndex);
                // These Songs hold only an id; findSongs replaces them with fully populated ones.
                songs.add(new Song(Long.parseLong(audioId)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Members whose audio row no longer exists are dropped here, and order and repeats are
        // kept.
        songs = findSongs(resolver, songs); // Add info to songs using the collection manager
        Log.d("LP - CollectionManager", "[PERF] Loaded songs from playlist in " + (System.currentTimeMillis() - time) + " ms");
        return songs;
    }

    /**
     * Counts the member rows with an empty projection. The result is 0 when the playlist has no
     * members.
     */
    public static int getSongCountFromPlaylist(ContentResolver resolver, long id) {
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id), new String[0], null, null, null);
        int songCount = 0;
        if(cursor != null && cursor.moveToFirst())
            songCount = cursor.getCount();
        cursor.close();
        return songCount;
    }

    /**
     * Unlike getSongsFromPlaylist, this runs one findTrack query per member, in play order.
     */
    public static ArrayList<MediaMetadataCompat> getTracksFromPlaylist(ContentResolver resolver, long id) {
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id), null, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        ArrayList<MediaMetadataCompat> tracks = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                String audioId = cursor.getString(columnIndex);
                MediaMetadataCompat metadata = findTrack(resolver, Long.parseLong(audioId));
                // Members whose audio id no longer resolves are skipped, so the result can be
                // shorter than the playlist.
                if(metadata != null)
                    tracks.add(metadata);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tracks;
    }


    /**
     * Provides a list of columns to retrieve from the Cursor by MediaStore.
     * @return Array of columns to retrieve by MediaStore
     */
    private static String[] getProjection() {
        // A new array is returned on each call. MediaStoreHelper resolves these columns by name,
        // so their order does not matter. A column removed here would give the helper an index of
        // -1.
        return new String[]{
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.TRACK
        };
    }
}
