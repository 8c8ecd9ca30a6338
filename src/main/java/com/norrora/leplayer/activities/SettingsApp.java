/*
 * Application settings screen that turns row taps and switch changes into stored AppData values or
 * background jobs. Choice rows open single-choice dialogs and write the selection only when OK is
 * pressed. The artist-picture row starts a worker thread that fetches missing pictures one at a
 * time, reports progress in a notification, and can be stopped by interrupting the thread, either
 * from the notification's cancel action through NotificationBroadcast or from the in-screen
 * message. The organize row copies song files into Music/artist/album folders on a separate
 * thread. mBuilder and notificationManager are shared between the UI thread and these workers, and
 * broadcastRegistered makes sure the receiver is unregistered only once.
 */
package com.norrora.leplayer.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.Artist;
import com.norrora.leplayer.entities.SmartSwitch;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.entities.SongCollection;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.BitmapManager;
import com.norrora.leplayer.tools.FindArtistPicture;
import com.norrora.leplayer.tools.SettingActivity;
import com.norrora.leplayer.tools.SettingList;
import com.norrora.leplayer.tools.ThemeEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Application settings: recommended artists, artist pictures, library organization,
 * scrobbler and shake to skip
 */
public class SettingsApp extends SettingActivity 
{
    private NotificationManager notificationManager;
    /**
     * Reassigned each time a download or organize job starts; the worker threads read this field
     * on every notification update.
     */
    private NotificationCompat.Builder mBuilder;

    /**
     * Each job always posts under the same id, so later notify calls replace its notification
     * instead of stacking new ones.
     */
    private final int NOTIFICATION_SCAN_ID = 4242;
    private final int NOTIFICATION_ITUNES = 3791;
    private final int NOTIFICATION_DOWNLOAD = 6868;
    private final int NOTIFICATION_ORGANIZE = 48932;

    /**
     * The action of the notification's cancel button, which NotificationBroadcast.onReceive checks.
     */
    private final String CANCEL_ACTION = "com.norrora.leplayer.cancel_download";

    private NotificationBroadcast broadcast;
    private Thread artistDownloadThread;
    /**
     * True from registerReceiver until the download thread ends or the activity is destroyed; it
     * stops a second unregisterReceiver call, which would throw IllegalArgumentException.
     */
    private boolean broadcastRegistered;

    /**
     * Hold the choice pending in an open dialog; they are copied to AppData only in the OK
     * handler, so Cancel leaves the stored value unchanged.
     */
    private int useRibbon;
    private int allowInternet;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        actionBar.setTitle(R.string.app);
        actionBar.setDisplayHomeAsUpEnabled(true);

        adapter = new SettingList(this, this);

        adapter.addItem(this, 0, R.string.recommended_artists, R.string.recommended_artists_subtitle, R.drawable.artist);
        adapter.addItem(this, 2, R.string.artist_download, R.string.artist_download_subtitle, R.drawable.artist_picture);
        adapter.addItem(this, 3, R.string.organize_library, R.string.organize_library_subtitle, R.drawable.playlist);
        // These switch rows take the current AppData flag as their initial state; toggles arrive
        // in onUserCheckedChanged under the same ids, 4 and 6.
        adapter.addItem(this, 4, R.string.scrobbler, R.string.scrobbler_subtitle, R.drawable.virtualizer, false, AppData.isUseScrobbler());
        adapter.addItem(this, 6, R.string.shake_phone, R.string.shake_phone_subtitle, R.drawable.device_shake, false, AppData.isShakeToSkip());

        adapter.addItem(this, 7, R.string.rate, R.string.rate_subtitle, R.drawable.heart);

        listView.setAdapter(adapter);
        setContentView(layout);
    }

    /**
     * React to user clicks on the list items
     */
    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id)
    {
        TextView subTitle = v.findViewById(R.id.listSubTitle);
        /* Dialog builder using the current theme */
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeEngine.getDialogTheme());

        // Branches on the id given to addItem, so reordering the rows does not change what a tap
        // does.
        switch (adapter.getSettingViewId(position))
        {
            case 0:
                // The stored value preselects the radio button, so it must be a valid index into
                // R.array.recommend_artists.
                useRibbon = AppData.getShowRibbon();

                builder.setTitle(R.string.recommended_artists);
                builder.setSingleChoiceItems(R.array.recommend_artists,
                        useRibbon,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                useRibbon = which;
                            }
                        });

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AppData.setShowRibbon(useRibbon);
                        // Marks that a setting was saved; the flag belongs to SettingActivity.
                        dataChanged = true;
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
                break;

            case 1:
                // Same pattern as case 0: the pending choice is stored only on OK.
                allowInternet = AppData.getInternetUse();

                builder.setTitle(R.string.allow_internet);
                builder.setSingleChoiceItems(R.array.use_internet,
                        AppData.getInternetUse(),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                allowInternet = which;
                            }
                        });

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AppData.setInternetUse(allowInternet);
                        dataChanged = true;
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
                break;

            case 2:

                // Only one download runs at a time; isAlive lets a finished thread be replaced by
                // a new one.
                if (artistDownloadThread != null && artistDownloadThread.isAlive())
                {
                    showMessage("Already downloading pictures");
                    break;
                }

                /* Create the notification */
                mBuilder = new NotificationCompat.Builder(getApplicationContext(), "le_player_task_channel")
                        .setSmallIcon(R.drawable.icontray)
                        .setContentTitle(getResources().getText(R.string.download))
                        .addAction(R.drawable.player_stop, getString(R.string.cancel), PendingIntent.getBroadcast(this, 14796, new Intent(CANCEL_ACTION), PendingIntent.FLAG_CANCEL_CURRENT))
                        .setOngoing(true);

                // The receiver is registered before the thread starts, so a cancel tap on the
                // notification's action reaches it for the whole run.
                IntentFilter cancelFilter = new IntentFilter(CANCEL_ACTION);
                broadcast = new NotificationBroadcast();
                registerReceiver(broadcast, cancelFilter);
                broadcastRegistered = true;

                // The message's cancel action interrupts the worker the same way the notification
                // action does.
                showMessage(getString(R.string.download), getString(R.string.cancel), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (artistDownloadThread != null)
                        {
                            artistDownloadThread.interrupt();
                        }
                        showMessage("Download canceled");
                    }
                });

                /* Download the missing artist pictures one after another */
                artistDownloadThread = new Thread(new Runnable()
                {
                    @SuppressLint("RestrictedApi")
                    public void run()
                    {

                        // The artist query runs on the worker thread, off the UI thread.
                        ArrayList<Artist> artists = SongCollection.getArtists(getContentResolver());

                        // The interrupt flag is checked only between artists, so a cancel lets the
                        // current artist finish. With 10 artists, a cancel during i = 3 ends the
                        // loop once that artist is done. The progress bar shows 3 of 10 while the
                        // fourth artist is handled.
                        for (int i = 0; !artistDownloadThread.isInterrupted() && i < artists.size(); ++i)
                        {

                            String artistName = artists.get(i).getName();
                            // Artists whose picture file already exists are skipped, so running
                            // the download again fetches only the missing ones.
                            File file = new File(BitmapManager.getArtistPath(SettingsApp.this, artistName));

                            /* Modify the notification */
                            mBuilder.setProgress(artists.size(), i, false);
                            mBuilder.setContentText(artistName);
                            notificationManager.notify(NOTIFICATION_DOWNLOAD, mBuilder.build());

                            if (!file.exists())
                            {
                                FindArtistPicture art_download = new FindArtistPicture(getBaseContext(), artistName);

                                /* Download picture */
                                Thread t1 = new Thread(art_download);
                                Log.i("LP - Settings", "Downloading " + artistName);
                                // The loop below spins until t1 ends, which keeps the downloads
                                // strictly one after another.
                                t1.start();

                                while (t1.isAlive())
                                {
                                }
                            }
                        }

                        /* Remove the cancel action */
                        mBuilder.mActions.clear();
                        // Once the cancel action is cleared, setOngoing(false) lets the user swipe
                        // the notification away.
                        mBuilder.setOngoing(false);

                        /* Modify the notification */
                        mBuilder.setProgress(0, 0, false);
                        // Along with setProgress(0, 0, false), which removes the bar, the finished
                        // notification gets a new title.
                        mBuilder.setContentTitle(getString(R.string.download2));

                        // isInterrupted does not clear the flag, so it still tells a completed run
                        // apart from a canceled one.
                        if (!artistDownloadThread.isInterrupted())
                        {
                            mBuilder.setContentText(getString(R.string.done));
                        }
                        else
                        {
                            mBuilder.setContentText("Download canceled");
                        }

                        notificationManager.notify(NOTIFICATION_DOWNLOAD, mBuilder.build());

                        // Runs on the worker thread and clears the flag so that onDestroy does not
                        // unregister the receiver again.
                        if (broadcastRegistered)
                        {
                            unregisterReceiver(broadcast);
                            broadcastRegistered = false;
                        }
                    }
                });

                artistDownloadThread.start();
                break;

            case 3:

                builder.setTitle("Organize library");
                // Only the Yes button starts the job; Cancel just closes the dialog.
                builder.setMessage("The app will clean your library and move songs files to the appropriate folders. This may take a few minutes");

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        // The job starts only if WRITE_EXTERNAL_STORAGE is already granted.
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        {
                            /* Create the notification */
                            mBuilder = new NotificationCompat.Builder(getApplicationContext(), "le_player_task_channel")
                                    .setSmallIcon(R.drawable.icontray)
                                    .setContentTitle("Creating your library...")
                                    .setOngoing(true);

                            // Posted before the thread starts, so the notification appears at
                            // once, even while no song has been moved yet.
                            notificationManager.notify(NOTIFICATION_ORGANIZE, mBuilder.build());

                            Thread t1 = new Thread(new LibraryOrganizer());
                            t1.start();
                        }
                    }
                });

                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
                break;

            case 7:
                // Opens the app's store listing with ACTION_VIEW, in whatever app handles that
                // URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.norrora.leplayer"));
                startActivity(intent);
                break;

            default:
                /* Other menu options inherit behaviour of general settings */
                super.onItemClick(a, v, position, id);
        }
    }

    @Override
    public void onUserCheckedChanged(SmartSwitch view, boolean checked)
    {
        // The switch's tag holds the Integer id passed to addItem; a tag of any other type would
        // fail this cast.
        int id = (Integer) view.getTag();
        switch (id)
        {
            case 6:
                AppData.setShakeToSkip(checked);
                dataChanged = true;
                break;

            case 4:
                AppData.setUseScrobbler(checked);
                dataChanged = true;
                break;
        }
    }

    /**
     * Worker started from the organize dialog; it posts its progress through the shared mBuilder
     * under NOTIFICATION_ORGANIZE.
     */
    private class LibraryOrganizer implements Runnable
    {

        /**
         * Move song files into /Music/artist/album folders
         */
        public void run()
        {
            ContentResolver contentResolver = getContentResolver();

            ArrayList<Song> songs = SongCollection.getAllSongs(contentResolver);

            int count = 0;

            for (Song song : songs)
            {
                // Move this to a standard folder
                File src = new File(song.getPath());
                String filename = src.getName();
                // For example, artist file "A", album file "B" and file name "x.mp3" give
                // "/Music/A/B/x.mp3", appended to the external storage root.
                String pathname = String.format("/Music/%s/%s/%s", song.getArtistFile(), song.getAlbumFile(), filename);

                File dest = new File(Environment.getExternalStorageDirectory().getPath() + pathname);

                // Skips files whose folder name starts with "SoundRecord", files missing on disk,
                // and songs already at their destination.
                if (!src.getParentFile().getName().startsWith("SoundRecord") && src.exists() && !dest.getPath().equals(src.getPath()))
                {

                    // Creates the artist and album folders on the first song that needs them.
                    if (!dest.getParentFile().exists())
                       dest.getParentFile().mkdirs();

                    try (FileInputStream inputStream = new FileInputStream(src);
                         FileOutputStream outputStream = new FileOutputStream(dest))
                    {

                        byte[] byteBuffer = new byte[4096];
                        int len;

                        // Copies in 4 KB chunks; read returns -1 at end of file, which ends the
                        // loop.
                        while ((len = inputStream.read(byteBuffer)) > 0)
                        {
                            outputStream.write(byteBuffer, 0, len);
                        }

                        // Both streams are closed before the source is deleted.
                        inputStream.close();
                        outputStream.close();

                        // The source is removed only after the whole copy; an IOException jumps
                        // past this, so the source, the count and the song's path stay as they
                        // were.
                        src.delete();
                        mBuilder.setContentText(++count + " songs moved");
                        notificationManager.notify(NOTIFICATION_ORGANIZE, mBuilder.build());

                        //Remove source folder that is now empty
                        if (src.getParentFile().list().length == 0)
                        {
                            // The old folder is removed only when it has no entries left.
                            src.getParentFile().delete();
                        }

                        // Points the in-memory Song at its new location.
                        song.setPath(dest.getPath());
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            String message;
            // The final text depends on count, which grows only with completed moves.
            if (count > 0)
            {
                message = count + " songs moved";
            }
            else
            {
                message = "Already organized, no song moved";
            }

            /* Update Notification */
            mBuilder.setContentTitle("Library organized !");
            mBuilder.setContentText(message);
            // setOngoing(false) makes the final notification dismissable.
            mBuilder.setOngoing(false);
            notificationManager.notify(NOTIFICATION_ORGANIZE, mBuilder.build());
        }
    }

    /**
     * Registered only while a download is running; it reacts only to CANCEL_ACTION.
     */
    public class NotificationBroadcast extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // getAction can return null, so it is checked before equals.
            if (intent.getAction() != null)
            {
                if (intent.getAction().equals(CANCEL_ACTION))
                {
                    if (artistDownloadThread != null)
                    {
                        artistDownloadThread.interrupt();
                    }
                    showMessage("Download canceled");
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Unregisters the receiver if the activity is destroyed while a download is still running.
        if (broadcastRegistered)
        {
            unregisterReceiver(broadcast);
            broadcastRegistered = false;
        }
    }

}
