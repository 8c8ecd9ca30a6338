/*
 * Robolectric tests of how the app starts from App, its splash screen, on a Device built over a
 * temporary music folder. Most tests launch App, run the device clock past the splash's on-screen
 * time and check which activity is then on top: MainActivity2 with the artists listed and
 * MusicService running when the folder has songs, and App itself showing a no-music screen when it
 * is empty. Others refuse storage access, leave and return to the splash, or run the Start
 * command.
 */
package com.norrora.leplayer;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.widget.TextView;

import com.norrora.leplayer.activities.MainActivity2;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.stubs.Device;
import com.norrora.leplayer.stubs.Start;
import com.norrora.leplayer.tools.ThemeEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Device device;

    /**
     * Launches App with no shortcut and checks, while it is still showing, that its label and
     * background take the ThemeEngine colours. It then returns whatever activity is on top once
     * the splash time is over.
     */
    private Activity launch(File music) throws Exception
    {
        device = new Device(music);
        Activity splash = device.launch(App.class, null);
        TextView label = splash.findViewById(R.id.app_label);
        assertEquals(ThemeEngine.getTextColor(), label.getCurrentTextColor());
        assertEquals(ThemeEngine.backgroundColor(), ((ColorDrawable) splash.findViewById(R.id.app_layout).getBackground()).getColor());
        // The 500 ms added to the splash time leave room for the step that follows the splash to
        // run before the top activity is read.
        device.run(device.application.getResources().getInteger(R.integer.splash_on_screen) + 500);
        return device.top();
    }

    @Test
    public void launchWithSongsListsArtistsWithServiceRunning() throws Exception
    {
        Activity screen = launch(Music.library(temp.newFolder("music")));

        assertTrue(screen instanceof MainActivity2);
        List<String> texts = Start.visibleTexts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Alpha"));
        assertTrue(texts.toString(), texts.contains("Beta"));
        assertNotNull(device.service(MusicService.class));
        assertNotNull(MusicService.getMusicPlayer());
        // The splash is not left under it
        screen.onBackPressed();
        // After going back from the main screen nothing is on top, so the splash finished itself
        // rather than waiting below it.
        device.run(100);
        assertNull(device.top());
    }

    @Test
    public void launchWithNoSongsShowsNoSongScreenThatCloses() throws Exception
    {
        Activity screen = launch(Music.emptyFolder(temp.newFolder("empty")));

        // With no songs the splash does not move on: App stays on top and shows the no-music view,
        // whose close button finishes it.
        assertTrue(screen instanceof App);
        assertNotNull(screen.findViewById(R.id.no_music_text));
        screen.findViewById(R.id.no_music_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedStoragePermissionIsAskedAgain() throws Exception
    {
        device = new Device(Music.library(temp.newFolder("music")));
        device.setStoragePermission(false);
        Activity app = device.launch(App.class, null);
        // Kept so that after the dialog a second request can be told apart by identity, not just
        // the first one read again.
        ShadowActivity.PermissionsRequest first = shadowOf(app).getLastRequestedPermission();
        device.answerPermissionRequest(false);

        device.run(100);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Its white text on a dark card
        GradientDrawable card = (GradientDrawable) ((InsetDrawable) dialog.getWindow().getDecorView().getBackground()).getDrawable();
        // Luminance below 0.2 for the card and above 0.8 for the message text is what makes it a
        // dark card with light text.
        assertTrue(Color.luminance(card.getColor().getDefaultColor()) < 0.2f);
        assertTrue(Color.luminance(((TextView) dialog.findViewById(android.R.id.message)).getCurrentTextColor()) > 0.8f);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(100);
        assertNotSame(first, shadowOf(app).getLastRequestedPermission());

        device.answerPermissionRequest(true);
        device.run(device.application.getResources().getInteger(R.integer.splash_on_screen) + 500);
        assertTrue(device.top() instanceof MainActivity2);
    }

    @Test
    public void startCommandLandsOnTheMainScreenAndWritesItsPicture() throws Exception
    {
        // The library and the screenshot path are passed to Start through system properties, and
        // only a non-empty PNG is checked.
        System.setProperty("music", Music.library(temp.newFolder("music")).getPath());
        File png = new File(temp.getRoot(), "screen.png");
        System.setProperty("screenshot", png.getPath());
        new Start().start();
        assertTrue(png.length() > 0);
    }

    @Test
    public void splashLeftAndReturnedToStillOpensTheMainScreen() throws Exception
    {
        device = new Device(Music.library(temp.newFolder("music")));
        device.setStoragePermission(false);
        device.launch(App.class, null);
        device.answerPermissionRequest(false);
        // Storage access granted in the system settings, then back to the splash
        shadowOf(device.application.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(100);
        // Device's private stack list is read for the controller of its first activity, the
        // splash, so that its lifecycle can be driven by hand.
        ActivityController<?> splash = ReflectionHelpers.<List<ActivityController<?>>>getField(device, "stack").get(0);
        splash.pause().stop();
        device.setStoragePermission(true);
        // Granting access while stopped, then restarting and resuming, stands for a return from
        // the system settings.
        splash.restart().resume();
        // Then left during the splash wait, and back
        int wait = device.application.getResources().getInteger(R.integer.splash_on_screen) + 500;
        splash.pause().stop();
        // While it is stopped through a full wait the splash does not open the main screen, so App
        // is still on top.
        device.run(wait);
        assertTrue(device.top() instanceof App);
        splash.restart().resume();
        device.run(wait);
        assertTrue(device.top() instanceof MainActivity2);
    }
}
