// Test stand-in for the device's media scanner under Robolectric: reads real .mp3 files (ID3 tags,
// length, embedded album image) with mp3agic into MediaStoreStub, and makes each file known to
// ShadowMediaPlayer with its real duration so playback runs with the Robolectric clock.
package com.norrora.leplayer.stubs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Genres;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaScannerStub {

    /** Artist stored for a file without an artist tag, as a device does. */
    private static final String UNKNOWN_ARTIST = "<unknown>";

    /** The content URI form the app plays a song by (MusicPlayer.loadSong). */
    private static final String AUDIO_MEDIA_URI = "content://media/external/audio/media/";

    /**
     * Scans every .mp3 under folder (recursively, in path order) into the media store registered
     * for "media" (installing one if needed). Returns the number of songs scanned.
     */
    public static int scan(Context context, File folder) throws IOException {
        SQLiteDatabase db = MediaStoreStub.get(context).db();
        File artDir = new File(context.getCacheDir(), "albumthumbs");
        List<File> files = new ArrayList<>();
        collect(folder, files);
        int count = 0;
        for (File file : files) {
            Mp3File mp3;
            try {
                mp3 = new Mp3File(file);
            } catch (InvalidDataException | UnsupportedTagException | RuntimeException e) {
                continue; // not a readable mp3: a device skips it too
            }
            ID3v2 v2 = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : null;
            ID3v1 v1 = mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;

            String name = file.getName();
            String title = tag(v2 != null ? v2.getTitle() : null, v1 != null ? v1.getTitle() : null,
                    name.substring(0, name.length() - 4));
            String artist = tag(v2 != null ? v2.getArtist() : null, v1 != null ? v1.getArtist() : null,
                    UNKNOWN_ARTIST);
            String album = tag(v2 != null ? v2.getAlbum() : null, v1 != null ? v1.getAlbum() : null,
                    file.getParentFile().getName());
            int track = number(tag(v2 != null ? v2.getTrack() : null, v1 != null ? v1.getTrack() : null, null));
            // As on a device, a disc number n adds n * 1000 to the track.
            int disc = number(v2 != null ? v2.getPartOfSet() : null);
            if (disc > 0) track = disc * 1000 + track % 1000;
            String genre = tag(v2 != null ? v2.getGenreDescription() : null, v1Genre(v1), null);
            int duration = (int) mp3.getLengthInMilliseconds();
            String path = file.getAbsolutePath();

            long artistId = idOf(db, "artists", "artist = ?", new String[]{artist}, values("artist", artist));
            ContentValues albumValues = values("album", album);
            albumValues.put("artist_id", artistId);
            long albumId = idOf(db, "albums", "album = ? AND artist_id = ?",
                    new String[]{album, String.valueOf(artistId)}, albumValues);

            ContentValues song = values("_data", path);
            song.put("title", title);
            song.put("artist_id", artistId);
            song.put("album_id", albumId);
            song.put("track", track);
            song.put("duration", duration);
            song.put("is_music", 1);
            long id = idOf(db, "audio_meta", "_data = ?", new String[]{path}, song);
            db.update("audio_meta", song, "_id = " + id, null); // a rescan refreshes the row, keeping its id

            if (genre != null) {
                long genreId = idOf(db, "genres", "name = ?", new String[]{genre}, values("name", genre));
                ContentValues member = new ContentValues();
                member.put("audio_id", id);
                member.put("genre_id", genreId);
                db.insertWithOnConflict("audio_genres_map", null, member, SQLiteDatabase.CONFLICT_IGNORE);
            }

            byte[] image = v2 != null ? v2.getAlbumImage() : null;
            if (image != null && albumArt(db, albumId) == null) {
                String mime = v2.getAlbumImageMimeType();
                File art = new File(artDir, albumId + (mime != null && mime.endsWith("png") ? ".png" : ".jpg"));
                artDir.mkdirs();
                try (FileOutputStream out = new FileOutputStream(art)) {
                    out.write(image);
                }
                db.update("albums", values("album_art", art.getAbsolutePath()), "_id = " + albumId, null);
            }

            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO_MEDIA_URI + id), info);
            count++;
        }
        return count;
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        List<File> sorted = new ArrayList<>();
        Collections.addAll(sorted, children);
        Collections.sort(sorted);
        for (File f : sorted) {
            if (f.isDirectory()) collect(f, out);
            else if (f.getName().toLowerCase().endsWith(".mp3")) out.add(f);
        }
    }

    /** The first non-blank of the ID3v2 value and the ID3v1 value, else the fallback. */
    private static String tag(String v2, String v1, String fallback) {
        if (v2 != null && !v2.trim().isEmpty()) return v2.trim();
        if (v1 != null && !v1.trim().isEmpty()) return v1.trim();
        return fallback;
    }

    private static String v1Genre(ID3v1 v1) {
        if (v1 == null || v1.getGenre() < 0 || v1.getGenre() >= ID3v1Genres.GENRES.length) return null;
        return ID3v1Genres.GENRES[v1.getGenre()];
    }

    /** Leading number of "3" or "3/12"; 0 when absent or unreadable. */
    private static int number(String s) {
        if (s == null) return 0;
        int slash = s.indexOf('/');
        try {
            return Integer.parseInt((slash >= 0 ? s.substring(0, slash) : s).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static ContentValues values(String key, String value) {
        ContentValues v = new ContentValues();
        v.put(key, value);
        return v;
    }

    /** The _id of the row matching where, inserting newRow when there is none. */
    private static long idOf(SQLiteDatabase db, String table, String where, String[] args, ContentValues newRow) {
        try (Cursor c = db.query(table, new String[]{"_id"}, where, args, null, null, null)) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        return db.insertOrThrow(table, null, newRow);
    }

    private static String albumArt(SQLiteDatabase db, long albumId) {
        try (Cursor c = db.query("albums", new String[]{"album_art"}, "_id = " + albumId, null, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
