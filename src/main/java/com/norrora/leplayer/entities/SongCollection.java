/*
 * Caches the device's music library in static fields, loaded once through CollectionManager and
 * shared process-wide. dataAvailable records whether the artist list holds full album and song
 * data or artists only. getFullCollection and getArtists reload only when that level is too low.
 * The index-based and name-based lookups read the cache directly, so a load must happen first or
 * they fail on a null list. getAllSongs keeps its own flat song list, loaded on first use and
 * never refreshed.
 */
package com.norrora.leplayer.entities;

import android.content.ContentResolver;

import java.util.ArrayList;

public class SongCollection {

    private static final int NOT_READY = 0;
    private static final int FULL_DATA = 1;
    private static final int ARTIST_ONLY = 2;

    private static ArrayList<Artist> artists;
    private static ArrayList<Song> songs;
    /**
     * Static fields start at 0, so the cache begins as NOT_READY.
     */
    private static int dataAvailable;

    public static ArrayList<Artist> getFullCollection(ContentResolver contentResolver) {
        // Upgrades an artists-only cache to full data; once it is FULL_DATA, later calls return
        // the same list.
        if (dataAvailable != FULL_DATA || artists == null) {
            artists = CollectionManager.getFullCollection(contentResolver);
            dataAvailable = FULL_DATA;
        }
        return artists;
    }

    public static ArrayList<Artist> getArtists(ContentResolver contentResolver) {
        // Does not reload when full data is already cached; that list is returned as is, and the
        // level stays FULL_DATA.
        if (dataAvailable == NOT_READY || artists == null) {
            artists = CollectionManager.getArtists(contentResolver);
            dataAvailable = ARTIST_ONLY;
        }
        return artists;
    }

    public static int getArtistCount(ContentResolver contentResolver) {
        if (dataAvailable == FULL_DATA && artists != null) {
            return artists.size();
        } else return getArtists(contentResolver).size();
    }

    public static ArrayList<Song> getAllSongs(ContentResolver contentResolver) {
        if (songs == null)
            songs = CollectionManager.getAllSongs(contentResolver);
        return songs;
    }

    public static Album getAlbum(ContentResolver contentResolver, long id) {
        return CollectionManager.findAlbum(contentResolver, id);
    }

    public static ArrayList<Song> getMediaFromSearch(ContentResolver contentResolver, int searchDepth, String artistName, String albumName, String songName) {
        ArrayList<Song> songs = new ArrayList<>();
        // Depth 1 returns all of the artist's songs, and depths 2 and 3 return only the album
        // whose name matches exactly; any other depth returns an empty list.
        switch (searchDepth) {
            case 1: {
                for (Album album : CollectionManager.getArtist(contentResolver, artistName).getAlbums()) {
                    songs.addAll(album.getSongs());
                }
                break;
            }
            case 2:
            case 3: {
                for (Album album : CollectionManager.getArtist(contentResolver, artistName).getAlbums()) {
                    if (album.getName().equals(albumName)) {
                        songs.addAll(album.getSongs());
                    }
                }
                break;
            }
        }
        return songs;
    }

    public static int getSongCount() {
        // Returns -1 to mean nothing is loaded, which is different from a loaded library with 0
        // songs.
        if (artists == null) return -1;
        int res = 0;
        for (Artist artist : artists) {
            res += artist.getSongCount();
        }
        return res;
    }

    /**
     * Treats r as one index across every album in cache order. With albums of 3 and 5 songs, r = 4
     * skips the first album, becomes 1, and returns the second album's song 1. It returns null
     * when r is at least the total or when nothing is loaded.
     */
    public static Song pickRandom(int r) {
        if (artists == null) return null;
        for (Artist artist : artists) {
            for (Album lAlbum : artist.getAlbums()) {
                if (lAlbum.getSongCount() <= r) {
                    r -= lAlbum.getSongCount();
                } else {
                    return lAlbum.getSong(r);
                }
            }
        }
        return null;
    }

    // Data friendly
    // ######################
    public static int getDataLevel() {
        return dataAvailable;
    }

    public static Artist getArtist(int artist) {
        return artists.get(artist);
    }

    public static Album getFastAlbum(int artist, int album) {
        return artists.get(artist).getAlbum(album);
    }

    public static Song getFastSong(int artist, int album, int song) {
        return artists.get(artist)
                .getAlbum(album).getSong(song);
    }

    /**
     * Updates only the first song whose artist, album and title all match exactly, then stops; if
     * there is no match, nothing changes.
     */
    public static void setPlayCount(String artist, String album, String song, int pcnt, int rate) {
        for (int l = 0; l < artists.size(); l++) {
            if (artists.get(l).getName().equals(artist)) {
                ArrayList<Album> cAlbums = artists.get(l).getAlbums();
                for (int m = 0; m < cAlbums.size(); m++) {
                    if (cAlbums.get(m).getName().equals(album)) {
                        ArrayList<Song> cSongs = cAlbums.get(m).getSongs();
                        for (int n = 0; n < cSongs.size(); n++) {
                            if (cSongs.get(n).getTitle().equals(song)) {
                                System.out.print(artist + " - " + album + " - " + song + " : pcnt : " + pcnt
                                        + " rating : " + rate);
                                cSongs.get(n).setPlayCount(pcnt);
                                cSongs.get(n).setRating(rate);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    public static ArrayList<Song> getSongsFromArtist(String artist) {
        ArrayList<Song> songs = new ArrayList<>();
        // Returns an empty list unless full data is loaded, because an artists-only cache may lack
        // album songs.
        if (dataAvailable == FULL_DATA) {
            for (int i = 0; i < artists.size(); i++) {
                Artist artistObj = artists.get(i);
                if (artistObj.getName().equals(artist)) {
                    for (int j = 0; j < artistObj.getAlbumCount(); j++) {
                        songs.addAll(artistObj.getAlbum(j).getSongs());
                    }
                }
            }
        }
        return songs;
    }

    /**
     * Returns the first exact title match among that artist's albums in order, or null.
     */
    public static Song findSong(String artist, String song) {
        for (int i = 0; i < artists.size(); i++) {
            Artist artistObj = artists.get(i);
            if (artistObj.getName().equals(artist)) {
                for (int j = 0; j < artistObj.getAlbumCount(); j++) {
                    Album album = artistObj.getAlbum(j);
                    for (int k = 0; k < album.getSongCount(); k++) {
                        if (album.getSong(k).getTitle().equals(song)) {
                            return album.getSong(k);
                        }
                    }
                }
            }
        }
        return null;
    }
    // ######################
}
