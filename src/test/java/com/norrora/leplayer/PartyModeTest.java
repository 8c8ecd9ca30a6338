/*
 * Robolectric tests that drive party mode from start to finish. The app is launched from the
 * "party" shortcut or its menu item. The intro clip then runs and the choices appear, and the
 * tests check the Theater screen's covers, seek bar, transport buttons, visualizer and menu. The
 * library helper writes three songs into a fresh folder, each with a single-colour PNG cover, so a
 * cover can be identified by one pixel. launch sets the shared device field, and choose, party and
 * every view helper rely on it afterwards. device.run(ms) lets that many milliseconds pass, and
 * the waits are chosen to fall before or after the intro's 2 s clip and its fades.
 */
package com.norrora.leplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norrora.leplayer.activities.EqualizerState;
import com.norrora.leplayer.activities.MainActivity2;
import com.norrora.leplayer.activities.Theater;
import com.norrora.leplayer.activities.TheaterIntro;
import com.norrora.leplayer.entities.SongCollection;
import com.norrora.leplayer.entities.TheaterSeekBar;
import com.norrora.leplayer.music.MusicPlayer;
import com.norrora.leplayer.stubs.AudioOutput;
import com.norrora.leplayer.stubs.Device;
import com.norrora.leplayer.tools.AppData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PartyModeTest
{
    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so tests never see each
     * other's music.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set by launch and used by every helper that reads the top activity or lets time pass, so
     * launch must come first in each test.
     */
    private Device device;

    /** Three short songs on three albums, each with a cover of its own colour. */
    private File library() throws Exception
    {
        // newFolder throws if "music" already exists, so launch can be called only once per test.
        File folder = temp.newFolder("music");
        // Each row is artist, album, title; the tests later find songs by the titles Amber, Bloom
        // and Cloud.
        String[][] songs = {{"Alpha", "Red", "Amber"}, {"Beta", "Green", "Bloom"}, {"Gamma", "Blue", "Cloud"}};
        // Plain RGB values with no alpha, which is how cover() returns them after masking, so the
        // two compare directly.
        int[] colours = {0xFF0000, 0x00FF00, 0x0000FF};
        for (int i = 0; i < songs.length; i++)
        {
            BufferedImage cover = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            // p walks all 64 pixels row by row, for example p = 19 paints x = 3, y = 2, so the
            // whole cover is one colour.
            for (int p = 0; p < 64; p++)
                cover.setRGB(p % 8, p / 8, colours[i]);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The PNG is encoded in memory and its bytes go into the song, which embeds them as
            // the cover art.
            ImageIO.write(cover, "png", png);
            Music.song(folder, songs[i][0], songs[i][1], songs[i][2], 1, 4 + i, "Rock", png.toByteArray());
        }
        return folder;
    }

    /** Opens the app from the launcher (or a shortcut) and waits out the splash. */
    private Activity launch(String shortcut) throws Exception
    {
        // Builds a new device on a freshly written library; this also makes the fresh folder a
        // launch requirement.
        device = new Device(library());
        device.launch(App.class, shortcut);
        // Waits for the splash's configured display time plus a 500 ms margin, so the activity
        // after the splash is on top.
        device.run(device.application.getResources().getInteger(R.integer.splash_on_screen) + 500);
        return device.top();
    }

    /** The Party menu item from the main screen, then the choice once the intro has played. */
    private Activity choose(int choice) throws Exception
    {
        // Needs the main screen on top, since that is where the party menu item lives.
        shadowOf(device.top()).clickMenuItem(R.id.party);
        // 2500 ms is past the 2 s clip, when the intro's choices are shown and clickable.
        device.run(2500);
        // choice is the id of one of the intro's choice views, such as theater_select_artist.
        device.top().findViewById(choice).performClick();
        device.run(500);
        return device.top();
    }

    /** Party mode from the "party" shortcut: the intro, then Theater on Auto DJ. */
    private Activity party() throws Exception
    {
        launch("party");
        // The shortcut skips the choices: 2500 ms after the splash the intro has handed over to
        // Theater.
        device.run(2500);
        return device.top();
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SeekBar progress(Activity theater)
    {
        // The bar counts whole seconds: the tests compare its max with getDuration() / 1000.
        return ((TheaterSeekBar) theater.findViewById(R.id.theater_progress)).getSeekBar();
    }

    private static void touch(View view, int action, float x)
    {
        // Down time and event time are the same, and y is half the height, so the touch lands
        // inside the view whatever its size.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the pool once the view has dispatched it.
        event.recycle();
    }

    /** The colour in the middle of a cover of the party's strip. */
    private static int cover(Activity theater, int index)
    {
        // index counts children of the cover strip; the tests treat child 6 as the playing song, 7
        // as the next and 5 as the previous.
        ImageView view = (ImageView) ((ViewGroup) theater.findViewById(R.id.theater_scroller)).getChildAt(index);
        android.graphics.Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The alpha byte is masked off, so opaque red 0xFFFF0000 becomes 0xFF0000, as in the
        // library colours.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF;
    }

    private static int litSteps(Activity theater)
    {
        // The bottom layout's first child holds the bars, each bar holds its steps, and a step
        // counts as lit only when VISIBLE.
        ViewGroup bars = (ViewGroup) ((ViewGroup) theater.findViewById(R.id.theater_bottom_layout)).getChildAt(0);
        int lit = 0;
        for (int b = 0; b < bars.getChildCount(); b++)
            for (int s = 0; s < ((ViewGroup) bars.getChildAt(b)).getChildCount(); s++)
                if (((ViewGroup) bars.getChildAt(b)).getChildAt(s).getVisibility() == View.VISIBLE)
                    lit++;
        return lit;
    }

    @Test
    public void partyShortcutPlaysTheIntroThenAutoDJOnRepeatAll() throws Exception
    {
        // The intro is on top right after the splash; at 1000 ms it is still there because its
        // clip lasts 2 s.
        Activity intro = launch("party");
        assertTrue(intro instanceof TheaterIntro);
        device.run(1000);
        assertSame(intro, device.top()); // the 2 s clip plays

        device.run(1500);
        Activity theater = device.top();
        assertTrue(theater instanceof Theater);
        // With three songs in the library, a queue of 20 entries must repeat songs.
        assertEquals(20, App.getPlayer().getPlayList().size());
        assertEquals(MusicPlayer.LOOP_ALL, App.getPlayer().getRepeatMode());
        // Theater keeps the screen awake while it is showing; the transport test checks that
        // leaving clears the flag.
        assertTrue((theater.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(App.getPlayer().getCurrentSong().getTitle(), text(theater, R.id.theater_title));
        assertEquals(App.getPlayer().getCurrentSong().getArtist(), text(theater, R.id.theater_band));
        assertEquals(App.getPlayer().getDurationString(), text(theater, R.id.theater_duration));
        assertEquals(App.getPlayer().getDuration() / 1000, progress(theater).getMax());

        // The song ends and the next one of the queue plays
        device.run(App.getPlayer().getDuration() + 500);
        // One full song plus a 500 ms margin moves the queue from index 0 to index 1.
        assertEquals(1, App.getPlayer().getCurrentSongId());
        assertEquals(App.getPlayer().getCurrentSong().getTitle(), text(theater, R.id.theater_title));
    }

    @Test
    public void partyMenuItemShowsTheChoicesAfterTheIntroAndContinueKeepsTheQueue() throws Exception
    {
        launch(null);
        // Starting at index 1 plays Bloom, the title Theater must still show after the choice.
        App.getPlayer().setPlaylist(SongCollection.getAllSongs(device.application.getContentResolver()), 1, false);
        // With remaining time on, theater_time holds the player's remaining string, which starts
        // with "- ".
        AppData.setRemainingTime(true);
        device.run(500);
        // Kept by reference so that assertSame can prove this choice reuses the same list object
        // instead of building a new queue.
        Object queue = App.getPlayer().getPlayList();

        shadowOf(device.top()).clickMenuItem(R.id.party);
        device.settle();
        Activity intro = device.top();
        // Right after the intro starts, its choices are hidden; they become visible by 2500 ms.
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.theater_intro_layout).getVisibility());
        device.run(2500);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.theater_intro_layout).getVisibility());
        device.run(1000); // the clip fades out as the choices fade in
        // By 3500 ms the clip's view is GONE, not only faded, so it no longer covers the choices.
        assertEquals(View.GONE, intro.findViewById(R.id.theater_animation).getVisibility());

        intro.findViewById(R.id.theater_select_artist).performClick();
        device.run(1000);
        Activity theater = device.top();
        assertTrue(theater instanceof Theater);
        assertSame(queue, App.getPlayer().getPlayList());
        assertEquals("Bloom", text(theater, R.id.theater_title));
        // The play button shows the pause picture, so the kept queue is playing when Theater
        // opens.
        assertEquals(R.drawable.theater_pause, shadowOf(((ImageView) theater.findViewById(R.id.theater_play)).getDrawable()).getCreatedFromResId());
        assertEquals(App.getPlayer().getDuration() / 1000, progress(theater).getMax());
        assertEquals(App.getPlayer().getRemainingString(), text(theater, R.id.theater_time));
        assertTrue(text(theater, R.id.theater_time).startsWith("- "));
    }

    @Test
    public void playlistChoicePlaysTheStoredPlaylistOrOffersAutoDJWithoutOne() throws Exception
    {
        launch(null);
        choose(R.id.theater_select_playlist);
        // With no stored playlists, the playlist choice offers a dialog whose positive button
        // starts Auto DJ, shown here by the 20-entry queue.
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        device.run(100);
        none.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(500);
        assertTrue(device.top() instanceof Theater);
        assertEquals(20, App.getPlayer().getPlayList().size());
        // Finishing Theater brings the intro back on top, with its choices ready to click again.
        device.top().finish();
        device.run(100);

        // A playlist row inserted through MediaStore; its id is the last segment of the returned
        // uri.
        Uri list = device.application.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values("name", "Evening", 0));
        long id = Long.parseLong(list.getLastPathSegment());
        // Audio ids 2 and 3 get play orders 2 and 3; the assertions show these are Bloom and
        // Cloud, in that order.
        for (int song = 2; song <= 3; song++)
            device.application.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), values("audio_id", String.valueOf(song), song));
        device.top().findViewById(R.id.theater_select_playlist).performClick();
        device.run(100);
        AlertDialog playlists = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Evening", playlists.getListView().getAdapter().getItem(0));
        shadowOf(playlists).clickOnItem(0);
        device.run(500);
        assertTrue(device.top() instanceof Theater);
        assertEquals(2, App.getPlayer().getPlayList().size());
        assertEquals("Cloud", App.getPlayer().getPlayList().get(1).getTitle());
        assertEquals("Bloom", text(device.top(), R.id.theater_title));

        device.top().finish();
        device.run(100);
        // This playlist has no members; the test expects item 0 of the dialog to be a pick that
        // leaves the intro on top and opens no Theater.
        device.application.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values("name", "Empty", 0));
        device.top().findViewById(R.id.theater_select_playlist).performClick();
        device.run(100);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        device.run(500);
        assertTrue(device.top() instanceof TheaterIntro);
    }

    /**
     * play_order is added only for member rows; for a playlist's name row the order argument is
     * ignored.
     */
    private static ContentValues values(String key, String value, int order)
    {
        ContentValues values = new ContentValues();
        values.put(key, value);
        if (key.equals("audio_id"))
            values.put("play_order", order);
        return values;
    }

    @Test
    public void seekBarDragShowsTheTimeAboveTheThumbAndReleaseSeeks() throws Exception
    {
        Activity theater = party();
        SeekBar bar = progress(theater);
        TextView bubble = theater.findViewById(R.id.seekbar_value);
        int max = bar.getMax();

        // Pressing one pixel inside the left padding starts the drag at the bar's start.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + 1);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 3 / 4f);
        int second = bar.getProgress();
        assertTrue(second > 0 && second < max);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // The bubble shows the dragged second as m:ss, for example second 75 gives "1:15".
        assertEquals(String.format("%d:%02d", second / 60, second % 60), bubble.getText().toString());
        // A left margin past a third of the width shows that the bubble follows the thumb, which
        // sits three quarters of the way along.
        assertTrue(((ViewGroup.MarginLayoutParams) bubble.getLayoutParams()).leftMargin > bar.getWidth() / 3);
        device.run(400); // the bar does not follow the song under the finger
        assertEquals(second, bar.getProgress());

        // The seek happens on release, not during the drag; 50 ms later the player's position
        // matches the dragged second.
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4f);
        assertEquals(View.INVISIBLE, bubble.getVisibility());
        device.run(50);
        assertEquals(second, App.getPlayer().getPosition() / 1000);
    }

    @Test
    public void coversSurroundTheSongSlideOnNextAndASwipeSkipsToTheCoverLeftInTheMiddle() throws Exception
    {
        launch(null);
        // Index 0 makes Amber the current song, so the strip centres red with green after it and
        // blue before it.
        App.getPlayer().setPlaylist(SongCollection.getAllSongs(device.application.getContentResolver()), 0, false);
        device.run(500);
        Activity theater = choose(R.id.theater_select_artist);
        ViewGroup strip = theater.findViewById(R.id.theater_scroller);
        assertEquals(0xFF0000, cover(theater, 6));
        assertEquals(0x00FF00, cover(theater, 7));
        assertEquals(0x0000FF, cover(theater, 5));
        // With three songs the strip repeats, so child 2, three places before child 5, shows the
        // same blue cover.
        assertEquals(0x0000FF, cover(theater, 2)); // three songs go round
        // The middle cover is drawn wider than its neighbours.
        assertTrue(strip.getChildAt(6).getWidth() > strip.getChildAt(7).getWidth());

        theater.findViewById(R.id.theater_next).performClick();
        device.run(100);
        assertEquals(0x00FF00, cover(theater, 6));
        float middle = strip.getWidth() / 2f;
        View centre = strip.getChildAt(6);
        // Just after next, the new middle cover is still more than 2 px right of the strip's
        // centre, and within 3000 ms it has slid to the centre.
        assertTrue(centre.getX() + centre.getWidth() / 2f > middle + 2); // it slides in from the right
        device.run(3000);
        assertEquals(middle, centre.getX() + centre.getWidth() / 2f, 2f);

        // Ten 10 px steps drag the strip 100 px left, which moves one cover forward, so Cloud is
        // left in the middle and plays.
        touch(strip, MotionEvent.ACTION_DOWN, middle);
        for (int i = 1; i <= 10; i++)
            touch(strip, MotionEvent.ACTION_MOVE, middle - 10 * i);
        touch(strip, MotionEvent.ACTION_UP, middle - 100);
        device.run(500);
        assertEquals("Cloud", App.getPlayer().getCurrentSong().getTitle());
        assertEquals(0x0000FF, cover(theater, 6));

        device.run(3000);
        // Next from Cloud wraps to Amber, and the red cover still slides in from the right, not
        // from the left.
        theater.findViewById(R.id.theater_next).performClick(); // round to the first song
        device.run(100);
        assertEquals(0xFF0000, cover(theater, 6));
        assertTrue(centre.getX() + centre.getWidth() / 2f > middle + 2);

        // Bloom tapped in the Songs list: the player turns shuffle on, and the covers follow it
        theater.finish();
        device.run(100);
        App.getPlayer().setPlaylist(SongCollection.getAllSongs(device.application.getContentResolver()), 1, false);
        // The call toggles the player's random mode, and the strip must then follow the shuffled
        // order instead of the library order.
        App.getPlayer().buttonRandom();
        device.run(500);
        device.top().findViewById(R.id.theater_select_artist).performClick();
        device.run(500);
        theater = device.top();
        assertEquals(0x00FF00, cover(theater, 6));
        // Child 7 is read before next, so the assertion checks that the strip had predicted the
        // shuffled next song.
        int next = cover(theater, 7);
        theater.findViewById(R.id.theater_next).performClick();
        device.run(100);
        // Maps the current title to its cover colour by position, so Amber gives 0xFF0000, Bloom
        // 0x00FF00 and Cloud 0x0000FF.
        assertEquals(next, new int[]{0xFF0000, 0x00FF00, 0x0000FF}[Arrays.asList("Amber", "Bloom", "Cloud").indexOf(App.getPlayer().getCurrentSong().getTitle())]);
    }

    @Test
    public void transportVotesAndBackLeaveThePartyPaused() throws Exception
    {
        Activity theater = party();
        // The play button toggles: the first click pauses and the second resumes.
        theater.findViewById(R.id.theater_play).performClick();
        device.run(300);
        assertFalse(App.getPlayer().isPlaying());
        theater.findViewById(R.id.theater_play).performClick();
        device.run(300);
        assertTrue(App.getPlayer().isPlaying());

        String first = App.getPlayer().getCurrentSong().getTitle();
        theater.findViewById(R.id.theater_next).performClick();
        device.run(300);
        assertEquals(1, App.getPlayer().getCurrentSongId());
        assertEquals(App.getPlayer().getCurrentSong().getTitle(), text(theater, R.id.theater_title));
        // the blurred cover of the new song fades in over the old one
        assertEquals(View.VISIBLE, theater.findViewById(R.id.theater_artist2).getVisibility());
        device.run(1000);
        // The fade of the new blurred cover ends within 1000 ms, and its view is then removed from
        // layout.
        assertEquals(View.GONE, theater.findViewById(R.id.theater_artist2).getVisibility());
        theater.findViewById(R.id.theater_previous).performClick();
        device.run(300);
        assertEquals(first, text(theater, R.id.theater_title));

        theater.findViewById(R.id.theater_downvote).performClick();
        // Each vote answers with a toast straight away, with no need to let time pass.
        assertEquals("You will hear this song less often", ShadowToast.getTextOfLatestToast());
        theater.findViewById(R.id.theater_upvote).performClick();
        assertEquals("You will hear this song more often", ShadowToast.getTextOfLatestToast());

        // Back asks for confirmation first; only the positive button leaves, pauses the music and
        // returns to the main screen.
        theater.onBackPressed();
        device.run(100);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(300);
        assertFalse(App.getPlayer().isPlaying());
        assertTrue(device.top() instanceof MainActivity2);
        // The keep-screen-on flag is cleared on the old Theater window when it is left.
        assertEquals(0, theater.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void visualizerBarsFollowTheSoundAndPlayDrainsAndRestartsThem() throws Exception
    {
        launch("party");
        // Set after launch but before the 2500 ms wait, so the visualizer is already on when
        // Theater opens.
        AppData.setVisualizerEnabled(true);
        device.run(2500);
        Activity theater = device.top();
        device.run(2000); // the opening wave
        // Once the opening wave has run its 2000 ms, no step stays lit until sound arrives.
        assertEquals(0, litSteps(theater));

        AudioOutput.play(3000, 0.45, 9000, 0.45);
        device.run(500);
        int loud = litSteps(theater);
        assertTrue(loud > 0);
        AudioOutput.play(3000, 0.05, 9000, 0.05);
        device.run(500);
        // Quieter output lights some steps but fewer than the loud output did.
        assertTrue(litSteps(theater) > 0 && litSteps(theater) < loud);

        AudioOutput.play(3000, 0.45, 9000, 0.45);
        theater.findViewById(R.id.theater_play).performClick();
        device.run(1000);
        // A pause drains the bars to zero within 1000 ms even while loud sound is still being fed.
        assertEquals(0, litSteps(theater));
        theater.findViewById(R.id.theater_play).performClick();
        device.run(500);
        // Resuming restarts the bars, which within 500 ms reach the same count the loud sound lit
        // before.
        assertEquals(loud, litSteps(theater));
    }

    @Test
    public void menuSetsTheInternetUseAndOpensTheEqualizer() throws Exception
    {
        Activity theater = party();
        Menu menu = shadowOf(theater).getOptionsMenu();
        menu.performIdentifierAction(R.id.theater_internet, 0);
        device.run(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 is chosen, and the positive button saves it; initNewInstance then reloads the
        // settings, which proves the value was stored.
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(100);
        AppData.initNewInstance(theater); // as saved
        assertEquals(2, AppData.getInternetUse());

        menu.performIdentifierAction(R.id.theater_eq, 0);
        // The equalizer opens as EqualizerState, checked from the next started activity before the
        // device settles.
        assertEquals(EqualizerState.class.getName(), shadowOf(device.application).peekNextStartedActivity().getComponent().getClassName());
        device.settle();
        device.top().onBackPressed();
        device.run(100);
        // Back from the equalizer returns to the same Theater instance, which still keeps the
        // screen on.
        assertSame(theater, device.top());
        assertTrue((theater.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void choicesShowWhenTheIntroClipCannotBeLoaded() throws Exception
    {
        launch(null);
        // The uri of the intro's raw clip, built the way MediaPlayer data sources name app
        // resources.
        Uri clip = Uri.parse("android.resource://" + device.application.getPackageName() + "/" + R.raw.norrora_hdpi);
        // Robolectric's media player throws this IOException when that data source is set, so the
        // clip can't load.
        ShadowMediaPlayer.addException(DataSource.toDataSource(device.application, clip), new java.io.IOException("no decoder"));
        shadowOf(device.top()).clickMenuItem(R.id.party);
        device.run(1500);
        // With no clip, the choices show by 1500 ms, sooner than the 2500 ms a clip that plays
        // needs.
        assertEquals(View.VISIBLE, device.top().findViewById(R.id.theater_intro_layout).getVisibility());
    }
}
