/*
 * Suggests songs and builds playlists from two sources: a transition table kept on disk for each
 * album, and random draws weighted by rating or play count. The makeSynapse overloads all lead to
 * a private writer that stores "artist,album,count" lines. getNextSongAI reads those lines back
 * and picks one with odds set by its count, or falls back to getNextSongPreference. Two static
 * fields are shared: artists, filled once by init, and playList, replaced by each playlist
 * builder; init must run before getRecommended or any preference pick, since both index artists
 * directly. addToRecent and getMostRecent keep a ring of recently played songs in a JSON history
 * file.
 */
package com.norrora.leplayer.entities;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.ID3Manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoDJ {

    /**
     * getRecommended counts one entry per artist in MODE_ARTISTS and one per album in MODE_ALBUMS;
     * any other value gives an empty result.
     */
    public static final int MODE_ARTISTS = 0;
    public static final int MODE_ALBUMS = 1;

    /**
     * Compared against AppData.getAutoDJMode() in getNextSongPreference; any value other than
     * BEST_RATE and MOST_PLAYED takes that method's last branch.
     */
    public static final int BEST_RATE = 0;
    public static final int MOST_PLAYED = 1;
    public static final int MOST_RECENT = 2;

    /**
     * Loaded once by init and never reloaded, so later calls see the first collection; positions
     * in this list are the artist indexes that getRecommended returns.
     */
    private static ArrayList<Artist> artists;
    /**
     * Holds the most recent list built by createPlayList or makePlaylistFromSongAI, each of which
     * replaces it; getPlayList returns it as is.
     */
    private static ArrayList<Song> playList;


    public static void init(ContentResolver contentResolver){
        if(artists == null){
            artists = SongCollection.getFullCollection(contentResolver);
        }
    }

    /**
     * Returns index paths sorted by song count, highest first: {artistIndex} in MODE_ARTISTS or
     * {artistIndex, albumIndex} in MODE_ALBUMS, cropped to at most length entries. init must have
     * run first, since artists is read directly.
     */
    public static int[][] getRecommended(int mode, int length){
        // An unknown mode leaves size at 0, so the arrays below are empty and an empty array is
        // returned.
        int size = 0;
        if(mode == MODE_ARTISTS){
            size = artists.size();
        }else if(mode == MODE_ALBUMS){
            for(Artist artist : artists){
                size += artist.getAlbumCount();
            }
        }
        // A request longer than the collection is clamped, e.g. size 3 with length 5 gives length
        // 3 and the full sorted array.
        if(size <= length){
            length = size;
        }

        // ids and rating are parallel arrays, and the sort below swaps entries in both at once so
        // each path keeps its count.
        int[][] ids = new int[size][];
        int[] rating = new int[size];

        //Get data
        if(mode == MODE_ARTISTS){
            for(int i=0; i<size; i++){
                Artist a = artists.get(i);
                int r = a.getSongCount();
                int[] id = new int[]{i};
                ids[i] = id;
                rating[i] = r;
            }
        }else if(mode == MODE_ALBUMS){
            int c = 0;
            for(int i=0; i<artists.size(); i++) {
                for(int j=0; j<artists.get(i).getAlbumCount(); j++){
                    // c is the running flat index over all albums, so album j of artist i lands
                    // right after every album of the earlier artists.
                    int r = SongCollection.getFastAlbum(i, j).getSongCount();
                    int[] id = new int[]{i,j};
                    ids[c] = id;
                    rating[c] = r;
                    c++;
                }
            }
        }

        //Sort data
        for(int j=0; j<size; j++){
            for(int i=1; i<size-j; i++){
                if(rating[i-1] < rating[i]){
                    int r = rating[i];
                    int[] d = ids[i];
                    rating[i] = rating[i-1];
                    ids[i] = ids[i-1];
                    rating[i-1] = r;
                    ids[i-1] = d;
                }
            }
        }

        //crop values
        if(length < size){
            // Only the first length entries, the highest counts, are copied into the shorter
            // result.
            int[][] idsOut = new int[length][];
            System.arraycopy(ids,0,idsOut,0,length);
            return idsOut;
        }else{
            return ids;
        }
    }

    /**
     * <h1>Make synapse</h1>
     * This method will indicate to the AI that one song is transition with the other.
     * The connection only goes way.
     * Hence the placement of the song in the method must respect the order they were listened to.
     * @param context
     * @param currentSong The current song that is actively playing
     * @param nextSong The next song that will be played once currentSong ends
     */
    public static void makeSynapse(Context context, Song currentSong, Song nextSong){
        // Passing -1 means a pair not yet in the file is written with count 1.
        makeSynapse(context,currentSong.getArtistFile(), currentSong.getAlbumFile(), nextSong.getArtistFile(), nextSong.getAlbumFile(),-1);
    }

    /**
     * synapse only sets the count of a pair that is new to the file; a pair already there is still
     * raised by exactly one.
     */
    public static void makeSynapse(Context context, Song currentSong, Song nextSong, int synapse){
        makeSynapse(context,currentSong.getArtistFile(), currentSong.getAlbumFile(), nextSong.getArtistFile(), nextSong.getAlbumFile(),synapse);
    }

    /**
     * <h1>Make synapse</h1>
     * This method will indicate to the AI that one song is transition with the other.
     * The connection only goes way.
     * Hence the placement of the song in the method must respect the order they were listened to.
     * @param context
     * @param currentArtist
     * @param currentAlbum
     * @param nextArtist
     * @param nextAlbum
     */
    public static void makeSynapse(Context context, Artist currentArtist, Album currentAlbum, Artist nextArtist, Album nextAlbum, int synapse){
        // Uses the file-name forms of the names, the same forms the Song overloads pass, so both
        // write to the same folders and lines.
        makeSynapse(context,currentArtist.getNameFile(), currentAlbum.getNameFile(), nextArtist.getNameFile(), nextAlbum.getNameFile(), synapse);
    }

    /**
     * Each source album has its own file, <files>/AutoDJ/artists/<artist>/<album>.adj. Each line
     * is "artist,album,count", where count is the weight of moving from this album to that one.
     * Only the first line of "nextArtist,nextAlbum" is counted.
     */
    private static void makeSynapse(Context context, String currentArtist, String currentAlbum, String nextArtist, String nextAlbum, int synapse){
        // The artist becomes a folder and the album a file name, so each source album has one file
        // of outgoing transitions.
        String folderName = "/AutoDJ/artists/" + currentArtist + "/";

        String fileName = currentAlbum + ".adj";

        String path = context.getFilesDir().getAbsolutePath();
        File folder = new File(path + folderName);
        File file = new File(path + folderName + fileName);

        // Names have their commas escaped, so this target's line starts with it and a comma.
        String target = nextArtist + "," + nextAlbum;

        Log.d("LP - AutoDJ", "Connecting " + currentAlbum + " and " + nextAlbum);

        try {
            // Creates the folders and an empty file as needed, so the read below starts from zero
            // bytes on first use.
            if(!new File(path + "/AutoDJ/").exists()){
                new File(path + "/AutoDJ/").mkdir();
            }

            if(!folder.exists()){
                folder.mkdirs();
            }

            if(!file.exists()){
                file.createNewFile();
            }

            // The whole file is read before it is opened for writing, which empties it.
            FileInputStream fis = new FileInputStream(file);
            // The buffer is sized from the file length and filled by a single read call.
            byte[] data = new byte[(int) file.length()];
            fis.read(data, 0, data.length);
            fis.close();
            BufferedReader in = new BufferedReader(new StringReader(new String(data)));
            String line = in.readLine();

            boolean found = false;

            FileOutputStream fos = new FileOutputStream(file);

            while (line != null){
                // The trailing comma in the match keeps "a,b" from matching a line for "a,bc"; a
                // matching line such as "a,b,4" is rewritten as "a,b,5".
                if(!found && line.startsWith(target + ",")){

                    String[] strg = line.split(",");
                    int value = Integer.parseInt(strg[2]);
                    value++;
                    fos.write((target + "," + value + "\r\n").getBytes());
                    found = true;

                }else{

                    // Every other line is copied back unchanged with a CRLF ending, so the rewrite
                    // keeps all other transitions.
                    fos.write((line + "\r\n").getBytes());

                }
                line = in.readLine();
            }
            if(!found){
                // Appended only when no existing line matched the target.
                fos.write((target + (synapse == -1 ? ",1" : ("," + synapse)) + "\r\n").getBytes());
            }

            fos.close();

        } catch (Exception e) {
            // Any failure is printed and swallowed, so callers get no signal that the count was
            // not stored.
            e.printStackTrace();
        }

    }

    /**
     * Reads the transition file of the current song's album, sums the counts, rolls a number, and
     * picks a line weighted by its count, then a random song from that album; otherwise it falls
     * back to a preference pick.
     */
    public static Song getNextSongAI(Context context, Song currentSong){
        boolean aiLaunched = false;
        String folderName = "/AutoDJ/artists/" + currentSong.getArtistFile() + "/";
        String fileName = currentSong.getAlbumFile() + ".adj";

        String path = context.getFilesDir().getAbsolutePath();
        File folder = new File(path + folderName);
        File file = new File(path + folderName + fileName);

        Song selectedSong = null;

        Random r = new Random();

        try {
            if(!new File(path + "/AutoDJ/").exists()){
                new File(path + "/AutoDJ/").mkdir();
            }
            if(!folder.exists()){
                folder.mkdirs();
            }
            // A missing file is created empty and the method goes straight to the fallback.
            if(!file.exists()){
                file.createNewFile();
            }else{

                FileInputStream fis = new FileInputStream(file);
                BufferedReader in = new BufferedReader(new InputStreamReader(fis));
                String line = in.readLine();

                int total = 0;
                ArrayList<String> data = new ArrayList<>();
                while (line != null){
                    data.add(line);
                    String[] strg = line.split(",");
                    // The third field of each line is its count; total is the sum over all lines.
                    total += Integer.parseInt(strg[2]);
                    line = in.readLine();
                }

                // The roll range is at least 20, so with few recorded transitions the table is
                // used only sometimes: total 5 gives a 5-in-20 chance, while total 20 or more
                // always uses it. An empty file gives total 0, so the fallback is used.
                int power = r.nextInt(total > 20 ? total : 20);

                if(power < total){ //Use AI

                    int index = -1;

                    while (power >= 0){
                        index++;
                        String[] strg = data.get(index).split(",");
                        int value = Integer.parseInt(strg[2]);

                        power -= value;
                    }

                    String[] dat = data.get(index).split(",");
                    // The artist is looked up by the stored first field, and the album is matched
                    // by getName against the stored second field; if no album matches, aiLaunched
                    // stays false and the fallback is used.
                    Artist artist = CollectionManager.getArtist(context.getContentResolver(), dat[0]);
                    boolean found = false;
                    for(int i=0; i<artist.getAlbumCount() && !found; i++){
                        Album album = artist.getAlbum(i);
                        if(album.getName().equals(dat[1])){
                            selectedSong = album.getSong(r.nextInt(album.getSongCount()));
                            found = true;
                            aiLaunched = true;
                        }
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if(aiLaunched){
            return selectedSong;
        }else{
            // Used when the table was absent, empty, lost the roll, or named no matching album, or
            // when an exception was caught.
            return getNextSongPreference(AppData.getAutoDJMode());
        }

    }

    /**
     * Returns null only when the collection is empty. Otherwise it keeps drawing random songs
     * until the roll lands below the song's limit, so the limit works as the percent chance of
     * keeping the song.
     */
    private static Song getNextSongPreference(int mode){
        Random r = new Random();
        int power;
        int limit;
        Song selectedSong;

        int songCount = SongCollection.getSongCount();
        int artistCount = artists.size();

        // With no songs nothing can be drawn, so null is returned before the loop rather than
        // looping forever.
        if(songCount == 0){
            return null;
        }

        // Pick random songs until the roll reaches the limit set for the picked song
        do{
            // limit is reset on each pass so the previous song's limit does not carry over; 100
            // means the song is always kept, since power is at most 99.
            limit = 100;
            power = r.nextInt(100);


            // Each pass draws a song by a uniform random index into the whole collection.
            selectedSong = SongCollection.pickRandom(r.nextInt(songCount));


            if(mode == BEST_RATE){

                // In BEST_RATE, lower ratings are kept less often. A 1-star song is kept 5% of
                // the time, a 4-star song 50% and a 5-star song always. Unrated or out-of-range
                // values use 15.
                int rate = ID3Manager.rating255To5(selectedSong.getRating());

                switch (rate){
                    case 1:
                        limit = 5;
                        break;
                    case 2:
                        limit = 10;
                        break;
                    case 3:
                        limit = 20;
                        break;
                    case 4:
                        limit = 50;
                        break;
                    case 5:
                        break;
                    default:
                        limit = 15;
                        break;
                }

            }else if(mode == MOST_PLAYED){

                // Each play raises the keep chance by one point. A song with 9 plays is kept 10% of
                // the time.
                limit = selectedSong.getPlayCount()+1;

            }else{

                //TODO: Buggy behavior Decide better
                Artist artist = artists.get(r.nextInt(artistCount));
                // In any other mode the drawn song is replaced by a random artist, then album,
                // then song, and since limit stays 100 the loop ends after this one pass.
                Album album = artist.getAlbum(r.nextInt(artist.getAlbumCount()));
                selectedSong = album.getSong(r.nextInt(album.getSongCount()));

            }

        }while (power >= limit);

        return selectedSong;
    }

    /**
     * Records a played song in a ring of JSON slots, overwriting the oldest once the ring is full.
     */
    public static void addToRecent(Context context, Song song){
        String fileName = "history.dat";

        String fullPath = context.getFilesDir() + "/AutoDJ/history/" + fileName;

        File file = new File(fullPath);
        FileOutputStream fos;
        JSONObject rootJSON;

        // Slot ids run from 0 to 25, so the ring has 26 slots: lastId 25 wraps to 0, and the first
        // call moves from -1 to 0.
        int roomNumber = 25;

        try {
            if(!file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }

            if(!file.exists()){
                // A new history file is seeded with lastId -1 and an empty array, so the read
                // below always finds both keys.
                file.createNewFile();
                fos = new FileOutputStream(file);

                rootJSON = new JSONObject();

                rootJSON.put("lastId", -1);
                rootJSON.put("recent", new JSONArray());

                String toWrite = rootJSON.toString(4);
                OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                writer.write(toWrite);
                writer.close();

            }
            FileInputStream fis = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            fis.read(data, 0, data.length);
            fis.close();
            String raw = new String(data);

            rootJSON = new JSONObject(raw);
            int lastId = rootJSON.getInt("lastId");
            JSONArray recent = rootJSON.getJSONArray("recent");

            int newId = (lastId == roomNumber ? 0 : lastId + 1);

            JSONObject newSong = song.toSimpleSong();
            newSong.put("lastPlayed", System.currentTimeMillis());
            // Puts the song at newId, replacing the entry already there or adding a new one while
            // the ring is still filling.
            recent.put(newId, newSong);

            rootJSON.put("lastId", newId);

            // The whole JSON document is written back with the new entry and the new lastId.
            fos = new FileOutputStream(file);
            String toWrite = rootJSON.toString(4);
            OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            writer.write(toWrite);
            writer.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the history as a Playlist, newest first, skipping entries that no longer match a
     * song in the collection.
     */
    public static Playlist getMostRecent(Context context){
        String fileName = "history.dat";

        String fullPath = context.getFilesDir() + "/AutoDJ/history/" + fileName;

        File file = new File(fullPath);

        Playlist playlist = new Playlist();

        try {
            ArrayList<Song> songs = new ArrayList<>();

            if(file.exists()){

                FileInputStream fis = new FileInputStream(file);
                byte[] data = new byte[(int) file.length()];
                fis.read(data, 0, data.length);
                fis.close();
                String raw = new String(data);

                JSONObject rootJSON = new JSONObject(raw);
                int lastId = rootJSON.getInt("lastId");
                JSONArray recent = rootJSON.getJSONArray("recent");

                for(int i=0; i< recent.length(); i++){

                    // Walks back from lastId and wraps to the array end, e.g. with 26 entries and
                    // lastId 3 the order is 3, 2, 1, 0, 25, 24 and so on.
                    int index = (lastId - i < 0 ? recent.length() + (lastId - i) : lastId - i);
                    JSONObject jsonSong = recent.getJSONObject(index);

                    // Looks the song up by its stored id first, then by artist, album and title
                    // when the id finds nothing.
                    Song song = CollectionManager.findSong(context.getContentResolver(), jsonSong.getLong("songIdLong"));

                    if(song == null){
                        song = CollectionManager.findSong(context.getContentResolver(),jsonSong.getString("artist"), jsonSong.getString("album"), jsonSong.getString("title"));
                    }

                    if(song != null){ songs.add(song); }

                }

            }
            // Reached only when no exception was thrown; an error leaves the playlist without this
            // call.
            playlist.setSongs(songs);
        }catch (Exception e){
            e.printStackTrace();
        }

        return playlist;
    }

    /**
     * Makes length preference picks in the current AutoDJ mode; picks are null only for an empty
     * collection, which then gives an empty list.
     */
    public static ArrayList<Song> createPlayList(int length){
        playList = new ArrayList<>();

        int preference = AppData.getAutoDJMode();

        for(int i=0; i<length; i++){
            Song s = getNextSongPreference(preference);
            if(s != null){
                playList.add(s);
            }
        }

        return playList;
    }

    public static ArrayList<Song> getPlayList(){ return  playList; }

    /**
     * Chains AI picks, each picked song feeding the next lookup; firstSong itself is not added to
     * the list.
     */
    public static ArrayList<Song> makePlaylistFromSongAI(Context context, Song firstSong, int length){

        playList = new ArrayList<>(length);

        Song lastSong = firstSong;

        for(int i=0; i<length; i++){
            lastSong = getNextSongAI(context, lastSong);
            playList.add(lastSong);
        }

        return playList;
    }

    public static ArrayList<Song> makePlaylistAI(Context context, int length){

        // Seeds the chain with one preference pick; the seed is dropped from the result because
        // makePlaylistFromSongAI replaces playList.
        createPlayList(1);
        if(playList.size() > 0){
            return makePlaylistFromSongAI(context, playList.get(0), length);
        }
        return playList;
    }

    public static ArrayList<Song> makePlaylistFromSongAI(Context context, Song firstSong){
        // Uses a default chain length of 20.
        return makePlaylistFromSongAI(context, firstSong, 20);
    }

    /**
     * A playlist counts as scanned when a marker file named after its id exists.
     */
    public static boolean hasScanned(Context context, Playlist playlist){
        String folderPath = context.getFilesDir() + "/AutoDJ/playlists/";

        String fileName = playlist.getId() + ".adj";

        return new File(folderPath + fileName).exists();
    }

    /**
     * The marker is an empty file; only its existence is ever checked.
     */
    public static void setScannedPlaylist(Context context, Playlist playlist){
        String folderPath = context.getFilesDir() + "/AutoDJ/playlists/";
        String fileName = playlist.getId() + ".adj";
        File folder = new File(folderPath);
        File file = new File(folderPath + fileName);

        try {
            if(!folder.exists()){
                folder.mkdirs();
            }

            if(!file.exists()){
                file.createNewFile();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records one transition per pair of neighbouring songs, so n songs give n-1 synapses, then
     * writes the scanned marker.
     */
    public static void analysePlaylist(Context context, Playlist playlist){

        for(int i=0; i<playlist.getSongs().size()-1; i++){
            makeSynapse(context, playlist.getSongs().get(i), playlist.getSongs().get(i+1));
        }

        setScannedPlaylist(context, playlist);
    }

}
