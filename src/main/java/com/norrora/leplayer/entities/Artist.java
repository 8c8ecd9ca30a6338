/*
 * Groups one artist's albums and songs and keeps album and song counters that the add methods
 * raise as they go. Songs are filed into albums by album id. addSong and the two-argument addAlbum
 * reuse an album whose id is already present, while the overload that takes a song always appends
 * a new one. getMergedAlbum and getDurationToString read across all albums, and toJson nests the
 * JSON of each album.
 */
package com.norrora.leplayer.entities;

import android.content.Context;
import android.support.annotation.NonNull;

import com.norrora.leplayer.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Artist {
    private String name;
    private ArrayList<Album> albums;
    /**
     * Both counters are raised by the add methods rather than recounted from the lists; they start
     * at 1 in the constructors that take an album and at 0 in the others.
     */
    private int albumCount;
    private int songCount;
    private long id;

    public Artist(String name, String album, long idArtist, long idAlbum) {
        this.name = name;
        this.id = idArtist;
        this.albums = new ArrayList<>(1);
        this.albums.add(new Album(album, idAlbum));
        this.albumCount = 1;
        this.songCount = 1;
    }

    public Artist(String name, long id, String album, long idAlbum, Song song) {
        this.name = name;
        this.id = id;
        this.albums = new ArrayList<>(1);
        this.albums.add(new Album(album, idAlbum, song));
        this.albumCount = 1;
        this.songCount = 1;
    }

    public Artist(String artist) {
        this.name = artist;
        this.albums = new ArrayList<>(0);
    }

    public Artist(long artist) {
        this.id = artist;
        this.albums = new ArrayList<>(0);
    }

    public Artist() {}

    public void addAlbum(String album, long id, Song song) {       // car nouvel album => nouvelle chanson
        // Appends without checking for an existing album id, so an id that is already present ends
        // up on two albums; both counters rise by one.
        Album a = new Album(album, id, song);
        this.albums.add(a);
        this.albumCount++;
        this.songCount++;
    }

    /**
     * The song counter rises on every call, whether or not the album already existed.
     */
    public void addAlbum(String album, long id) {
        boolean found = false;
        for (int i = 0; !found && i < this.albums.size(); i++) {       // pas d'ajout en cas de doublon
            if (this.albums.get(i).getId() == id)
                found = true;
        }
        if (!found) {
            this.albums.add(new Album(album, id));
            this.albumCount++;
        }
        this.songCount++;
    }

    /**
     * Builds the Song with this artist's name and adds it to the first album with a matching id,
     * or else to a new album, which also raises the album count. The song count always rises.
     */
    public void addSong(String album, String title, long idAlbum, long idSong, String file, int duration, int trackNumber) {
        Song song = new Song(idSong, this.name, album, title, file, duration, trackNumber);
        boolean found = false;
        for (int i = 0; !found && i < this.albums.size(); i++) {
            if (this.albums.get(i).getId() == idAlbum) {
                this.albums.get(i).addSong(song);
                found = true;
            }
        }
        if (!found) {
            Album a = new Album(album, idAlbum);
            a.addSong(song);
            this.albums.add(a);
            this.albumCount++;
        }
        this.songCount++;
    }

    /**
     * Copies the Song references of every album into one new album, then bubble-sorts them by
     * title with String.compareTo. After pass i the last i + 1 songs are in their final place,
     * hence the shrinking inner bound. The comparison is case-sensitive, so "Zoo" sorts before
     * "apple".
     */
    public Album getMergedAlbum(String name) {
        Album album = new Album(name);

        for (Album albu : this.albums) {
            for (Song song : albu.getSongs()) {
                album.addSong(song);
            }
        }
        for (int i = 0; i < album.getSongCount(); i++) {
            for (int j = 1; j < album.getSongCount() - i; j++) {
                if (album.getSong(j - 1).getTitle().compareTo(album.getSong(j).getTitle()) > 0) {
                    Song buffer = album.getSong(j - 1);
                    album.getSongs().set(j - 1, album.getSong(j));
                    album.getSongs().set(j, buffer);
                }
            }
        }

        return album;
    }

    /**
     * Sums each album's freshly recomputed duration in milliseconds, which also refreshes every
     * album's cached total. For example, 3,725,000 ms gives h=1, m=2, s=5 and formats hours and
     * minutes, while 125,000 ms gives h=0 and formats minutes and seconds.
     */
    public String getDurationToString(Context context) {
        int duration = 0;
        for (Album album : this.albums)
            duration += album.calcDuration();
        int h = duration / (1000 * 60 * 60);
        int m = duration / (1000 * 60) % 60;
        int s = duration / 1000 % 60;

        if (h == 0) {
            return context.getString(R.string.time_very_short, m, s);
        }
        return context.getString(R.string.time_short, h, m);
    }

    /**
     * Albums are written in list order under "artistAlbums"; the counters and the id are not
     * written.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("artistName", this.name);

        JSONArray albums = new JSONArray();
        for (Album album : this.albums)
            albums.put(album.toJson());
        json.put("artistAlbums", albums);

        return json;
    }

    public int getAlbumCount() {
        return this.albumCount;
    }

    public int getSongCount() {
        return this.songCount;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Encodes the name the same way as Album.getNameFile, e.g. "A/B" becomes "A%2FB".
     */
    public String getNameFile() {
        return this.name.replace("/", "%2F").replace(",", "%2C");
    }

    /**
     * Returns the live list, so changes made through it bypass the album and song counters.
     */
    public ArrayList<Album> getAlbums() {
        return this.albums;
    }

    public Album getAlbum(int i) {
        return this.albums.get(i);
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    @NonNull
    public String toString() {
        return "Artist{" +
                "name='" + name + '\'' +
                ", albumCount=" + albumCount +
                '}';
    }
}
