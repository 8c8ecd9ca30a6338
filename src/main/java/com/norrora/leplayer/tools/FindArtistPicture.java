/*
 * Downloads an artist's picture in two steps and stores it under the artist folder from
 * BitmapManager as picture.png plus a scaled picture_mini.png. run starts an AsyncTask that
 * queries the audioscrobbler artist.getImages service and keeps the first original-size image URL
 * in bitmapURL. It spins until that task marks itself done, then starts a second task that fetches
 * that URL and saves the files. bitmapURL is the only state the two tasks share, so the picture
 * step must not start before the XML step finishes. run blocks its calling thread throughout.
 */
package com.norrora.leplayer.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.norrora.leplayer.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FindArtistPicture implements Runnable {

    private final String path, key;
    private final String artistName;
    private final int miniPictureSize;
    private final int GET_XML = 0, GET_PICTURE = 1;
    private String bitmapURL;


    public FindArtistPicture(Context context, String artistName) {
        this.path = BitmapManager.getArtistFolderPath(context, artistName);
        miniPictureSize = (int) context.getResources().getDimension(R.dimen.item_main_thumb);
        this.artistName = artistName;
        this.key = APIKey.get(context);
    }

    @Override
    public void run() {
        Downloader d = new Downloader(GET_XML);
        d.execute(artistName);
        // Busy-waits until the XML task sets done; done is volatile, so its write becomes visible
        // to this thread, and with it bitmapURL.
        while (!d.done)
            ;
        // Unlike the XML step, the picture task is started without waiting for it; run returns
        // after the 500 ms pause whatever that task's progress.
        sleep(300);
        new Downloader(GET_PICTURE).execute(bitmapURL);
        sleep(500);
    }

    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Class used to get Artist images technically in an AsyncTask
     * Can retrieve an url of an artist xml, or retrieve Bitmap from an artist XML
     * Simply change the mode to 0 for Xml and mode 1 for bitmap,
     * assign the input with modeData
     */
    private class Downloader extends AsyncTask<String, Void, Bitmap> {

        /**
         * mode chooses the step, either GET_XML or GET_PICTURE, for the whole life of the task.
         */
        private final int mode;
        private volatile boolean done;

        public Downloader(int mode) {
            this.mode = mode;
            done = false;
        }

        @Override
        protected Bitmap doInBackground(String... modeData) {
            try {
                // Get XML file
                if (mode == GET_XML) {
                    //Reformat artistName for use in GET
                    String formattedName = modeData[0].replace(" ", "%20")
                            .replace("/", "%2F");

                    // Only spaces and slashes are escaped, so other reserved characters in the
                    // name go into the query unchanged.
                    URL url = new URL("http://ws.audioscrobbler.com/2.0/?method="
                            + "artist.getImages&artist=" + formattedName
                            + "&page=1&api_key=" + key);
                    boolean wasFound = false;
                    HttpURLConnection connection = (HttpURLConnection) url
                            .openConnection();
                    connection.setDoInput(true);
                    connection.connect();

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()));
                    ArrayList<String> input = new ArrayList<>();
                    String line;
                    while ((line = reader.readLine()) != null)
                        input.add(line);

                    reader.close();
                    for (int i = 0; !wasFound && i < input.size(); i++) {
                        line = input.get(i);
                        if (line.contains("<size name=\"original\"")) {
                            int subIndex = line.indexOf("http");
                            bitmapURL = line.substring(subIndex,
                                    line.length() - 7);
                            wasFound = true;
                        }
                    }
                    Log.d("LP - FindArtistPicture", "Found XML " + artistName);
                }

                // Get picture
                else if (mode == GET_PICTURE) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(bitmapURL)
                            .openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();

                    File file = new File(path + "picture.png");
                    File miniFile = new File(path + "picture_mini.png");
                    if (!file.getParentFile().exists())
                        file.getParentFile().mkdirs();

                    // Keeps the aspect ratio at a height of miniPictureSize using integer
                    // division, so a size of 100 and a 600 by 400 image give a 150 by 100
                    // thumbnail.
                    int w = miniPictureSize * bitmap.getWidth()
                            / bitmap.getHeight();
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, BitmapManager.PNG_QUALITY, out);

                    FileOutputStream miniOut = new FileOutputStream(miniFile);
                    Bitmap.createScaledBitmap(bitmap, w, miniPictureSize, true)
                            .compress(Bitmap.CompressFormat.PNG, BitmapManager.PNG_QUALITY, miniOut);
                    miniOut.close();
                    Log.d("LP - FindArtistPicture", "Saved " + artistName);
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            // Set after the try whether or not the step succeeded, so run's wait ends even when a
            // download fails.
            done = true;
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
        }
    }
}
