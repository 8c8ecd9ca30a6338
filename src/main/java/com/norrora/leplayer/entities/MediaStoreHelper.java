/*
 * Wraps a MediaStore audio cursor and resolves the column indexes once, so per-row reads skip
 * repeated name lookups. Each accessor reads the row the cursor is currently on. Callers must
 * position the cursor, for example with moveToFirst, before reading, and they close it through
 * getMusicCursor themselves.
 */
package com.norrora.leplayer.entities;

import android.database.Cursor;
import android.provider.MediaStore;

public class MediaStoreHelper {
    private final Cursor musicCursor;
    private final int titleColumn;
    private final int idColumn;
    private final int artistColumn;
    private final int artistIdColumn;
    private final int pathColumn;
    private final int albumColumn;
    private final int albumIdColumn;
    private final int durationColumn;
    private final int trackColumn;

    /**
     * A column missing from the cursor's projection leaves its index at -1, as getColumnIndex
     * reports.
     */
    public MediaStoreHelper(Cursor cursor) {
        this.musicCursor = cursor;

        titleColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        idColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
        artistColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        artistIdColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
        pathColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        albumColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        albumIdColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        durationColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        trackColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
    }

    /**
     * Exposes the wrapped cursor so callers can move and close it; the helper itself never closes
     * it.
     */
    public Cursor getMusicCursor() {
        return musicCursor;
    }

    public long id() {
        return musicCursor.getLong(idColumn);
    }

    public long getArtistId() {
        return musicCursor.getLong(artistIdColumn);
    }

    public long getAlbumId() {
        return musicCursor.getLong(albumIdColumn);
    }

    public String title() {
        return musicCursor.getString(titleColumn);
    }

    public String artist() {
        return musicCursor.getString(artistColumn);
    }

    public String path() {
        return musicCursor.getString(pathColumn);
    }

    public String album() {
        return musicCursor.getString(albumColumn);
    }

    public int duration() {
        return musicCursor.getInt(durationColumn);
    }

    /**
     * Returns the raw stored track value. Callers reduce values of 1000 or more modulo 1000
     * themselves.
     */
    public int track() {
        return musicCursor.getInt(trackColumn);
    }

}
