/*
 * Shows a themed splash screen, obtains storage permission, then launches the main screen,
 * optionally with a player screen stacked on top. Once permission is granted, startApplication
 * starts the music service, builds the intents to launch from the intent's data string, and starts
 * a Choreographer frame loop. That loop waits for the splash duration, then launches the intents,
 * or shows a "no songs" layout when the collection is empty. The useCallBacks flag ends the loop
 * after it has launched, and onStop also clears it; onRestart starts the loop again.
 */
package com.norrora.leplayer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrora.leplayer.activities.MainActivity2;
import com.norrora.leplayer.activities.TheaterIntro;
import com.norrora.leplayer.entities.Album;
import com.norrora.leplayer.entities.Artist;
import com.norrora.leplayer.entities.CollectionManager;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.entities.SongCollection;
import com.norrora.leplayer.music.MusicPlayer;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.players.PlayerNewRoot;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.DatabaseUtilities;
import com.norrora.leplayer.tools.ID3Manager;
import com.norrora.leplayer.tools.ThemeEngine;

public class App extends Activity
{

    public static final int PLAYLIST_MOST_PLAYED   = 1001;
    public static final int PLAYLIST_MOST_RECENT   = 1002;
    public static final int PLAYLIST_AUTO_DJ       = 1000;
    public static final int LEPLAYER_PLAYLIST      = 3;
    private final int REQUEST_PERMISSION           = 1248;

    /**
     * Wall-clock time in milliseconds when the splash wait starts; each frame compares the time
     * since then against animationDuration.
     */
    private long firstFrameClock;
    /**
     * While true, each frame callback reposts itself. Clearing it stops the loop and keeps the
     * activities from being launched.
     */
    private boolean useCallBacks;
    private Choreographer choreographer;
    private Choreographer.FrameCallback callback;
    /**
     * Either one or two intents, built in startApplication and handed to startActivities when the
     * splash wait is over.
     */
    private Intent[] intents;
    private long animationDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("LP - App","---------- LEPLAYER ----------");
        Log.i("LP - App","  (v" + BuildConfig.VERSION_NAME + ") - Debug flag : " + BuildConfig.DEBUG + "\n");

        // getAction() can be null, so it is checked first; compareTo returning 0 means the two
        // strings are equal.
        if(getIntent().getAction() != null)
        {
            if(getIntent().getAction().compareTo(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH) == 0)
                Log.i("LP - App","App opened from search");
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_app);


        useCallBacks = true;
        // Read as milliseconds, because the frame loop compares it with a difference of
        // currentTimeMillis values.
        animationDuration = getResources().getInteger(R.integer.splash_on_screen);

        boolean permissionOK = false;
        if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            permissionOK = true;

        if(permissionOK)
            startApplication();
        else requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_PERMISSION);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once the flag is false, the next queued frame neither launches nor reposts, so the loop
        // ends.
        useCallBacks = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from elsewhere during the splash: the loop that onStop ended starts again, or, if
        // the storage access was granted in the system settings meanwhile, the app starts now.
        if(callback != null && findViewById(R.id.app_label) != null)
        {
            useCallBacks = true;
            choreographer.postFrameCallback(callback);
        }
        else if(callback == null && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            startApplication();
    }

    public static int pxToDp(float px) {
        // Scales by 160 over the screen dpi and truncates, e.g. 100 px at 320 dpi gives 50 dp.
        return (int) (px * 160f / Resources.getSystem().getDisplayMetrics().densityDpi);
    }

    public static int dpToPx(float dp) {
        // Inverse of pxToDp, also truncated, e.g. 32 dp at 480 dpi gives 96 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
    }

    public static MusicPlayer getPlayer()
    {
        return MusicService.getMusicPlayer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results are empty when the request was interrupted
        if(grantResults.length == 0)
            return;

        // Only one permission is requested, so only the first result is checked.
        if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startApplication();
        else if(grantResults[0] == PackageManager.PERMISSION_DENIED)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeEngine.getDialogTheme());
            builder.setTitle(R.string.app_storage_permission);
            builder.setMessage(R.string.app_storage_permission_message);
            final String permission = permissions[0];
            builder.setPositiveButton(R.string.ask_again, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // When this returns false, the system will not show the dialog again, so the
                    // user is sent to the app's settings page to grant storage access by hand.
                    if(shouldShowRequestPermissionRationale(permission))
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_PERMISSION);
                    else
                    {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Builds a "package:<name>" URI so the settings screen opens on this app's
                        // details.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }
            });
            builder.show();
        }
    }

    private void startApplication()
    {
        // App data and theme are set up before the theme colours are read for the views below.
        AppData.initNewInstance(this);
        ThemeEngine.setTheme(this);

        startService(new Intent(this, MusicService.class));

        // Auto DJ's modes read the stored play counts and the tags' ratings of the collection
        for (Artist artist : SongCollection.getFullCollection(getContentResolver()))
            for (Album album : artist.getAlbums())
            {
                DatabaseUtilities.setAlbumPlayCount(this, artist, album);
                for (Song song : album.getSongs())
                    song.setRating(new ID3Manager(song.getPath()).getRating());
            }

        TextView appLabel = findViewById(R.id.app_label);
        appLabel.setTextColor(ThemeEngine.getTextColor());

        findViewById(R.id.app_layout).setBackgroundColor(ThemeEngine.backgroundColor());

        // The splash timer restarts here, so the splash wait is counted from when permission was
        // granted.
        firstFrameClock = System.currentTimeMillis();
        useCallBacks = true;
        choreographer = Choreographer.getInstance();
        callback = new Choreographer.FrameCallback()
        {
            @Override
            public void doFrame(long l)
            {
                if (useCallBacks)
                {
                    if (System.currentTimeMillis() - firstFrameClock > animationDuration)
                    {
                        // Collection emptiness is checked only when the wait ends, after
                        // permission has been granted.
                        if (CollectionManager.isCollectionEmpty(getContentResolver()))
                            showNoSongView();
                        else
                        {
                            // Launched as one stack: the main screen sits below any player screen,
                            // so leaving the player returns to it.
                            startActivities(intents);
                            overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                            // The splash leaves the back stack under the app
                            finish();
                        }
                        useCallBacks = false;
                    }
                    // Still reposts once after the flag was cleared above; that frame finds the
                    // flag false and the loop stops.
                    choreographer.postFrameCallback(callback);
                }
            }
        };

        // Frame callbacks run on this thread only after this method returns, so the intents array
        // built below is ready by the first frame.
        choreographer.postFrameCallback(callback);

        Intent mainIntent = new Intent(this, MainActivity2.class);
        Intent playerIntent;

        String dataString = getIntent().getDataString();
        int prepareAutoDJ = 0;
        if(dataString != null)
        {
            // Only "autoDJ" and "party" add a second screen; any other value, or no data, launches
            // the main screen alone.
            switch(dataString)
            {
                case "autoDJ" :
                    prepareAutoDJ = 1;
                    break;
                case "party" :
                    prepareAutoDJ = 2;
                    break;
            }
        }

        // Array length matches the number of screens to launch: one, or two when a player screen
        // is added.
        if(prepareAutoDJ == 0)
            intents = new Intent[1];
        else intents = new Intent[2];

        intents[0] = mainIntent;

        if(prepareAutoDJ == 1)
        {
            playerIntent = new Intent(this, PlayerNewRoot.class);
            playerIntent.putExtra("autoPlay", true);
            intents[1] = playerIntent;
        }
        else if(prepareAutoDJ == 2)
        {
            playerIntent = new Intent(this, TheaterIntro.class);
            playerIntent.putExtra("mode","autoDJ");
            playerIntent.putExtra("loadAll",true);
            intents[1] = playerIntent;
        }
    }

    private void showNoSongView()
    {
        // Replaces the splash layout and recolours the new views with the same theme colours.
        setContentView(R.layout.layout_no_song);

        findViewById(R.id.no_music_root).setBackgroundColor(ThemeEngine.backgroundColor());
        ((TextView)findViewById(R.id.no_music_sad)).setTextColor(ThemeEngine.getTextColor());
        ((TextView)findViewById(R.id.no_music_text)).setTextColor(ThemeEngine.getTextColor());

        ImageView close = findViewById(R.id.no_music_close);
        close.setImageTintList(ColorStateList.valueOf(ThemeEngine.getTextColor()));
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Closes this activity and those below it in the same task with the same affinity.
                finishAffinity();
            }
        });
    }

}
