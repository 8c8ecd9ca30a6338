/*
 * Keeps the app's user settings and last-session playback state in one static AppData instance,
 * and stores them as a Base64-encoded JSON file in the app's files directory. initNewInstance
 * creates that instance and loads it. Load either reads the file or, when the file is missing or
 * empty, fills in defaults through init, writes them, and then reads them back. The static getters
 * and setters change the shared instance in memory only; nothing reaches disk until saveData or
 * saveLastPlayedSong runs. Every static accessor dereferences the shared instance, so it must be
 * created before any of them is called.
 */
package com.norrora.leplayer.tools;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.norrora.leplayer.activities.EqualizerState;
import com.norrora.leplayer.entities.CollectionManager;
import com.norrora.leplayer.entities.Playlist;
import com.norrora.leplayer.entities.Song;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppData {

    /**
     * Starts with a slash because it is appended directly to the files directory path, so the file
     * sits at that path followed by /userData.dat.
     */
    private static final String fileName = "/userData.dat";
    /**
     * The single shared instance. It is null until initNewInstance runs, so any static accessor
     * called earlier throws NullPointerException.
     */
    private static AppData data;
    private static final int STATE_NOT_SET = 0;
    private static final int STATE_LOADED = 1;
    /**
     * Moves to STATE_LOADED in initNewInstance and never moves back; saveData writes only in that
     * state.
     */
    private static int appDataState = STATE_NOT_SET;

    /**
     * Values for artScaling. FIT (0) is the default set by init and the fallback passed when
     * loading.
     */
    public static final int ZOOM = 1;
    public static final int STRETCH = 2;
    public static final int FIT = 0;
    public static final int MAX_ARTISTS = 10;

    /*Settings available to user*/
    private int maxSize;
    private String language;
    private int artScaling;
    private boolean androidNotification;
    private int maxPerLine;
    /**
     * randomMode and playMode are set to 0 by init, but save does not write them and load does not
     * read them, so they last only in memory and start at 0 after a restart.
     */
    private int randomMode;
    private int playMode;
    private boolean eqEnabled;
    private float[] eqSettings;
    private int eqPreset;
    private boolean bassBoosterEnabled;
    private float bassBoosterStrength;
    private boolean virtualizerEnabled;
    private float virtualizerStrength;
    private boolean visualizerEnabled;
    /**
     * Not set by init and not persisted, so it starts false on every new instance; paintTheme()
     * reads and clears it.
     */
    private boolean paintTheme;
    private boolean highPriority;
    /**
     * Two gains, index 0 for left and 1 for right. Save reads both indexes, so this array must
     * hold at least two elements.
     */
    private float[] balance;
    private boolean useTransitions;
    private int transitionTime;
    private int albumSizeTablet;
    private boolean remainingTime;
    private int autoDJMode;
    private int artistFrequency;
    private int artistGap;
    private int showRibbon;
    private boolean autoDJAuto;
    private int internetUse;
    private boolean moreLive;
    private boolean shakeSkip;
    private boolean useScrobbler;

    //Settings not available to user
    private long lastPlayedSongId;
    private long lastSongPosition;
    private long[] lastPlaylist;


    /**
     * The state is set to loaded before loading because load calls saveData on a first run, and
     * saveData writes only in that state. data is assigned before loadData because loadData works
     * on the static instance rather than on this. Calling this again replaces the previous
     * instance and reloads from disk.
     */
    public static AppData initNewInstance(Context context) {
        appDataState = STATE_LOADED;
        AppData.data = new AppData();
        data.loadData(context);
        return AppData.data;
    }

    /**
     * Always writes with Base64 on, which is the only form load can read back. Before
     * initNewInstance it does nothing.
     */
    public static void saveData(Context context) {
        if (appDataState == STATE_LOADED)
            data.save(context.getFilesDir().getPath() + fileName, true);
    }


    /**
     * Sets every field to its default. Load passes these same values as the second argument of
     * each read, except the last played song id, where load passes -1 and this sets 0.
     */
    private void init() {
        maxSize = 2;
        maxPerLine = 3;
        language = "auto";
        randomMode = 0;
        playMode = 0;
        showRibbon = 0;
        internetUse = 0;
        useScrobbler = false;
        shakeSkip = false;

        autoDJMode = 0;
        artistFrequency = 4;
        artistGap = 5;
        autoDJAuto = true;
        moreLive = false;

        artScaling = FIT;
        // True on API 26 (Android O) and later, false on older versions.
        androidNotification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        remainingTime = false;
        visualizerEnabled = false;
        highPriority = false;
        balance = new float[]{1.0f, 1.0f};

        useTransitions = false;
        transitionTime = 1000;

        albumSizeTablet = 200;

        eqEnabled = false;
        bassBoosterEnabled = false;
        virtualizerEnabled = false;
        eqSettings = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        // The manual preset is the value written when no preset has been chosen. Load uses the
        // same fallback.
        eqPreset = EqualizerState.MANUAL_PRESET;
        bassBoosterStrength = 0.0f;
        virtualizerStrength = 0.0f;


        lastPlayedSongId = 0L;
        lastSongPosition = 0L;
        lastPlaylist = new long[0];
    }


    /**
     * Builds one JSON object with a key for each persisted field and writes it through a UTF-8
     * writer, replacing the previous file contents. IO and JSON failures are logged and not
     * rethrown, so callers get no signal that the write failed.
     */
    private void save(String path, boolean encodeToBase64) {
        try {
            File file = new File(path);
            FileOutputStream fos = new FileOutputStream(file);

            JSONObject jsObject = new JSONObject();

            jsObject.put("language", language);
            jsObject.put("maxSize", maxSize);
            jsObject.put("maxPerLine", maxPerLine);
            jsObject.put("artScaling", artScaling);
            jsObject.put("androidNotification", androidNotification);
            jsObject.put("autoDJMode", autoDJMode);
            jsObject.put("artistFrequency", artistFrequency);
            jsObject.put("artistGap", artistGap);
            jsObject.put("autoDJAuto", autoDJAuto);
            jsObject.put("moreLive", moreLive);
            jsObject.put("internetUse", internetUse);
            jsObject.put("showRibbon", showRibbon);
            jsObject.put("useScrobbler", useScrobbler);

            jsObject.put("shakeSkip", shakeSkip);
            jsObject.put("remainingTime", remainingTime);

            // Every element of eqSettings is written, however many bands it holds.
            JSONArray array = new JSONArray();

            // Stored as a JSON array so the number of bands is not fixed by the file format. The
            // reader allocates at least 5 slots.
            for (float value : eqSettings)
                array.put(value);

            jsObject.put("equalizerEnabled", eqEnabled);
            jsObject.put("equalizerSettings", array);
            jsObject.put("equalizerPreset", eqPreset);
            jsObject.put("virtualizerEnabled", virtualizerEnabled);
            jsObject.put("virtualizerStrength", virtualizerStrength);
            jsObject.put("bassBoosterEnabled", bassBoosterEnabled);
            jsObject.put("bassBoosterStrength", bassBoosterStrength);
            jsObject.put("visualizerEnabled", visualizerEnabled);

            jsObject.put("highPriority", highPriority);

            // Only the first two balance entries are written, as separate keys that load reads
            // back into a new two-element array.
            jsObject.put("balanceLeft", balance[0]);
            jsObject.put("balanceRight", balance[1]);

            jsObject.put("useTransitions", useTransitions);
            jsObject.put("transitionTime", transitionTime);
            jsObject.put("albumSizeTablet", albumSizeTablet);

            // Ids keep the playlist order, so getPlaylistPreviousSession can rebuild the songs in
            // the same sequence.
            JSONArray lastPlayedSongIds = new JSONArray();
            for (long id : lastPlaylist)
                lastPlayedSongIds.put(id);

            jsObject.put("lastPlayedSongId", lastPlayedSongId);
            jsObject.put("lastSongPosition", lastSongPosition);
            jsObject.put("lastPlaylist", lastPlayedSongIds);

            // The JSON is indented four spaces before encoding. When encodeToBase64 is true the
            // file holds only Base64 text. Base64.DEFAULT adds line breaks, so a
            // 300-byte document becomes 400 characters plus breaks every 76 characters. Load
            // always decodes Base64, so writing with false would produce a file that load cannot
            // read back.
            String output = jsObject.toString(4);
            if (encodeToBase64)
                output = Base64.encodeToString(output.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

            // Base64 output is ASCII, so writing it as UTF-8 stores one byte per character.
            OutputStreamWriter ow = new OutputStreamWriter(fos, StandardCharsets.UTF_8);

            ow.write(output);
            ow.close();

        } catch (IOException | JSONException e) {
            Log.w("LP - AppData", "Failed to save Data");
            e.printStackTrace();
        }

        Log.d("LP - AppData", "Data saved !");
    }


    /**
     * Works on the static instance, not on this, so AppData.data must be assigned before it is
     * called.
     */
    public void loadData(Context context) {
        AppData.data.load(context);
    }

    /**
     * Reads the whole file, Base64-decodes it and reads each field by key. An IO or JSON failure
     * anywhere in that sequence drops whatever was read so far, because the catch block resets
     * every field with init.
     */
    private void load(Context context) {
        try {
            File file = new File(context.getFilesDir().getPath() + fileName);

            // On a first run, defaults are written and then read back by the steps below, so fresh
            // and existing files go through the same parsing path. If that write fails, opening
            // the file throws and the catch block falls back to init.
            if (!file.exists() || file.length() == 0) {
                init();
                saveData(context);
            }

            FileInputStream fileInputStream = new FileInputStream(file);
            // The buffer size is the file length cast to int, so one read is meant to take the
            // whole file.
            byte[] bytes = new byte[(int) file.length()];

            //noinspection ResultOfMethodCallIgnored
            fileInputStream.read(bytes, 0, bytes.length);
            fileInputStream.close();

            // Base64.decode with DEFAULT accepts the line breaks that DEFAULT encoding inserted.
            bytes = Base64.decode(bytes, Base64.DEFAULT);
            Data loadedData = new Data(new String(bytes));

            language = loadedData.getString("language", "auto");
            maxSize = loadedData.getInt("maxSize", 2);
            maxPerLine = loadedData.getInt("maxPerLine", 3);
            showRibbon = loadedData.getInt("showRibbon", 0);
            internetUse = loadedData.getInt("internetUse", 0);
            useScrobbler = loadedData.getBoolean("useScrobbler", false);
            shakeSkip = loadedData.getBoolean("shakeSkip", false);

            autoDJMode = loadedData.getInt("autoDJMode", 0);
            artistFrequency = loadedData.getInt("artistFrequency", 4);
            artistGap = loadedData.getInt("artistGap", 5);
            autoDJAuto = loadedData.getBoolean("autoDJAuto", true);
            moreLive = loadedData.getBoolean("moreLive", false);

            artScaling = loadedData.getInt("artScaling", FIT);
            androidNotification = loadedData.getBoolean("androidNotification",
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
            remainingTime = loadedData.getBoolean("remainingTime", false);

            JSONArray eqData = loadedData.getJSONArray("equalizerSettings");
            eqEnabled = loadedData.getBoolean("equalizerEnabled", false);
            // A fresh array of at least 5 elements, as long as a longer stored array. Bands missing
            // from a shorter stored array stay at 0.
            eqSettings = new float[Math.max(5, eqData.length())];

            // Example: a stored array of 3 values gives [a, b, c, 0, 0]; a stored array of 7
            // values gives 7 bands.
            for (int i = 0; i < eqData.length(); i++)
                eqSettings[i] = (float) eqData.getDouble(i);

            eqPreset = loadedData.getInt("equalizerPreset", EqualizerState.MANUAL_PRESET);
            virtualizerEnabled = loadedData.getBoolean("virtualizerEnabled", false);
            virtualizerStrength = loadedData.getFloat("virtualizerStrength", 0f);
            bassBoosterEnabled = loadedData.getBoolean("bassBoosterEnabled", false);
            bassBoosterStrength = loadedData.getFloat("bassBoosterStrength", 0f);
            // A fresh array is allocated here, so a balance array a caller obtained earlier is not
            // overwritten by the loaded values.
            balance = new float[2];
            visualizerEnabled = loadedData.getBoolean("visualizerEnabled", false);

            highPriority = loadedData.getBoolean("highPriority", false);

            balance[0] = loadedData.getFloat("balanceLeft", 1f);
            balance[1] = loadedData.getFloat("balanceRight", 1f);


            useTransitions = loadedData.getBoolean("useTransitions", false);
            transitionTime = loadedData.getInt("transitionTime", 1000);

            albumSizeTablet = loadedData.getInt("albumSizeTablet", 200);

            JSONArray lastPlayedSongIds = loadedData.getJSONArray("lastPlaylist");
            lastPlayedSongId = loadedData.getLong("lastPlayedSongId", -1);
            lastSongPosition = loadedData.getLong("lastSongPosition", 0);
            // Its length matches the stored array, so an empty stored list gives an empty
            // playlist.
            lastPlaylist = new long[lastPlayedSongIds.length()];
            for (int i = 0; i < lastPlayedSongIds.length(); i++)
                lastPlaylist[i] = lastPlayedSongIds.getLong(i);

        } catch (IOException | JSONException e) {
            Log.e("LP - AppData", "Loading failed, using default values");
            e.printStackTrace();
            init();
        }
    }

    /**
     * Looks up each stored id through the content resolver and keeps the songs it finds in their
     * stored order, skipping ids that no longer resolve. For ids [5, 9, 12] with 9 missing, the
     * result holds two songs, 5 then 12. An empty stored list gives an empty playlist.
     */
    public static Playlist getPlaylistPreviousSession(Context context) {
        ArrayList<Song> list = new ArrayList<>();

        for (long id : data.lastPlaylist) {
            Song song = CollectionManager.findSong(context.getContentResolver(), id);
            if (song != null)
                list.add(song);
        }

        return new Playlist(list);
    }

    /**
     * Records the current song id, its position, and the ids of the playlist's songs in order.
     * Unlike the plain setters, it then writes the file at once, provided the instance is loaded.
     */
    public static void saveLastPlayedSong(Context context, ArrayList<Song> playlist, long id, long position) {
        AppData.data.lastPlayedSongId = id;
        AppData.data.lastSongPosition = position;

        data.lastPlaylist = new long[playlist.size()];
        for (int i = 0; i < playlist.size(); i++)
            data.lastPlaylist[i] = playlist.get(i).getId();

        saveData(context);
    }


    /**
     * A read-once flag: it returns the current value and clears it. After setPaintTheme(true), the
     * first call returns true and later calls return false until the flag is set again.
     */
    public static boolean paintTheme() {
        boolean b = data.paintTheme;
        data.paintTheme = false;
        return b;
    }


    /**
     * Returns the shared instance, which is null before initNewInstance.
     */
    public static AppData getData() {
        return data;
    }

    /**
     * True until initNewInstance has run, so callers can check it before touching the static
     * accessors.
     */
    public static boolean isNotInitialized() {
        return appDataState == STATE_NOT_SET;
    }

    public static int getMaxSize() {
        return data.maxSize;
    }

    /**
     * Setters change memory only; the new value reaches disk at the next saveData.
     */
    public static void setMaxSize(int maxSize) {
        AppData.data.maxSize = maxSize;
    }

    public static int getMaxPerLine() {
        return data.maxPerLine;
    }

    public static void setMaxPerLine(int maxPerLine) {
        data.maxPerLine = maxPerLine;
    }

    public static int getArtScaling() {
        return data.artScaling;
    }

    public static void setArtScaling(int artScaling) {
        data.artScaling = artScaling;
    }

    public static boolean isAndroidNotification() {
        return data.androidNotification;
    }

    public static void setAndroidNotification(boolean androidNotification) {
        AppData.data.androidNotification = androidNotification;
    }

    public static int getAutoDJMode() {
        return data.autoDJMode;
    }

    public static void setAutoDJMode(int autoDJMode) {
        AppData.data.autoDJMode = autoDJMode;
    }

    public static int getArtistFrequency() {
        return data.artistFrequency;
    }

    public static void setArtistFrequency(int artistFrequency) {
        AppData.data.artistFrequency = artistFrequency;
    }

    public static int getArtistGap() {
        return data.artistGap;
    }

    public static void setArtistGap(int artistGap) {
        AppData.data.artistGap = artistGap;
    }

    public static boolean isAutoDJAuto() {
        return data.autoDJAuto;
    }

    public static void setAutoDJAuto(boolean autoDJAuto) {
        AppData.data.autoDJAuto = autoDJAuto;
    }

    public static boolean isMoreLive() {
        return data.moreLive;
    }

    public static void setMoreLive(boolean moreLive) {
        AppData.data.moreLive = moreLive;
    }

    public static int getInternetUse() {
        return data.internetUse;
    }

    public static void setInternetUse(int internetUse) {
        AppData.data.internetUse = internetUse;
    }

    public static int getShowRibbon() {
        return data.showRibbon;
    }

    public static void setShowRibbon(int showRibbon) {
        AppData.data.showRibbon = showRibbon;
    }

    public static boolean isUseScrobbler() {
        return data.useScrobbler;
    }

    public static void setUseScrobbler(boolean useScrobbler) {
        AppData.data.useScrobbler = useScrobbler;
    }

    public static boolean isShakeToSkip() {
        return data.shakeSkip;
    }

    public static void setShakeToSkip(boolean shakeSkip) {
        AppData.data.shakeSkip = shakeSkip;
    }

    public static boolean isRemainingTime() {
        return data.remainingTime;
    }

    public static void setRemainingTime(boolean remainingTime) {
        AppData.data.remainingTime = remainingTime;
    }

    public static void setPaintTheme(boolean paintTheme) {
        AppData.data.paintTheme = paintTheme;
    }

    /**
     * Not persisted, so after a restart this returns 0 whatever was set before.
     */
    public static int getRandomMode() {
        return data.randomMode;
    }

    public static void setRandomMode(int randomMode) {
        AppData.data.randomMode = randomMode;
    }

    public static int getPlayMode() {
        return data.playMode;
    }

    public static void setPlayMode(int playMode) {
        AppData.data.playMode = playMode;
    }

    public static boolean isEqEnabled() {
        return data.eqEnabled;
    }

    public static void setEqEnabled(boolean eqEnabled) {
        AppData.data.eqEnabled = eqEnabled;
    }

    /**
     * Returns the stored array itself, so edits by the caller change the values written by the
     * next save.
     */
    public static float[] getEqSettings() {
        return data.eqSettings;
    }

    /**
     * Stores the caller's array as given. Save writes every element, and the next load keeps at
     * least 5.
     */
    public static void setEqSettings(float[] eqSettings) {
        AppData.data.eqSettings = eqSettings;
    }

    public static int getEqPreset() {
        return data.eqPreset;
    }

    public static void setEqPreset(int eqPreset) {
        AppData.data.eqPreset = eqPreset;
    }

    public static boolean isBassBoosterEnabled() {
        return data.bassBoosterEnabled;
    }

    public static void setBassBoosterEnabled(boolean bassBoosterEnabled) {
        AppData.data.bassBoosterEnabled = bassBoosterEnabled;
    }

    public static float getBassBoosterStrength() {
        return data.bassBoosterStrength;
    }

    public static void setBassBoosterStrength(float bassBoosterStrength) {
        AppData.data.bassBoosterStrength = bassBoosterStrength;
    }

    public static boolean isVirtualizerEnabled() {
        return data.virtualizerEnabled;
    }

    public static void setVirtualizerEnabled(boolean virtualizerEnabled) {
        AppData.data.virtualizerEnabled = virtualizerEnabled;
    }

    public static float getVirtualizerStrength() {
        return data.virtualizerStrength;
    }

    public static void setVirtualizerStrength(float virtualizerStrength) {
        AppData.data.virtualizerStrength = virtualizerStrength;
    }

    public static boolean isVisualizerEnabled() {
        return data.visualizerEnabled;
    }

    public static void setVisualizerEnabled(boolean visualizerEnabled) {
        AppData.data.visualizerEnabled = visualizerEnabled;
    }

    public static boolean isHighPriority() {
        return data.highPriority;
    }

    public static void setHighPriority(boolean highPriority) {
        AppData.data.highPriority = highPriority;
    }

    /**
     * Returns the stored array itself, so a caller's edits change the saved balance.
     */
    public static float[] getBalance() {
        return data.balance;
    }

    /**
     * Save reads indexes 0 and 1, so the array passed must have at least two elements.
     */
    public static void setBalance(float[] balance) {
        AppData.data.balance = balance;
    }

    public static boolean isUseTransitions() {
        return data.useTransitions;
    }

    public static void setUseTransitions(boolean useTransitions) {
        AppData.data.useTransitions = useTransitions;
    }

    public static int getTransitionTime() {
        return data.transitionTime;
    }

    public static void setTransitionTime(int transitionTime) {
        AppData.data.transitionTime = transitionTime;
    }

    public static int getAlbumSizeTablet() {
        return data.albumSizeTablet;
    }

    public static void setAlbumSizeTablet(int albumSizeTablet) {
        AppData.data.albumSizeTablet = albumSizeTablet;
    }

    /**
     * "auto" is the value init sets and the fallback passed when loading.
     */
    public static String getPreferredLanguage() {
        return data.language;
    }

    public static void setLanguage(String language) {
        AppData.data.language = language;
    }

    public static long getLastPlayedSongId() {
        return data.lastPlayedSongId;
    }

    public static void setLastPlayedSongId(long lastPlayedSongId) {
        AppData.data.lastPlayedSongId = lastPlayedSongId;
    }

    public static long getLastSongPosition() {
        return data.lastSongPosition;
    }

    public static void setLastSongPosition(long lastSongPosition) {
        AppData.data.lastSongPosition = lastSongPosition;
    }

    /**
     * Returns the stored id array itself, in playlist order.
     */
    public static long[] getLastPlaylist() {
        return data.lastPlaylist;
    }

    /**
     * Changes memory only; saveLastPlayedSong is the path that also writes the file.
     */
    public static void setLastPlaylist(long[] lastPlaylist) {
        AppData.data.lastPlaylist = lastPlaylist;
    }
}
