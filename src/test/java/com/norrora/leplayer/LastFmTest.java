/*
 * Robolectric tests that drive the app's picture, cover and artist-info downloads against a
 * LastFmStub started on a temporary folder. The tests write per-artist bio.txt, tags.txt and
 * picture.png files, and per-album cover.png files, into that folder. Each test launches the app
 * on a scanned music folder and starts a job from settings, the album picker or the artist-info
 * screen. It then calls finishBackgroundWork and checks notifications, stored pictures, screen
 * texts and the calls recorded in lastFm.asked. The tasksRunning counter is shared between the
 * executor installed in setUp and the waiting test thread, and is guarded by the test instance's
 * monitor.
 */
package com.norrora.leplayer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrora.leplayer.activities.AlbumPicker;
import com.norrora.leplayer.activities.ArtistInfo;
import com.norrora.leplayer.activities.SettingsApp;
import com.norrora.leplayer.stubs.Device;
import com.norrora.leplayer.stubs.LastFmStub;
import com.norrora.leplayer.stubs.Start;
import com.norrora.leplayer.tools.BitmapManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics mode makes Bitmap compress, decode and getPixel work on real pixels, which every
 * colour check here relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LastFmTest
{
    /**
     * Gives each test fresh music and lastfm folders, which are removed after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set by launch and read by every helper, so no helper may run before launch.
     */
    private Device device;
    /**
     * Null until startLastFm; tearDown stops it only when it was started.
     */
    private LastFmStub lastFm;
    /**
     * The folder the LastFmStub answers from. Tests may fill it before or after the service
     * starts, and the artist-info test rewrites a bio while the service runs.
     */
    private File lastFmFolder;
    /**
     * Threads alive when the test instance was built. finishBackgroundWork joins only threads
     * missing from this set, so threads of the runner that already existed are never waited on.
     */
    private final Set<Thread> threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
    /**
     * Number of AsyncTasks handed to the executor and not yet finished. It is read and written
     * only while holding this instance's monitor.
     */
    private int tasksRunning;

    /** AsyncTask's own serial executor, counting the tasks not yet done. */
    private final Executor tasks = task -> {
        // Counted before the handoff, so a waiter can never see zero between the submit and the
        // start of the task.
        synchronized (this) { tasksRunning++; }
        // The serial executor runs the tasks one at a time, in the order they were submitted.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            // The decrement sits in finally, so a task that throws still lowers the count and
            // wakes finishBackgroundWork through notifyAll.
            try { task.run(); }
            finally { synchronized (LastFmTest.this) { tasksRunning--; LastFmTest.this.notifyAll(); } }
        });
    };

    @Before
    public void setUp() throws Exception
    {
        // Must run before launch, so that every AsyncTask the app executes goes through the
        // counting executor.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        lastFmFolder = temp.newFolder("lastfm");
    }

    @After
    public void tearDown() throws Exception
    {
        // Tests that never call startLastFm leave this null, as the test without a service does.
        if (lastFm != null)
            lastFm.stop();
    }

    /** The app on the songs of Alpha (album First Light), Beta and Gamma, on its main screen. */
    private Activity launch() throws Exception
    {
        File music = Music.library(temp.newFolder("music"));
        // Gamma's album Third Day, so that Alpha and Gamma can be made known to the service while
        // Beta stays unknown.
        Music.song(music, "Gamma", "Third Day", "Night", 1, 30);
        device = new Device(music);
        device.launch(App.class, null);
        // Waits the splash time read from resources, plus 500 ms, so that the main screen is on
        // top when device.top() is read.
        device.run(device.application.getResources().getInteger(R.integer.splash_on_screen) + 500);
        return device.top();
    }

    private void startLastFm() throws Exception
    {
        // Each test but the one without a service calls this after launch. Cancel tests then hold
        // lastFm.answers to hold back its replies.
        lastFm = LastFmStub.start(lastFmFolder);
    }

    /** An artist the stand-in knows, with its bio, tags and a picture of one colour. */
    private void knownArtist(String name, String bio, int colour, String... tags) throws Exception
    {
        File artist = new File(lastFmFolder, name);
        artist.mkdirs();
        Files.write(new File(artist, "bio.txt").toPath(), bio.getBytes("UTF-8"));
        // Tags go one per line. With no tags given, String.join writes an empty file.
        Files.write(new File(artist, "tags.txt").toPath(), String.join("\n", tags).getBytes("UTF-8"));
        png(new File(artist, "picture.png"), colour);
    }

    private static void png(File file, int colour) throws Exception
    {
        file.getParentFile().mkdirs();
        // A 90 × 60 bitmap filled with one colour, so any pixel of the decoded file, including the
        // one centre() reads, has that colour.
        Bitmap bitmap = Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Waits for the app's background work (its AsyncTasks and threads), its results handled on the main thread. */
    private void finishBackgroundWork() throws Exception
    {
        // Repeats until a whole pass waits on nothing. A task or thread that ends may post
        // main-thread work, run by the next settle, which starts new tasks or threads. For
        // example, pass one joins a download thread, pass two settles its notification update and
        // waits on nothing, and the loop ends.
        boolean waited = true;
        while (waited)
        {
            waited = false;
            device.settle();
            synchronized (this)
            {
                while (tasksRunning > 0)
                {
                    waited = true;
                    int before = tasksRunning;
                    // Woken by notifyAll whenever a task ends, or after 60 s. The assertion
                    // requires at least one task to have finished since the wait began.
                    wait(60000);
                    assertTrue("AsyncTask hangs", tasksRunning < before);
                }
            }
            // Only threads started after the test began, still alive and named with the default
            // "Thread-" prefix count as the app's background work.
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (!threadsBefore.contains(thread) && thread.getName().startsWith("Thread-") && thread.isAlive())
                {
                    waited = true;
                    thread.join(60000);
                    assertFalse(thread + " hangs", thread.isAlive());
                }
        }
    }

    /** Spins until the app's background work makes the condition true. */
    private static void until(BooleanSupplier condition)
    {
        // The check fails after 30 s of wall-clock time. yield lets the app's threads progress
        // between checks.
        Instant end = Instant.now().plusSeconds(30);
        while (!condition.getAsBoolean())
        {
            assertTrue(Instant.now().isBefore(end));
            Thread.yield();
        }
    }

    private void clickRow(ListView list, int position)
    {
        // The layout pass is needed because getChildAt only returns rows already laid out. The
        // child index is the position minus the first visible one; for example, position 1 with
        // row 0 on top is child 1.
        device.run(100);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        device.run(500);
    }

    /** Settings, App, Download artist pictures. */
    private Activity downloadPictures(Activity main)
    {
        // The drawer header opens Settings. Row 0 of its list opens the App settings, whose row 1
        // tapDownload taps.
        main.findViewById(R.id.nav_header_settings).performClick();
        device.settle();
        clickRow(settingsList(device.top()), 0);
        return tapDownload();
    }

    private Activity tapDownload()
    {
        Activity settings = device.top();
        assertTrue(settings instanceof SettingsApp);
        clickRow(settingsList(settings), 1);
        return settings;
    }

    /** A settings screen's list, under its toolbar. */
    private static ListView settingsList(Activity settings)
    {
        // The content view's first child holds the toolbar at index 0 and the list at index 1.
        return (ListView) ((ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    private List<String> texts()
    {
        return Start.visibleTexts(device.top().getWindow().getDecorView());
    }

    private Notification lastNotification()
    {
        // The most recently posted notification, or null while none exists, which the cancel test
        // polls for.
        List<Notification> all = shadowOf((NotificationManager) device.application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static String text(Notification notification)
    {
        // String.valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private boolean hasPicture(String artist)
    {
        // An artist counts as having a picture only when both the full and the mini file exist.
        // The folder path is joined to the file names with no separator added.
        String folder = BitmapManager.getArtistFolderPath(device.application, artist);
        return new File(folder + "picture.png").exists() && new File(folder + "picture_mini.png").exists();
    }

    private static int centre(ImageView view)
    {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void downloadPicturesFetchesKnownArtistsThenListsAndAlbumPickerShowThem() throws Exception
    {
        knownArtist("Alpha", "Alpha bio", Color.RED, "rock");
        knownArtist("Gamma", "Gamma bio", Color.GREEN, "jazz");
        Activity main = launch();
        startLastFm();
        downloadPictures(main);
        // The second tap comes while the first download still runs and must produce the "Already
        // downloading pictures" message.
        tapDownload();
        assertTrue(texts().toString(), texts().contains("Already downloading pictures"));
        finishBackgroundWork();

        // Beta has no folder in the service's data, so only Alpha and Gamma get pictures, yet the
        // job still ends with "Done".
        assertEquals("Done", text(lastNotification()));
        assertTrue(hasPicture("Alpha"));
        assertTrue(hasPicture("Gamma"));
        assertFalse(hasPicture("Beta"));

        // Finishing the App settings and then Settings brings the main screen back on top.
        device.top().finish();
        device.run(100);
        device.top().finish();
        device.run(500);
        assertTrue(device.top() == main);
        main.findViewById(R.id.nav_artists).performClick();
        device.run(500);
        ListView artists = main.findViewById(R.id.main_artist_list);
        // Row 0 is Alpha, whose downloaded red picture must show in both the list icon and the
        // album picker header.
        assertEquals(Color.RED, centre(artists.getChildAt(0).findViewById(R.id.listIcon)));
        clickRow(artists, 0);
        assertTrue(device.top() instanceof AlbumPicker);
        assertEquals(Color.RED, centre(device.top().findViewById(R.id.album_picker_picture)));
    }

    @Test
    public void cancelInNotificationOrSnackbarStopsTheDownload() throws Exception
    {
        // All three artists are known, so any missing picture afterwards comes from the cancel
        // alone.
        for (String name : new String[]{"Alpha", "Beta", "Gamma"})
            knownArtist(name, name, Color.RED);
        Activity main = launch();
        startLastFm();
        // The service answers nothing until the cancel has reached the download, as if Alpha's picture took long.
        synchronized (lastFm.answers)
        {
            downloadPictures(main);
            until(() -> lastNotification() != null);
            // Action 0 of the download notification is its cancel; sending its intent reaches the
            // download while the service is still held.
            lastNotification().actions[0].actionIntent.send();
            device.settle();
        }
        finishBackgroundWork();
        assertEquals("Download canceled", text(lastNotification()));
        // Alpha's request was already in flight and completes once the lock is released, while
        // Beta and Gamma are never fetched.
        assertTrue(hasPicture("Alpha"));
        assertFalse(hasPicture("Beta") || hasPicture("Gamma"));

        synchronized (lastFm.answers)
        {
            tapDownload();
            // Cancels the second download through the snackbar's action while the service is held
            // again, so Gamma still gets no picture.
            device.top().findViewById(android.support.design.R.id.snackbar_action).performClick();
            device.run(500);
        }
        assertTrue(texts().toString(), texts().contains("Download canceled"));
        finishBackgroundWork();
        assertEquals("Download canceled", text(lastNotification()));
        assertFalse(hasPicture("Gamma"));
    }

    @Test
    public void albumPickerFetchesMissingCoverOnceThenShowsIt() throws Exception
    {
        // Only the album's cover is served. Alpha itself has no folder entry here.
        png(new File(lastFmFolder, "Alpha/First Light/cover.png"), Color.BLUE);
        Activity main = launch();
        startLastFm();
        ListView artists = main.findViewById(R.id.main_artist_list);
        clickRow(artists, 0);
        assertTrue(device.top() instanceof AlbumPicker);
        finishBackgroundWork();
        // The fetched cover is stored for Alpha/First Light and decodes to blue.
        assertEquals(Color.BLUE, BitmapManager.getAlbumArt(device.application, "Alpha", "First Light", false, BitmapManager.NO_OPTIMIZE)
                .getPixel(10, 10));

        device.top().finish();
        device.run(100);
        // Reopening Alpha must show the stored cover without another request, which the count of
        // asked album.getInfo calls checks.
        clickRow(artists, 0);
        finishBackgroundWork();
        GridView grid = device.top().findViewById(R.id.album_picker_container);
        assertEquals(Color.BLUE, centre(grid.getChildAt(0).findViewById(R.id.item_album_art)));
        assertEquals(1, Collections.frequency(lastFm.asked, "album.getInfo Alpha/First Light"));
    }

    private Activity openInfo(String artist) throws Exception
    {
        // Finishes the previous info screen, so the new one is the only ArtistInfo on top.
        if (device.top() instanceof ArtistInfo)
            device.top().finish();
        device.start(new Intent(device.application, ArtistInfo.class).putExtra("artistName", artist));
        finishBackgroundWork();
        device.run(100);
        return device.top();
    }

    @Test
    public void artistInfoShowsBioAndThreeTagsFetchedThenCachedForAWeek() throws Exception
    {
        knownArtist("Alpha", "Alpha plays.", Color.RED, "rock", "indie", "pop", "jazz");
        launch();
        startLastFm();
        openInfo("Alpha");
        // Only the first three of the four tags are shown, joined with ", ", so jazz is dropped.
        assertEquals(Arrays.asList("Alpha", "rock, indie, pop", "Alpha plays."), texts().subList(0, 3));

        // The bio changes on the service, yet the next open within the week still shows the old
        // text from the cache.
        Files.write(new File(lastFmFolder, "Alpha/bio.txt").toPath(), "Alpha plays again.".getBytes("UTF-8"));
        openInfo("Alpha");
        assertTrue(texts().contains("Alpha plays."));
        // Moving the clock 8 days ahead takes the cache past a week, so the next open fetches
        // again; that gives two artist.getInfo calls in all.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + Duration.ofDays(8).toMillis());
        openInfo("Alpha");
        assertTrue(texts().contains("Alpha plays again."));
        assertEquals(2, Collections.frequency(lastFm.asked, "artist.getInfo Alpha"));

        // The service knows no Beta, so only the name shows and the bio stays empty.
        openInfo("Beta");
        assertEquals(Arrays.asList("Beta"), texts().subList(0, 1));
        assertEquals("", ((TextView) device.top().findViewById(R.id.artist_info_bio)).getText().toString());
    }

    @Test
    public void withoutServiceEachJobEndsAndTheAppGoesOn() throws Exception
    {
        // No service is started here, so each job's request fails.
        Activity main = launch();
        Activity settings = downloadPictures(main);
        finishBackgroundWork();
        // The picture job still ends with "Done" and stores nothing.
        assertEquals("Done", text(lastNotification()));
        assertFalse(hasPicture("Alpha"));

        settings.finish();
        device.run(100);
        device.top().finish();
        device.run(100);
        clickRow(main.findViewById(R.id.main_artist_list), 0);
        assertTrue(device.top() instanceof AlbumPicker);
        finishBackgroundWork();
        // The album picker's cover fetch also fails and leaves no cached file.
        assertFalse(new File(BitmapManager.getAlbumFolderPath(device.application, "Alpha", "First Light") + "First Light.png").exists());

        assertTrue(openInfo("Alpha") instanceof ArtistInfo);
        // Artist info still opens and shows an empty bio.
        assertEquals("", ((TextView) device.top().findViewById(R.id.artist_info_bio)).getText().toString());
    }
}
