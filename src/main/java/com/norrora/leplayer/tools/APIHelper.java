/*
 * Runs one Last.fm web-service query on a background thread and passes the parsed result to the
 * Context it was built with, which must implement TaskComplete. The mode picks the method: artist
 * info, artist top tags, or album info. doInBackground builds the URL, reads the whole reply, and
 * pulls out only a few fields. onPostExecute then hands mode and result to the callback on the
 * main thread. Any failure along the way leaves the result null.
 */
package com.norrora.leplayer.tools;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result shapes by mode: INFO gives the bio followed by up to three tag names, TAGS gives a
 * String[] of up to three tag names, and ALBUM gives the image text, the artist and the album.
 */
public class APIHelper extends AsyncTask<Void, Void, Object[]> {
    public static final int MODE_INFO = 0;
    public static final int MODE_TAGS = 1;
    public static final int MODE_ALBUM = 2;

    private final int mode;
    private final String album;
    private final String artist;
    private final String key;
    private final String lang;

    private final TaskComplete callback;

    public APIHelper(Context context, int mode, String artist, String lang) {
        this.mode = mode;
        this.artist = artist;
        this.album = "";
        this.lang = lang;
        // Throws ClassCastException right away if the context does not implement TaskComplete.
        this.callback = (TaskComplete) context;
        this.key = APIKey.get(context);
    }

    /**
     * The album is used only in MODE_ALBUM. The shorter constructor stores an empty album for the
     * artist-only modes.
     */
    public APIHelper(Context context, int mode, String artist, String album, String lang) {
        this.mode = mode;
        this.artist = artist;
        this.album = album;
        this.lang = lang;
        this.callback = (TaskComplete) context;
        this.key = APIKey.get(context);
    }

    @Override
    protected Object[] doInBackground(Void... voids) {
        String url;

        // Percent-encodes the artist so that spaces and symbols cannot break the query string.
        String artistURL = Uri.encode(artist);

        Object[] obj = null;

        try {
            // Only album lookups add an album parameter. Any mode other than INFO and TAGS takes
            // this branch.
            if(mode != APIHelper.MODE_INFO && mode != APIHelper.MODE_TAGS) {
                url = "http://ws.audioscrobbler.com/2.0/?method=" + modeToUrl() + "&artist=" + artistURL + "&lang=" + lang + "&album=" + Uri.encode(album) + "&api_key=" + key + "&format=json";
            } else {
                url = "http://ws.audioscrobbler.com/2.0/?method=" + modeToUrl() + "&artist=" + artistURL + "&lang=" + lang + "&api_key=" + key + "&format=json";
            }
            URL textUrl = new URL(url);

            HttpURLConnection connection = (HttpURLConnection) textUrl
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection
                    .getInputStream()));
            String line;
            ArrayList<String> list = new ArrayList<>();
            // Collects the reply line by line, and the lines are joined only by the list's
            // toString below.
            while ( ( line = in.readLine() ) != null){
                list.add(line);
            }

            in.close();

            if ( mode == MODE_INFO) {
                // ArrayList.toString wraps the lines in square brackets, separated by ", ". A
                // one-line JSON reply such as {"artist":...} therefore becomes a one-element
                // array, and a.get(0) returns that object.
                JSONArray a = new JSONArray(list.toString());
                JSONObject response = (JSONObject) ( a.get(0));
                JSONObject artist = (JSONObject) ( response.get("artist") );
                String bio = (String) ( ( (JSONObject) ( artist.get("bio") ) ).get("content") );
                JSONArray tags = ( (JSONObject) (artist.get("tags") ) ).getJSONArray("tag");
                int tagMax;
                // Caps the tags at three. Five tags give an array of length 4 (the bio plus three
                // names), and zero tags give just the bio.
                if ( tags.length() > 3 ) {
                    tagMax = 3;
                } else {
                    tagMax = tags.length();
                }
                obj = new Object[tagMax + 1];
                obj[0] = bio;

                for( int i = 0; i < tagMax; i++ ) {
                    obj[i + 1] = ( (JSONObject) ( tags.get(i) ) ).get("name");
                }
            } else if ( mode == MODE_TAGS ) {
                JSONArray a = new JSONArray(list.toString());
                JSONObject response = (JSONObject) ( a.get(0));
                JSONArray tags = ( (JSONObject) ( response.get("toptags"))).getJSONArray("tag");
                int tagsNumber;
                if ( tags.length() > 3 ) {
                    tagsNumber = 3;
                } else {
                    tagsNumber = tags.length();
                }
                String[] tagsNames = new String[tagsNumber];
                // Here the result is a String[], which still fits the Object[] return type.
                obj = tagsNames;
                for ( int i = 0; i < tagsNumber; i++) {
                    tagsNames[i] = (String) ( ( (JSONObject) ( tags.get(i) ) ).get("name") );
                }

            } else if ( mode == MODE_ALBUM ) {
                JSONArray a = new JSONArray(list.toString());
                JSONObject response = (JSONObject) ( a.get(0));
                JSONObject albumTemp = (JSONObject) ( response.get("album"));
                JSONArray images = (JSONArray) ( albumTemp.get("image") );
                for ( int i = 0; i < images.length(); i++ ) {
                    JSONObject image = (JSONObject) ( images.get(i) );
                    String size = ( (String) ( image.get("size") ) );
                    // Each image whose size field is empty overwrites obj, so the last one in the
                    // list wins. If no image matches, obj stays null.
                    if (size.equals("")) {
                        obj = new Object[3];
                        obj[0] = image.get("#text");
                        // This is the artist field: the JSONObject named artist exists only inside
                        // the MODE_INFO branch.
                        obj[1] = artist;
                        obj[2] = album;
                    }
                }
            }
            // Reached only when fetching and parsing threw nothing.
            Log.d("LP - FindArtistPicture", "Found XML " + artist);

        } catch (Exception e) {
            // Any network, JSON or cast error ends up here. obj is still null, because each branch
            // assigns it only after its lookups succeed, so the callback receives null.
            e.printStackTrace();
        }

        return obj;
    }

    @Override
    protected void onPostExecute(Object[] result) {
        super.onPostExecute(result);
        // Runs on the main thread. The mode is passed along so that one callback can tell the
        // three kinds of result apart.
        callback.onTaskComplete(mode, result);
    }

    private String modeToUrl() {
        switch(mode) {
            case MODE_INFO:
                return "artist.getInfo";

            case MODE_TAGS:
                return "artist.getTopTags";

            case MODE_ALBUM:
                return "album.getInfo";

            // An unknown mode produces an empty method name in the query.
            default:
                return "";
        }
    }

    public interface TaskComplete {
        void onTaskComplete(int mode, Object[] result);
    }
}
