package com.norrora.leplayer.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of the library; the duration is in milliseconds. The play count and rating are only
 * held in memory and are not part of the MediaStore data given to the constructor.
 */
public class Song implements Parcelable {
    private long id;
    private String artist;
    private String album;
    private String title;
    private String path;
    private int duration;
    private int trackNumber;
    private int playCount;
    private int rating;

    public Song(long id, String artist, String album, String title, String path, int duration, int trackNumber) {
        this.id = id;
        this.artist = artist;
        this.album = album;
        this.title = title;
        this.path = path;
        this.duration = duration;
        this.trackNumber = trackNumber;
    }

    public Song(long id) {
        this.id = id;
    }

    public Song(String path) {
        this.path = path;
    }

    protected Song(Parcel in) {
        // Must read the fields in the order writeToParcel writes them.
        this.id = in.readLong();
        this.artist = in.readString();
        this.album = in.readString();
        this.title = in.readString();
        this.path = in.readString();
        this.duration = in.readInt();
        this.trackNumber = in.readInt();
        this.playCount = in.readInt();
        this.rating = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.title);
        dest.writeString(this.path);
        dest.writeInt(this.duration);
        dest.writeInt(this.trackNumber);
        dest.writeInt(this.playCount);
        dest.writeInt(this.rating);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    public long getId() {
        return this.id;
    }

    public String getArtist() {
        return this.artist;
    }

    /**
     * Escaped the same way as Artist.getNameFile, so both give the same folder name.
     */
    public String getArtistFile() {
        return this.artist.replace("/", "%2F").replace(",", "%2C");
    }

    public String getAlbum() {
        return this.album;
    }

    /**
     * Escaped the same way as Album.getNameFile, so both give the same file name.
     */
    public String getAlbumFile() {
        return this.album.replace("/", "%2F").replace(",", "%2C");
    }

    public String getTitle() {
        return this.title;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getDuration() {
        return this.duration;
    }

    /**
     * The duration as m:ss, e.g. 185000 ms gives "3:05".
     */
    public String getDurationString() {
        return String.format(Locale.ENGLISH, "%01d:%02d", this.duration / 60000, (this.duration / 1000) % 60);
    }

    public int getTrackNumber() {
        return this.trackNumber;
    }

    public int getPlayCount() {
        return this.playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    /**
     * Rating on the 0..255 scale that ID3Manager.rating255To5 reads.
     */
    public int getRating() {
        return this.rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("songId", this.id);
        json.put("songTitle", this.title);
        json.put("songTrackNumber", this.trackNumber);
        json.put("songDuration", this.duration);
        json.put("songPath", this.path);

        return json;
    }

    /**
     * The keys AutoDJ.getMostRecent reads back: the id first, then artist, album and title when
     * the id is no longer found.
     */
    public JSONObject toSimpleSong() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("songIdLong", this.id);
        json.put("artist", this.artist);
        json.put("album", this.album);
        json.put("title", this.title);

        return json;
    }
}
