/*
 * Robolectric tests that drive the settings screens as a user would and check what each choice
 * changes elsewhere in the app. launch() builds a fresh device on a temporary 3-song library, and
 * every test calls it first, because the other helpers read the shared device and music fields it
 * sets. From there the helpers open settings from the drawer gear, tap list rows, press dialog
 * buttons and go back, always acting on whichever activity is on top. After each step they call
 * device.run so the resulting work can happen before the next step. The asserts then read saved
 * AppData and theme data, window flags and colours, notifications, broadcasts, started services
 * and files moved on disk.
 */
package com.norrora.leplayer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.norrora.leplayer.activities.SettingState;
import com.norrora.leplayer.activities.SettingsApp;
import com.norrora.leplayer.activities.SettingsAudio;
import com.norrora.leplayer.activities.SettingsAutoDJ;
import com.norrora.leplayer.activities.SettingsInfo;
import com.norrora.leplayer.activities.SettingsTheme;
import com.norrora.leplayer.entities.SongCollection;
import com.norrora.leplayer.players.LePlayer;
import com.norrora.leplayer.stubs.Device;
import com.norrora.leplayer.stubs.Start;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.ThemeEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The row constants index SettingState's list. Index 2 has no constant because, as the first
 * test's screens array shows, it opens the AutoDJ screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest
{
    // SettingState rows
    private static final int APP = 0, THEME = 1, AUDIO = 3, INFO = 4;

    /**
     * Each test gets a fresh folder, so songs the organizer moves cannot carry over into the next
     * test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Null until launch() runs, so any helper called before launch() throws a
     * NullPointerException.
     */
    private Device device;
    /**
     * The folder the songs start in. The organize test checks that they leave it.
     */
    private File music;

    /** Launches the app on the 3-song library, on a device with an accelerometer. */
    private Activity launch() throws Exception
    {
        // The library goes into a "music" subfolder of the per-test temporary folder.
        music = Music.library(temp.newFolder("music"));
        device = new Device(music);
        // The accelerometer is added before the app starts, so the shake handling has a sensor to
        // listen to when the service registers.
        shadowOf((SensorManager) device.application.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return relaunch();
    }

    private Activity relaunch()
    {
        device.launch(App.class, null);
        // The splash time from the resources plus a 500 ms margin, so the main screen is on top
        // when device.top() is read.
        device.run(device.application.getResources().getInteger(R.integer.splash_on_screen) + 500);
        return device.top();
    }

    /** From the main screen, the drawer's gear, then the category's row. */
    private Activity openSettings(int category)
    {
        // The drawer header's gear opens SettingState, and the 100 ms run lets it start before its
        // row is tapped.
        device.top().findViewById(R.id.nav_header_settings).performClick();
        device.run(100);
        return tap(category);
    }

    private ListView list()
    {
        List<View> found = new ArrayList<>();
        // Only the top activity's window is searched, so lists inside dialogs are never found
        // here.
        find(device.top().getWindow().getDecorView(), ListView.class, found);
        // Takes the first ListView in depth-first order, which on these screens is the options
        // list.
        return (ListView) found.get(0);
    }

    static void find(View view, Class<?> type, List<View> found)
    {
        // Pre-order: a matching parent is added before any of its descendants.
        if (type.isInstance(view))
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), type, found);
    }

    private View row(int position)
    {
        ListView list = list();
        // A ListView has child views only for visible rows. A row below the last visible one is
        // first scrolled into view with setSelection, and the run lets it lay out.
        if (position > list.getLastVisiblePosition())
        {
            list.setSelection(position);
            device.run(100);
        }
        // Child index is the adapter position minus the first visible position. For example,
        // position 5 with first visible 2 is child 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the row's text, as a user does. */
    private Activity tap(int position)
    {
        View row = row(position);
        // Fires the list's item-click listener with the row view, using the position as both
        // position and id, as a real tap would.
        list().performItemClick(row, position, position);
        device.run(100);
        // Can be a new activity, such as a category screen, or the same one.
        return device.top();
    }

    private Switch rowSwitch(int position)
    {
        // Null for a row whose layout has no switch.
        return row(position).findViewById(R.id.listSwitch);
    }

    private String subtitle(int position)
    {
        return ((TextView) row(position).findViewById(R.id.listSubTitle)).getText().toString();
    }

    private static AlertDialog dialog()
    {
        // The cast assumes the latest dialog is a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(AlertDialog dialog, int button)
    {
        // getButton gives null until the dialog is shown, so this only works on a showing dialog.
        dialog.getButton(button).performClick();
        device.run(100);
    }

    private void choose(AlertDialog dialog, int item)
    {
        ListView list = dialog.getListView();
        // The item index is used as a child index, so only items visible without scrolling can be
        // chosen. The choice is then confirmed with the positive button.
        list.performItemClick(list.getChildAt(item), item, item);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private void back()
    {
        // Two back() calls return from a category screen to settings, then to the screen below.
        device.top().onBackPressed();
        device.run(100);
    }

    private void play()
    {
        App.getPlayer().setPlaylist(SongCollection.getAllSongs(device.application.getContentResolver()), 0, false);
        // 500 ms for playback of the first song to start.
        device.run(500);
    }

    private int color(int res)
    {
        return device.application.getColor(res);
    }

    private static int background(View view)
    {
        // The cast throws ClassCastException unless the background is a plain colour drawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private boolean fullScreen(Activity activity)
    {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void settingsOpenFromTheGearAndTheMenuAndEachCategoryOpensItsScreen() throws Exception
    {
        Activity main = launch();
        // The options menu's settings item opens SettingState directly, without going through the
        // drawer.
        shadowOf(main).clickMenuItem(R.id.settings);
        device.run(100);
        assertTrue(device.top() instanceof SettingState);
        back();

        Class<?>[] screens = {SettingsApp.class, SettingsTheme.class, SettingsAutoDJ.class, SettingsAudio.class, SettingsInfo.class};
        // Indexes 0 to 4 map in order onto the screen classes. The two back() calls return to the
        // main screen, where openSettings expects the drawer gear.
        for (int i = 0; i < screens.length; i++)
        {
            assertEquals(screens[i], openSettings(i).getClass());
            back();
            back();
        }
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel already exists after launch alone.
        assertNotNull(notifications.getNotificationChannel("le_player_task_channel"));
    }

    @Test
    public void tappingASwitchRowTogglesThatRowAndLeavingSavesItForTheNextStart() throws Exception
    {
        launch();
        openSettings(AUDIO);
        tap(2);
        assertTrue(rowSwitch(2).isChecked());
        // Toggling row 2 leaves rows 0 and 1 off.
        assertFalse(rowSwitch(0).isChecked() || rowSwitch(1).isChecked());
        assertEquals("High priority is on", subtitle(2));

        back();
        back();
        // Clears the in-memory value, so the assert after relaunch proves the value was stored,
        // not just held.
        AppData.setHighPriority(false);
        relaunch();
        assertTrue(AppData.isHighPriority());
    }

    @Test
    public void recommendedArtistsChoiceIsKeptAndRateOpensTheStorePage() throws Exception
    {
        launch();
        openSettings(APP);
        tap(0);
        choose(dialog(), 2);
        // The stored value is the chosen index.
        assertEquals(2, AppData.getShowRibbon());

        tap(5);
        // The intent most recently sent out of the app by row 5.
        Intent store = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=com.norrora.leplayer"));
    }

    @Test
    public void organizeLibraryMovesSongsIntoArtistAlbumFoldersAndSaysHowMany() throws Exception
    {
        launch();
        openSettings(APP);
        File library = new File(Environment.getExternalStorageDirectory(), "Music");

        // The first run moves all 3 songs into Artist/Album/Title.mp3 under external storage
        // Music, and the old folders are removed.
        Notification done = organize();
        assertEquals("3 songs moved", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(new File(library, "Alpha/First Light/Noon.mp3").isFile());
        assertTrue(new File(library, "Beta/Second Wind/Evening.mp3").isFile());
        assertFalse(new File(music, "Alpha/First Light").exists());
        NotificationManager notifications = (NotificationManager) device.application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(done.getChannelId()));

        // A second run on the already-moved songs reports that nothing moved.
        assertEquals("Already organized, no song moved", organize().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Organize library, Yes, then waits for the organizer to finish. */
    private Notification organize() throws InterruptedException
    {
        tap(2);
        // Threads are snapshotted before Yes, so any thread the click starts is joined, each for
        // up to 60 s.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread))
                thread.join(60000);
        // The organizer's notification by its id. A later post with the same id replaces it, so
        // each call reads the newest.
        return shadowOf((NotificationManager) device.application.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(48932);
    }

    @Test
    public void scrobblerAndShakeSwitchesAreReadByTheMusicService() throws Exception
    {
        launch();
        play();
        SensorManager sensors = (SensorManager) device.application.getSystemService(Context.SENSOR_SERVICE);
        Runnable shake = () -> {
            // A reading of 20 on each axis. The 1500 ms run gives the service time to react.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{20, 20, 20}).setTimestamp(1).build());
            device.run(1500);
        };
        String first = App.getPlayer().getCurrentSong().getTitle();
        shake.run();
        // With both switches at their default, a shake neither skips the song nor sends a scrobble
        // broadcast.
        assertEquals(first, App.getPlayer().getCurrentSong().getTitle());
        assertTrue(scrobbled().isEmpty());

        openSettings(APP);
        tap(3);
        // Rows 3 and 4 turn on the two switches.
        tap(4);
        shake.run();
        String next = App.getPlayer().getCurrentSong().getTitle();
        assertFalse(next.equals(first));
        // The first scrobble broadcast carries the title of the song the shake skipped to.
        assertEquals(next, scrobbled().get(0).getStringExtra("track"));
    }

    private List<Intent> scrobbled()
    {
        List<Intent> sent = new ArrayList<>();
        // Every broadcast sent so far, filtered by action.
        for (Intent intent : shadowOf(device.application).getBroadcastIntents())
            if ("fm.last.android.metachanged".equals(intent.getAction()))
                sent.add(intent);
        return sent;
    }

    @Test
    public void chosenThemeRepaintsSettingsAtOnceOtherScreensAndDialogsAndIsKept() throws Exception
    {
        Activity main = launch();
        Activity theme = openSettings(THEME);
        tap(0);
        // Item 5 is Mars. Its stored themeId is 6, one more than the list index.
        choose(dialog(), 5);

        List<View> toolbars = new ArrayList<>();
        find(theme.getWindow().getDecorView(), Toolbar.class, toolbars);
        // The open theme screen is repainted at once, without a restart: its toolbar and status
        // bar take Mars colours.
        assertEquals(color(R.color.mars_action), background(toolbars.get(0)));
        assertEquals(color(R.color.mars_status), theme.getWindow().getStatusBarColor());
        assertEquals("Current theme: Mars", subtitle(0));
        assertEquals(6, (int) ThemeEngine.getData(theme, "themeId", ThemeEngine.DEFAULT));

        tap(0);
        TypedValue accent = new TypedValue();
        // The chooser dialog's own theme resolves colorAccent, which shows dialogs also follow the
        // chosen theme.
        dialog().getContext().getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorAccent, accent, true);
        assertEquals(color(R.color.mars_accent), accent.data);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);

        back();
        back();
        // The same main activity instance shows the new toolbar colour after going back.
        assertEquals(color(R.color.mars_action), background(main.findViewById(R.id.main_toolbar)));
    }

    @Test
    public void remainingTimeSwitchMakesThePlayerShowTheTimeLeft() throws Exception
    {
        Activity main = launch();
        play();
        openSettings(THEME);
        tap(1);
        assertEquals("Shows the time left in the song", subtitle(1));
        back();
        back();

        LePlayer.startPlayerActivity(main);
        device.run(300);
        Activity player = device.top();
        // With the remaining-time switch on, the total-time field shows the time left, prefixed
        // with "- ".
        assertTrue(((TextView) player.findViewById(R.id.player_total_time)).getText().toString().startsWith("- "));

        // Switched off from the player's menu, the player shows the length on coming back
        shadowOf(player).clickMenuItem(R.id.settings);
        device.run(100);
        // Settings opened from the player menu show the category list, so THEME is a row index
        // here.
        tap(THEME);
        tap(1);
        back();
        back();
        // The player is the same instance, not recreated, so its text updates on resume.
        assertSame(player, device.top());
        // Matches a length such as "3:05". The pattern allows only a single minute digit.
        assertTrue(((TextView) player.findViewById(R.id.player_total_time)).getText().toString().matches("\\d:\\d\\d"));
    }

    @Test
    public void fullScreenSwitchStartsLikeTheWindowsAndEveryScreenFollowsIt() throws Exception
    {
        Activity main = launch();
        Activity theme = openSettings(THEME);
        assertFalse(rowSwitch(2).isChecked());
        // The switch starts matching the window's actual state, which is not full screen.
        assertFalse(fullScreen(theme));

        tap(2);
        // The window of the open screen changes at once. The main screen follows after going back.
        assertTrue(fullScreen(theme));
        back();
        back();
        assertTrue(fullScreen(main));

        openSettings(THEME);
        tap(2);
        back();
        back();
        assertFalse(fullScreen(main));
    }

    @Test
    public void visualizerIsOnAfterTheWarningAndTheGrantAndOffWhenRefused() throws Exception
    {
        launch();
        openSettings(AUDIO);
        tap(1);
        // Yes on the warning leads to the permission request answered on the next line.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        device.answerPermissionRequest(true);
        assertTrue(AppData.isVisualizerEnabled());
        assertTrue(rowSwitch(1).isChecked());
        assertEquals("Visualizer is on", subtitle(1));

        // Turning it off needs no warning or permission.
        tap(1);
        assertFalse(AppData.isVisualizerEnabled());
        tap(1);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        device.answerPermissionRequest(false);
        assertFalse(AppData.isVisualizerEnabled());
        // A refused permission leaves both the saved flag and the switch off.
        assertFalse(rowSwitch(1).isChecked());
    }

    @Test
    public void balanceOkSendsTheNewBalanceToThePlayerResetCentresAndCancelKeepsIt() throws Exception
    {
        launch();
        openSettings(AUDIO);
        tap(3);
        AlertDialog dialog = dialog();
        assertEquals("Left: 100%", ((TextView) dialog.findViewById(R.id.balance_left)).getText().toString());
        SeekBar left = dialog.findViewById(R.id.seekbar_left);
        SeekBar right = dialog.findViewById(R.id.seekbar_right);
        left.setProgress(0);
        right.setProgress(0);
        // Both sides at zero disables OK.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        right.setProgress(10);
        // Progress 10 reads as 50% and is saved as 0.5.
        assertEquals("Right: 50%", ((TextView) dialog.findViewById(R.id.balance_right)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles only 50 ms, so the command sent to the music service can be read before the longer
        // run below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent command = shadowOf(device.application).peekNextStartedService();
        assertEquals("com.norrora.leplayer.MusicService.player_command", command.getAction());
        assertEquals(100, command.getIntExtra("volume", 0));
        device.run(100);
        assertArrayEquals(new float[]{0f, 0.5f}, AppData.getBalance(), 0f);
        // The subtitle follows the saved balance: left 0 gives "Right side only".
        assertEquals("Right side only", subtitle(3));

        tap(3);
        ((SeekBar) dialog().findViewById(R.id.seekbar_left)).setProgress(15);
        // Cancel leaves the saved balance unchanged.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(new float[]{0f, 0.5f}, AppData.getBalance(), 0f);

        tap(3);
        // The neutral button resets both sides to 1, which the subtitle shows as "Centered".
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertArrayEquals(new float[]{1f, 1f}, AppData.getBalance(), 0f);
        assertEquals("Centered", subtitle(3));
    }

    @Test
    public void creditsShowAndTheVersionRowsToastAtTheResourceCount() throws Exception
    {
        launch();
        openSettings(INFO);
        tap(0);
        // Start.visibleTexts collects the texts shown in the dialog window.
        assertTrue(Start.visibleTexts(dialog().getWindow().getDecorView()).contains("Credits"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        int count = device.application.getResources().getInteger(R.integer.settings_info_click_secret);
        // Taps cycle rows 2, 3, 1, 2, and so on, so the count covers all three version rows
        // together. With a count of 4, rows 2, 3 and 1 are tapped, and the tap below is the
        // fourth.
        for (int i = 1; i < count; i++)
            tap(1 + i % 3);
        assertNull(ShadowToast.getTextOfLatestToast());
        tap(1);
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecycledRowShowsTheOptionButtonOnlyWhenItsOwnRowHasOne() throws Exception
    {
        launch();
        openSettings(AUDIO);
        // The equalizer row's view, recycled for the balance row as a scroll does
        View recycled = list().getAdapter().getView(3, row(0), list());
        // The balance row hides the option button even in a view recycled from a row that shows
        // one.
        assertEquals(View.GONE, recycled.findViewById(R.id.listOption).getVisibility());
    }
}
