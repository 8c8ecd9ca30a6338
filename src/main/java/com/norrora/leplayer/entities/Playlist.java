/*
 * Holds a named playlist, loaded from storage by id, path and dates, or an in-memory list of
 * songs. The list can also be rebuilt from a text file or from media-store lookups. Only the song
 * list crosses a Parcel, as an array of Song parcelables, so a playlist rebuilt from a parcel has
 * its songs but no name, path or id.
 */
package com.norrora.leplayer.entities;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class Playlist implements Parcelable {

    private String name;
    private String path;
    private long id;
    private long dateAdded;
    private long dateModified;
    /**
     * Flag stored with the playlist; nothing in this class reads or sets it.
     */
    private boolean consumedByAutoDJ;
    private ArrayList<Song> songs;

    public Playlist() {

    }

    public Playlist(ArrayList<Song> songs) {
        this.songs = songs;
    }

    /**
     * The context argument is not used, and songs stays null until one of the setSongs overloads
     * or readFile runs; getSongCount and toString depend on that list.
     */
    public Playlist(Context context, String name, String path, long id, long dateAdded, long dateModified) {
        this.name = name;
        this.path = path;
        this.id = id;
        this.dateAdded = dateAdded;
        this.dateModified = dateModified;
    }

    protected Playlist(Parcel in) {
        Parcelable[] songsParcel = in.readParcelableArray(Song.class.getClassLoader());
        // Sizes the list to the incoming array, which keeps the song order from writeToParcel.
        songs = new ArrayList<>(songsParcel.length);
        for (Parcelable parcelable : songsParcel) {
            songs.add((Song) parcelable);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Parcelable[] songsParcel = new Parcelable[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            songsParcel[i] = songs.get(i);
        }
        // Writes the songs in list order, so createFromParcel gets them back in the same order.
        dest.writeParcelableArray(songsParcel, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    private void readFile(Context context) {
        File file = new File(path);
        songs = new ArrayList<>();

        // Takes the text after the last dot as the format. A path without a dot yields the whole
        // path, which matches no case below.
        String extension = path.substring(path.lastIndexOf(".") + 1);

        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            //noinspection ResultOfMethodCallIgnored
            fis.read(data);
            fis.close();

            String str = new String(data);

            if (file.exists()) {
                switch (extension) {
                    case "m3u": {
                        // Treats every CRLF-separated line as one song path and turns backslashes
                        // into forward slashes. A file using only LF line endings gives a single
                        // entry.
                        for (String song : str.split("\r\n")) {
                            songs.add(new Song(song.replace("\\", "/")));
                        }
                        break;
                    }
                    case "m3u8":

                        break;
                    case "pla":

                        break;
                }
            }
        } catch (Exception ignored) {

        }
    }

    public Song getSong(int index) {
        return songs.get(index);
    }

    public int getSongCount() {
        return songs.size();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    /**
     * Replaces each placeholder song with the media-store song found at the same path, keeping the
     * order; paths with no match are dropped, so the count can shrink.
     */
    public void setSongs(ContentResolver contentResolver) {
        ArrayList<Song> combineRes = new ArrayList<>();
        for (int j = 0; j < songs.size(); j++) {
            Song s = CollectionManager.findSongByPath(contentResolver, songs.get(j).getPath());
            if (s != null)
                combineRes.add(s);
        }
        this.songs = combineRes;
    }

    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
    }

    @NonNull
    @Override
    public String toString() {
        // A playlist without a name prints "Undefined playlist" without touching songs; with a
        // name, songs must already be set.
        return (name != null) ? name + ", " + songs.size() + " songs" : "Undefined playlist";
    }
}
