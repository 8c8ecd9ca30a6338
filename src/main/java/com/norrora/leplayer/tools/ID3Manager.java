/*
 * Reads ID3 tag data from one MP3 file path and parses the file again on every call. The mp3agic
 * Mp3File supplies the embedded picture, year and genre, and the org.farng MP3File supplies lyrics
 * from the first USLT frame and rating and counter from the first POPM frame. Each reader swallows
 * exceptions and returns a default: null, an empty string, -1 for genre, or 0.
 * getRatingAndPlayCount caches rating and count in fields read by the NoScan getters, which return
 * 0 before any successful scan. rating255To5 turns a 0 to 255 rating into 0 to 5 stars.
 */
package com.norrora.leplayer.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.List;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.ID3v2_3Frame;

public class ID3Manager {

    int rating, playCount, genre;
    String year, lyrics, genreToString, path;

    public ID3Manager(String path) {
        this.path = path;
    }

    public Bitmap getPicture() {
        byte[] bytes = null;
        try {
            Mp3File mp3 = new Mp3File(path);
            if (mp3.hasId3v2Tag()) {
                bytes = mp3.getId3v2Tag().getAlbumImage();
            }
        } catch (Exception e) {
        }
        return bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
    }

    /*
     * Returns the year as a string, NOT AN INT TYPE FYI!!
     */
    public String getYear() {
        String year = "";
        try {
            Mp3File mp3 = new Mp3File(path);
            if (mp3.hasId3v2Tag()) {
                year = mp3.getId3v2Tag().getYear();
            }
        } catch (Exception e) {
        }
        return year;
    }

    public String getLyrics() {
        String lyrics = "";

        File file = new File(path);
        try {
            if (file.exists()) {
                MP3File mp3 = new MP3File(file, false);
                // get(0) throws when the file has no USLT frame, and the catch then leaves lyrics
                // empty.
                ID3v2_3Frame frame = (ID3v2_3Frame) mp3.getFrameAcrossTags("USLT").get(0);
                lyrics = (String) frame.getBody().getObject("Lyrics/Text");
            }
        } catch (Exception e) {
        }
        return lyrics;
    }

    public String getGenreToString() {
        String genre = "";
        try {
            Mp3File mp3 = new Mp3File(path);
            if (mp3.hasId3v2Tag()) {
                genre = mp3.getId3v2Tag().getGenreDescription();
            }
        } catch (Exception e) {
        }
        return genre;
    }

    public int getGenre() {
        int genre = -1;
        try {
            Mp3File mp3 = new Mp3File(path);
            if (mp3.hasId3v2Tag()) {
                genre = mp3.getId3v2Tag().getGenre();
            }
        } catch (Exception e) {
        }
        return genre;
    }

    public int getRating() {
        int rating = 0;
        try {
            File file = new File(path);
            if (file.exists()) {
                MP3File mp3 = new MP3File(file, false);
                List frames = mp3.getFrameAcrossTags("POPM");
                if (frames.size() > 0) {
                    AbstractMP3FragmentBody body = ((ID3v2_3Frame) frames.get(0)).getBody();
                    // Masking with 0xFF keeps the low eight bits, so a value parsed as a negative
                    // signed byte such as -1 becomes 255.
                    rating = Integer.parseInt(body.getObject("Rating").toString()) & 0xFF;
                }
            }
        } catch (Exception e) {
        }
        return rating;
    }

    public int getPlayCount() {
        int playCount = 0;
        try {
            File file = new File(path);
            if (file.exists()) {
                MP3File mp3 = new MP3File(file, false);
                List frames = mp3.getFrameAcrossTags("POPM");
                if (frames.size() > 0) {
                    AbstractMP3FragmentBody body = ((ID3v2_3Frame) frames.get(0)).getBody();
                    playCount = Integer.parseInt(body.getObject("Counter").toString());
                }
            }
        } catch (Exception e) {
        }
        return playCount;
    }

    /**
     * Reads both POPM values in one parse; when there is no POPM frame or parsing fails, the
     * fields keep their earlier values.
     */
    public void getRatingAndPlayCount() {
        try {
            File file = new File(path);
            if (file.exists()) {
                MP3File mp3 = new MP3File(file, false);
                List frames = mp3.getFrameAcrossTags("POPM");
                if (frames.size() > 0) {
                    AbstractMP3FragmentBody body = ((ID3v2_3Frame) frames.get(0)).getBody();
                    rating = Integer.parseInt(body.getObject("Rating").toString()) & 0xFF;
                    playCount = Integer.parseInt(body.getObject("Counter").toString());
                }
            }
        } catch (Exception e) {
        }
    }


    /*
     * Use in addition with getRatingAndPlayCount() as a lookup after calling
     * getRatingAndPlayCount()
     */
    public int getRatingNoScan() {
        return rating;
    }

    /*
     * Use in addition with getRatingAndPlayCount() as a lookup after calling
     * getRatingAndPlayCount()
     */
    public int getPlayCountNoScan() {
        return playCount;
    }

    /**
     * Buckets a 0 to 255 rating into stars: 224 and up is 5, 160 to 223 is 4, 96 to 159 is 3, 32
     * to 95 is 2, 1 to 31 is 1, and 0 or below is 0, so 196 gives 4.
     */
    public static int rating255To5(int rating0to255) {
        if (rating0to255 > 223)
            return 5;
        else if (rating0to255 > 159)
            return 4;
        else if (rating0to255 > 95)
            return 3;
        else if (rating0to255 > 31)
            return 2;
        else if (rating0to255 > 0)
            return 1;
        else
            return 0;
    }
}
