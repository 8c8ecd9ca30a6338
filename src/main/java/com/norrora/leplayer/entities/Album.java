/*
 * Holds one album's name, id and song list, along with a cached total duration. Songs are appended
 * through the constructors or addSong, and calcDuration refreshes the cached total that
 * getDuration reports. toJson nests the JSON of each song under the album name.
 */
package com.norrora.leplayer.entities;

import android.graphics.Color;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Album {
    private String name;
    private ArrayList<Song> songs;
    private long id;
    /**
     * Holds the total from the last calcDuration call; it stays 0 until calcDuration runs and does
     * not follow later addSong calls.
     */
    private int duration;
    private Color albumColor;

    public Album(String name) {
        this.name = name;
        this.songs = new ArrayList<>();
    }

    public Album(long id) {
        this.id = id;
        this.songs = new ArrayList<>();
    }

    public Album(String name, long id) {
        this.name = name;
        this.id = id;
        this.songs = new ArrayList<>();
    }

    public Album(String name, long id, Song song) {
        this.name = name;
        this.id = id;
        this.songs = new ArrayList<>();
        this.songs.add(song);
    }

    public Album() {}

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Replaces slashes and commas with their percent codes, e.g. "AC/DC, Live" becomes "AC%2FDC%2C
     * Live".
     */
    public String getNameFile() {
        return this.name.replace("/", "%2F").replace(",", "%2C");
    }

    /**
     * Returns the list itself, so callers that add, remove or reorder entries change this album;
     * getMergedAlbum in Artist sorts through it.
     */
    public ArrayList<Song> getSongs() {
        return this.songs;
    }

    public Song getSong(int i) {
        return this.songs.get(i);
    }

    public int getDuration() {
        return this.duration;
    }

    public int getSongCount() { return this.songs.size(); }

    public Color getAlbumColor() {
        if (this.albumColor == null)
            this.albumColor = calcAlbumColor();
        return this.albumColor;
    }

    /**
     * Recomputes the total from scratch on each call and stores it, e.g. songs of 180000 and
     * 240000 give 420000.
     */
    public int calcDuration() {
        this.duration = 0;
        for (Song song : this.songs)
            this.duration += song.getDuration();
        return this.duration;
    }

    public void addSong(Song song) {
        this.songs.add(song);
    }

    /**
     * Songs are serialised in list order under "albumSongs"; the id and duration are not written.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("albumName", this.name);

        JSONArray songs = new JSONArray();
        for (Song song : this.songs)
            songs.put(song.toJson());
        json.put("albumSongs", songs);

        return json;
    }

    @Override
    @NonNull
    public String toString() {
        return this.name;
    }

    public long getId() {
        return this.id;
    }

    private Color calcAlbumColor() {
        return null;
    }

}
