/*
 * Holds a genre's name, id and song count. One constructor records a count read from MediaStore;
 * the other starts an empty song list that add fills.
 */
package com.norrora.leplayer.entities;

import android.support.annotation.NonNull;

import java.util.ArrayList;

public class Genre {

    private String genreName;
    private int songCount;
    private ArrayList<Song> songs;
    private long id;

    /**
     * Leaves the song list null, so getSongCount reports the stored count.
     */
    public Genre(String genreName, long id, int songCount) {
        this.genreName = genreName;
        this.songCount = songCount;
        this.id = id;
    }

    /**
     * The id stays 0. add works only on genres built here, since only this constructor creates the
     * list.
     */
    public Genre(String name) {
        this.genreName = name;
        songs = new ArrayList<>();
    }

    public void add(Song song) {
        songs.add(song);
    }

    public String getGenreName() {
        return genreName;
    }

    public long getId() {
        return id;
    }

    /**
     * When a list exists its size wins, so setSongCount has no effect on list-backed genres.
     */
    public int getSongCount() {
        if(songs == null)
            return songCount;
        return songs.size();
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    @NonNull
    @Override
    public String toString() {
        return "Genre{" +
                "genreName='" + genreName + '\'' +
                ", id=" + id +
                ", song count=" + getSongCount() +
                '}';
    }
}
