/*
 * Keeps per-album play counts and per-artist info text as files in a "database" folder under the
 * app's files directory. Each album is a JSON file "<artist>/<album>.db" that maps song titles to
 * counts, and each artist folder holds info_<type>.tag, .bio and .time files. incrementSong and
 * writeDatabaseAll write counts, and setAlbumPlayCount loads them back into Song objects. Both
 * writers read the existing JSON before reopening the file for writing, so entries already stored
 * are kept. writeInfo, readInfo and getInfoFreshness build the same escaped artist folder name,
 * and the .time stamp records when info was last written.
 */
package com.norrora.leplayer.tools;

import android.content.Context;
import android.util.JsonReader;
import android.util.Log;

import com.norrora.leplayer.entities.Album;
import com.norrora.leplayer.entities.Artist;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.entities.SongCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

public class DatabaseUtilities {

    /**
     * Records one play: passing -1 makes the stored count go up by one rather than reset.
     */
    private static void writeDatabase(Context context, Song song) {
        writeDatabase(context, song, -1);
    }

    /**
     * Rewrites the album file with this title's count. With a negative value, the new count is the
     * stored count plus one, or 1 when the file or title is absent, so a stored 4 becomes 5. The
     * count comes from the file, not from song.getPlayCount(). Failures are printed and swallowed.
     */
    private static void writeDatabase(Context context, Song song, int value) {
        File base = new File(context.getFilesDir().getPath() + "/database/");
        File directory = new File(base + "/" + song.getArtistFile());
        File file = new File(base + "/" + song.getArtistFile() + "/"
                + song.getAlbumFile() + ".db");
        boolean wasFound = false;
        int playCount = 1;
        boolean uniquePlay = value < 0;
        try {
            if (!directory.exists())
                directory.mkdirs();
            if (!file.exists())
                file.createNewFile();

            // The existing JSON must be read before the FileOutputStream below opens the file,
            // because opening it truncates the file; in the other order every other title in the
            // album would be lost.
            JSONObject json = readAlbumDatabase(context, song);
            FileOutputStream outputStream = new FileOutputStream(file);

            if (json != null) {
                if (uniquePlay) {
                    Iterator<String> jsonKeys = json.keys();
                    while (jsonKeys.hasNext() && !wasFound) {
                        String key = jsonKeys.next();
                        if (key.equals(song.getTitle())) {
                            playCount = json.getInt(key);
                            playCount++;
                            wasFound = true;
                        }
                    }
                }
            } else
                json = new JSONObject();

            // put replaces only this title's value and leaves all other titles as read.
            json.put(song.getTitle(), playCount);

            outputStream.write(json
                    .toString(4)
                    .getBytes(StandardCharsets.UTF_8));
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For every artist and album in the device collection, merges in-memory Song play counts into
     * the album's .db file. Stored counts for the same titles are overwritten, and titles found
     * only in the file are kept. An album with no songs reads as null and is written as an empty
     * object. Each album has its own try, so one failure is logged and the loop goes on.
     */
    public static void writeDatabaseAll(Context context) {
        for (Artist artist : SongCollection.getFullCollection(context.getContentResolver())) {
            for (Album album : artist.getAlbums()) {
                File base = new File(context.getFilesDir().getPath() + "/database/");
                File directory = new File(base + "/" + artist.getNameFile());
                File file = new File(base + "/" + artist.getNameFile() + "/"
                        + album.getNameFile() + ".db");
                try {
                    // Unlike writeDatabase's mkdirs, mkdir here creates only the artist level, not
                    // a missing database folder above it.
                    if (!directory.exists())
                        directory.mkdir();
                    if (!file.exists())
                        file.createNewFile();

                    // The read goes through the album's first song, so its path is built from that
                    // song's file names, while the write path below comes from artist and album.
                    // It must still happen before the truncating open.
                    JSONObject json = readAlbumDatabase(context, album);
                    FileOutputStream outputStream = new FileOutputStream(file);

                    if (json == null) {
                        json = new JSONObject();
                    }

                    for (Song song : album.getSongs()) {
                        json.put(song.getTitle(), song.getPlayCount());
                    }

                    outputStream.write(json
                            .toString(4)
                            .getBytes(StandardCharsets.UTF_8));
                    outputStream.close();
                } catch(Exception e) {
                    e.printStackTrace();
                    Log.d("LP - DatabaseUtils", base + "/" + artist.getNameFile() + "/" + album.getName() + ".db");
                }
            }
        }
    }

    /**
     * Looks the album up through its first song; an album with no songs yields null.
     */
    public static JSONObject readAlbumDatabase(Context context, Album album)
            throws Exception {
        if (album.getSongCount() > 0)
            return readAlbumDatabase(context, album.getSong(0));
        return null;
    }

    /**
     * Returns the parsed album JSON, or null when the file is missing or empty. Malformed content
     * throws to the caller. As a side effect, creates the artist folder when it is absent.
     */
    private static JSONObject readAlbumDatabase(Context context, Song song)
            throws Exception {
        JSONObject json = null;
        File base = new File(context.getFilesDir().getPath() + "/database/");
        File directory = new File(base + "/" + song.getArtistFile());
        File file = new File(base + "/" + song.getArtistFile() + "/"
                + song.getAlbumFile() + ".db");

        if (!directory.exists())
            directory.mkdir();
        if (file.exists()) {
            FileInputStream in = new FileInputStream(file);
            // The whole file is read into one array sized from its length; a zero length skips
            // parsing and leaves json null.
            byte[] bytes = new byte[(int) file.length()];
            if (bytes.length > 0) {
                in.read(bytes, 0, bytes.length);
                String str = new String(bytes);
                json = new JSONObject(str);
            }
            in.close();
        }

        return json;
    }

    /**
     * Sets each song's play count from the album file. The JSONObject supplies the values, while a
     * lenient JsonReader over the same file streams the key names. Each key is matched to the
     * first song with an equal title by a linear scan. Songs without a key keep their count, and
     * keys without a song are ignored. Nothing changes when the file is missing, empty or
     * unreadable.
     */
    public static void setAlbumPlayCount(Context context, Artist artist,
                                         Album album) {
        JSONObject json;
        try {
            json = readAlbumDatabase(context, album);
            if (json != null) {
                int songCount = album.getSongCount();
                File base = new File(context.getFilesDir().getPath() + "/database/");
                File file = new File(base + "/" + artist.getNameFile() + "/"
                        + album.getNameFile() + ".db");
                FileInputStream in = new FileInputStream(file);

                JsonReader reader = new JsonReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8));
                reader.setLenient(true);
                reader.beginObject();

                while (reader.hasNext()) {
                    String name = reader.nextName();
                    boolean wasFound = false;

                    for (int i = 0; !wasFound && i < songCount; i++) {
                        Song song = album.getSong(i);
                        if (name.equals(song.getTitle())) {
                            song.setPlayCount(json.getInt(name));
                            wasFound = true;
                        }
                    }
                    // skipValue moves past the count so the next nextName lands on a key; the
                    // value itself was already taken from json.
                    reader.skipValue();
                }
                reader.endObject();
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one in memory and, separately, one on file: with 2 in memory and 4 stored, the results
     * are 3 and 5.
     */
    public static void incrementSong(Context context, Song song) {
        song.setPlayCount(song.getPlayCount() + 1);
        writeDatabase(context, song);
    }

    /**
     * Returns milliseconds since writeInfo last stamped this info type, so a stored 1000 read at
     * 61000 gives 60000. Returns -1 when the .time file is missing, empty or not a number.
     * Replacing "/" with %2F and "," with %2C keeps the artist as one folder name, the same as in
     * writeInfo and readInfo.
     */
    public static long getInfoFreshness(Context context, String artist, String type) {
        File file = new File(context.getFilesDir().getPath() + "/database/"
                + artist.replace("/", "%2F").replace(",", "%2C")
                + "/info_" + type + ".time");

        if (file.exists()) {
            long time = System.currentTimeMillis();
            long oldTime = -1;

            try {
                FileInputStream in = new FileInputStream(file);
                byte[] bytes = new byte[(int) file.length()];
                if (bytes.length > 0) {
                    in.read(bytes, 0, bytes.length);
                    String str = new String(bytes);
                    oldTime = Long.parseLong(str);
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (oldTime != -1)
                return time - oldTime;
        }

        return -1;
    }

    /**
     * Stores one info type for an artist. data[0] is the bio and data[1] onward are tags, all of
     * which must be Strings for the casts. Tags go comma-joined to .tag, the bio to .bio and the
     * current time to .time, and each file is fully replaced. A failure partway can leave some
     * files rewritten and others not.
     */
    public static void writeInfo(Context context, String artist, String type, Object[] data) {
        File directory = new File(context.getFilesDir().getPath() + "/database/"
                + artist.replace("/", "%2F").replace(",", "%2C"));
        File tag = new File(context.getFilesDir().getPath() + "/database/"
                + artist.replace("/", "%2F").replace(",", "%2C")
                + "/info_" + type + ".tag");
        File bio = new File(context.getFilesDir().getPath() + "/database/"
                + artist.replace("/", "%2F").replace(",", "%2C")
                + "/info_" + type + ".bio");
        File time = new File(context.getFilesDir().getPath() + "/database/"
                + artist.replace("/", "%2F").replace(",", "%2C")
                + "/info_" + type + ".time");
        try {
            if (!directory.exists())
                directory.mkdirs();
            if (!tag.exists())
                tag.createNewFile();
            if (!bio.exists())
                bio.createNewFile();
            if (!time.exists())
                time.createNewFile();

            // Joins data[1..] with commas, so {bio, rock, pop} gives rock,pop; when data holds
            // only the bio, the tag file is written empty.
            StringBuilder formattedList = new StringBuilder();
            for (int i = 1; i < data.length; i++) {
                if (i == 1)
                    formattedList.append((String)data[i]);
                else
                    formattedList.append(",").append(data[i]);
            }

            FileOutputStream tagOut = new FileOutputStream(tag);
            OutputStreamWriter tagWriter = new OutputStreamWriter(
                    tagOut, StandardCharsets.UTF_8);
            tagWriter.write(formattedList.toString());
            tagWriter.close();

            FileOutputStream bioOut = new FileOutputStream(bio);
            OutputStreamWriter bioWriter = new OutputStreamWriter(bioOut,
                    StandardCharsets.UTF_8);
            bioWriter.write((String) data[0]);
            bioWriter.close();

            FileOutputStream timeOut = new FileOutputStream(time);
            OutputStreamWriter timeWriter = new OutputStreamWriter(
                    timeOut, StandardCharsets.UTF_8);
            timeWriter.write(String.valueOf(System.currentTimeMillis()));
            timeWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the array writeInfo took: index 0 holds the bio and later indices hold the
     * comma-split tags. Returns null when either file is absent or a read fails. An empty tag file
     * gives a one-element array, an empty bio leaves index 0 null, and a tag that held a comma
     * comes back as two entries.
     */
    public static String[] readInfo(Context context, String artist, String type) {
        String[] data = null;
        File directory = new File(context.getFilesDir().getPath() + "/database/"
                + artist.replace("/", "%2F").replace(",", "%2C"));
        File tag = new File(context.getFilesDir().getPath() + "/database/"
                + artist.replace("/", "%2F").replace(",", "%2C")
                + "/info_" + type + ".tag");
        File bio = new File(context.getFilesDir().getPath() + "/database/"
                + artist.replace("/", "%2F").replace(",", "%2C")
                + "/info_" + type + ".bio");

        if (!directory.exists())
            directory.mkdir();

        if (tag.exists() && bio.exists()) {
            data = new String[1];
            try {
                FileInputStream tagIn = new FileInputStream(tag);
                byte[] bytes = new byte[(int) tag.length()];
                if (bytes.length > 0) {
                    tagIn.read(bytes, 0, bytes.length);
                    String str = new String(bytes);
                    String[] split = str.split(",");
                    // One extra slot makes the tags start at index 1, leaving index 0 for the bio.
                    data = new String[split.length + 1];
                    System.arraycopy(split, 0, data, 1, split.length);
                }

                FileInputStream bioIn = new FileInputStream(bio);
                byte[] bioBytes = new byte[(int) bio.length()];
                if (bioBytes.length > 0) {
                    bioIn.read(bioBytes, 0, bioBytes.length);
                    String str = new String(bioBytes);
                    data[0] = str;
                }
            } catch (Exception e) {
                e.printStackTrace();
                data = null;
            }
        }

        return data;
    }
}
