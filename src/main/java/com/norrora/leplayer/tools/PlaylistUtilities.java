/*
 * Creates, extends, renames and deletes MediaStore audio playlists on external storage through a
 * ContentResolver. getPlaylist looks up an ID by name, returning -1 when none is found, and the
 * other methods use that lookup to decide whether to insert. Song rows are added through
 * addSongsToPlaylist, which numbers play order consecutively from a given start.
 */
package com.norrora.leplayer.tools;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.norrora.leplayer.entities.Playlist;
import com.norrora.leplayer.entities.Song;

import java.util.ArrayList;

public class PlaylistUtilities {

    public static boolean savePlaylist(ContentResolver cr, Playlist playlist) {
        Uri contentUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        // A new playlist row is inserted only when no playlist has this name. Otherwise nothing is
        // written and false is returned, with the stored playlist's id on the playlist.
        long newPlaylistID = getPlaylist(cr, playlist.getName());
        if (newPlaylistID == -1) {
            long currentTime = System.currentTimeMillis();
            ContentValues v = new ContentValues();
            v.put(MediaStore.Audio.Playlists.NAME, playlist.getName());
            v.put(MediaStore.Audio.Playlists.DATE_ADDED, currentTime);
            v.put(MediaStore.Audio.Playlists.DATE_MODIFIED, currentTime);
            // The new row's ID is the last path segment of the returned URI. It is stored on the
            // playlist before adding songs because the members URI is built from it.
            newPlaylistID = Long.parseLong(cr.insert(contentUri, v).getLastPathSegment());
            playlist.setId(newPlaylistID);
            addSongsToPlaylist(cr, 1, playlist);
            return true;
        }
        playlist.setId(newPlaylistID);
        return false;
    }

    public static void updatePlaylist(ContentResolver cr, Playlist playlist) {
        Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getId());
        String[] colToReturn = new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER};
        Cursor c = cr.query(membersUri, colToReturn, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        int initialPlayOrder = 1;
        if (c != null) {
            if (c.moveToLast()) {
                // Rows come sorted by play order, so the last row's, plus one, becomes the start
                // for the appended songs. For example, if the last row is 5, the new songs get 6, 7
                // and so on; with no members they start at 1.
                initialPlayOrder = c.getInt(c.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER)) + 1;
            }
            c.close();
        }
        addSongsToPlaylist(cr, initialPlayOrder, playlist);
    }

    /**
     * Returns 0 when the new name was free, 1 when an existing playlist with that name was
     * replaced, and -1 when the name is taken and overwrite is false, in which case nothing
     * changes. The renamed playlist is deleted and rebuilt from its in-memory song list.
     */
    public static int renamePlaylist(ContentResolver cr, Playlist playlist, boolean overwrite) {

        long existingPlaylist = getPlaylist(cr, playlist.getName());
        if (existingPlaylist == -1) {
            deletePlaylist(cr, playlist.getId());
            savePlaylist(cr, playlist);
            return 0;
        } else if (overwrite) {
            // The playlist holding the target name must be deleted before savePlaylist runs,
            // because savePlaylist skips insertion when the name already exists.
            deletePlaylist(cr, existingPlaylist);
            deletePlaylist(cr, playlist.getId());
            savePlaylist(cr, playlist);
            return 1;
        } else
            return -1;
    }

    public static void deletePlaylist(ContentResolver cr, long playlistID) {
        Uri u = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistID);
        cr.delete(u, null, null);
    }

    private static void addSongsToPlaylist(ContentResolver cr, int playOrder, Playlist playlist) {
        Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getId());
        ArrayList<Song> songs = playlist.getSongs();
        ContentValues[] valuesArray = new ContentValues[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            ContentValues v = new ContentValues();
            // Play order is consecutive from playOrder, one row per song, all inserted in a single
            // bulk call.
            v.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder + i);
            v.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, song.getId());
            valuesArray[i] = v;
        }
        cr.bulkInsert(membersUri, valuesArray);
    }

    public static long getPlaylist(ContentResolver cr, String playlistName) {
        final String[] playlistColumns = new String[]{MediaStore.Audio.Playlists._ID};
        final String playlistWhere = MediaStore.Audio.Playlists.NAME + "=?";
        final String args[] = new String[]{playlistName};
        final Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        Cursor cursor = cr.query(playlistUri, playlistColumns, playlistWhere, args, null);
        long existingId = -1;
        if (cursor != null) {
            // Only the first matching row is used if several playlists share the name.
            if (cursor.moveToNext()) {
                existingId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
            }
            cursor.close();
        }
        return existingId;
    }

}
