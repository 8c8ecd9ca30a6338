/*
 * Runs the app over a small temporary library and walks its main list, suggestion ribbon, search,
 * menus, drawer, Welcome, the older MainActivity grid, mini player, sleep timer and exit. Each
 * walk checks the screen that opens and the queue held by App.getPlayer. Each test builds its own
 * Device, usually with launch, but directly when something must be set between launch and the
 * splash wait. start relaunches on the same device to check what survives an exit. Helpers run the
 * device clock after each click so that posted work, screen starts and list layout finish before
 * the next read. The tests rely on the library holding Morning and Noon by Alpha on First Light,
 * and Evening by Beta on Second Wind.
 */
package com.norrora.leplayer;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.norrora.leplayer.activities.AlbumPicker;
import com.norrora.leplayer.activities.ArtistInfo;
import com.norrora.leplayer.activities.GenrePicker;
import com.norrora.leplayer.activities.MainActivity;
import com.norrora.leplayer.activities.MainActivity2;
import com.norrora.leplayer.activities.PlaylistPicker;
import com.norrora.leplayer.activities.SettingState;
import com.norrora.leplayer.activities.SongPicker;
import com.norrora.leplayer.activities.StatState;
import com.norrora.leplayer.activities.TheaterIntro;
import com.norrora.leplayer.activities.Welcome;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.music.MusicPlayer;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.players.PlayerNewRoot;
import com.norrora.leplayer.stubs.Device;
import com.norrora.leplayer.stubs.Start;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.ThemeEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screens (MainActivity2, Welcome, MainActivity) and what every music screen shares. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set by launch, or directly by a test; start and every helper need it set.
     */
    private Device device;

    private MainActivity2 launch(File music) throws Exception
    {
        device = new Device(music);
        return start();
    }

    /** Opens the app from the launcher and waits out the splash. */
    private MainActivity2 start()
    {
        device.launch(App.class, null);
        // Waits the splash's on-screen time plus 500 ms; the cast then fails if any screen other
        // than MainActivity2 is on top.
        device.run(device.application.getResources().getInteger(R.integer.splash_on_screen) + 500);
        return (MainActivity2) device.top();
    }

    private File library() throws Exception
    {
        // newFolder fails on a second call with the same name, so each test builds its library
        // only once.
        return Music.library(temp.newFolder("music"));
    }

    /** The library with a third artist, Gamma, who has the most songs, one on each of 3 albums. */
    private File threeArtists() throws Exception
    {
        // Brings the library to six songs, the count the song-row test expects in its queue.
        File music = library();
        for (int i = 1; i <= 3; i++)
            Music.song(music, "Gamma", "Gamma Album " + i, "Gamma " + i, 1, 5);
        return music;
    }

    private static List<String> texts(View view)
    {
        return Start.visibleTexts(view);
    }

    private List<String> screen()
    {
        return texts(device.top().getWindow().getDecorView());
    }

    private void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        // 300 ms is enough for a screen the click starts to come up and lay out.
        device.run(300);
    }

    private void menu(Activity activity, int id)
    {
        // Picks an options-menu item as if it were chosen from the action bar.
        shadowOf(activity).clickMenuItem(id);
        device.run(300);
    }

    private void up()
    {
        // The Up arrow arrives as the menu item android.R.id.home.
        menu(device.top(), android.R.id.home);
    }

    /** The main list's row with that title. */
    private View row(Activity activity, String title)
    {
        // Runs first so the list has laid-out children to scan; only rows on screen are seen, and
        // a miss fails with the texts that are shown.
        device.run(100);
        ListView list = activity.findViewById(R.id.main_artist_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.listTitle)).getText().toString().equals(title))
                return list.getChildAt(i);
        throw new AssertionError("No row " + title + " in " + texts(list));
    }

    private void tap(View row)
    {
        // Asks the list for the row's position instead of using the child index, so the tap stays
        // right after a filter, and passes the adapter's id as a real click would.
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        device.run(300);
    }

    /** Opens the row's overflow menu and picks the item with that title. */
    private void rowMenu(View row, String item)
    {
        // The overflow button opens a popup in a window of its own.
        row.findViewById(R.id.item_button).performClick();
        device.run(100);
        // WindowManagerGlobal's private mViews list holds the root view of each open window; the
        // last one is the popup just shown, and its first ListView holds the menu items.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView items = find(windows.get(windows.size() - 1), ListView.class);
        tap(row(items, item));
    }

    private static View row(ListView list, String text)
    {
        // Matches any visible text in the row, not only its title, so popup items can be found by
        // their label.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError("No " + text + " in " + texts(list));
    }

    private static <T extends View> T find(View view, Class<T> type)
    {
        // Searches depth-first, the view itself and then each child in order; the first match
        // wins, and null means there is none in the tree.
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private AlertDialog dialog()
    {
        // Runs first so that the dialog is shown; the cast fails if the latest dialog is not a
        // support AlertDialog.
        device.run(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types a query into the search field and lets the list's filter run. */
    private void search(SearchView searchView, String query)
    {
        // Sets the query without submitting it, which starts the list's filter.
        searchView.setQuery(query, false);
        // The filter runs on a background looper; idling every other live looper lets it finish
        // and post its results, which the main-thread run then applies.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                shadowOf(looper).idle();
        device.run(100);
    }

    private static List<String> titles(List<Song> songs)
    {
        List<String> titles = new ArrayList<>();
        for (Song song : songs)
            titles.add(song.getTitle());
        return titles;
    }

    private static String current()
    {
        // Fails with a null pointer if no song is loaded, so it is only called after playback has
        // started.
        return App.getPlayer().getCurrentSong().getTitle();
    }

    private void play(MainActivity2 main, String song)
    {
        // Switches the main list to songs and taps the row, which plays that song and opens the
        // player.
        click(main, R.id.nav_songs);
        tap(row(main, song));
    }

    private KeyEvent lastKeySent()
    {
        // Mini-player buttons and exit send media keys as broadcasts; the EXTRA_KEY_EVENT of the
        // newest broadcast is the key just sent.
        List<Intent> sent = shadowOf(device.application).getBroadcastIntents();
        return sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    }

    @Test
    public void artistRowsShowAlbumCountAndPictureAndOpenThatArtist() throws Exception
    {
        MainActivity2 main = launch(library());

        // Each artist row shows the name followed by its album count.
        assertEquals(Arrays.asList("Alpha", "1 album", "Beta", "1 album"), texts(main.findViewById(R.id.main_artist_list)));
        View beta = row(main, "Beta");
        assertNotNull(((ImageView) beta.findViewById(R.id.listIcon)).getDrawable());
        // The album screen holds only the tapped artist's albums.
        tap(beta);
        assertTrue(device.top() instanceof AlbumPicker);
        assertTrue(screen().toString(), screen().contains("Second Wind"));
        assertFalse(screen().contains("First Light"));
    }

    @Test
    public void albumRowOpensItsSongsOverItsArtistAndUpGoesBack() throws Exception
    {
        MainActivity2 main = launch(library());

        click(main, R.id.nav_albums);
        // Album rows show the artist and a song count, singular when it is one.
        assertEquals(Arrays.asList("First Light", "Alpha - 2 songs", "Second Wind", "Beta - 1 song"),
                texts(main.findViewById(R.id.main_artist_list)));
        tap(row(main, "Second Wind"));
        assertTrue(device.top() instanceof SongPicker);
        assertTrue(screen().contains("Evening"));
        // Up from the songs leads first to the album's artist page, and then back to the same main
        // screen instance.
        up();
        assertTrue(device.top() instanceof AlbumPicker);
        assertTrue(screen().contains("Second Wind"));
        up();
        assertSame(main, device.top());
    }

    @Test
    public void songRowPlaysTheTappedSongFirstAndOpensThePlayer() throws Exception
    {
        MainActivity2 main = launch(threeArtists());

        // Tapping Gamma 2 queues all six songs with Gamma 2 playing.
        play(main, "Gamma 2");
        assertTrue(device.top() instanceof PlayerNewRoot);
        assertEquals("Gamma 2", current());
        assertTrue(App.getPlayer().isPlaying());
        assertEquals(6, App.getPlayer().getPlayList().size());
    }

    @Test
    public void ribbonShowsTheArtistsThenAlbumsWithMostSongsAndOpensThem() throws Exception
    {
        MainActivity2 main = launch(threeArtists());
        GridLayout ribbon = main.findViewById(R.id.main_suggested_artists);

        // Artists rank by song count: Gamma with 3, then Alpha with 2, then Beta with 1.
        assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), texts(ribbon));
        ribbon.getChildAt(0).performClick();
        device.run(300);
        assertTrue(device.top() instanceof AlbumPicker);
        assertTrue(screen().contains("Gamma Album 2"));
        up();

        click(main, R.id.nav_albums);
        // In album mode the same ribbon holds albums, with First Light, which has two songs,
        // first.
        assertEquals(Arrays.asList("First Light", "Second Wind", "Gamma Album 1"), texts(ribbon));
        ribbon.getChildAt(0).performClick();
        device.run(300);
        assertTrue(device.top() instanceof SongPicker);
        assertTrue(screen().containsAll(Arrays.asList("Morning", "Noon")));
    }

    @Test
    public void ribbonSettingHoldsAlsoAfterTheListIsSwitched() throws Exception
    {
        device = new Device(threeArtists());
        device.launch(App.class, null);
        // Landscape only, while the device is held in portrait.
        AppData.setShowRibbon(2);
        // The clock runs only after the setting is made, so the main screen returned below has
        // been built with it.
        device.run(device.application.getResources().getInteger(R.integer.splash_on_screen) + 500);
        MainActivity2 main = (MainActivity2) device.top();
        GridLayout ribbon = main.findViewById(R.id.main_suggested_artists);

        // A landscape-only ribbon stays empty in portrait, including after the list switches to
        // albums.
        assertEquals(0, ribbon.getChildCount());
        click(main, R.id.nav_albums);
        assertEquals(0, ribbon.getChildCount());
        // Never
        AppData.setShowRibbon(3);
        // Setting Never keeps the ribbon empty when the list switches back to artists.
        click(main, R.id.nav_artists);
        assertEquals(0, ribbon.getChildCount());
    }

    @Test
    public void searchFiltersByTitleWidensAgainAndARowTapClosesIt() throws Exception
    {
        MainActivity2 main = launch(library());
        ListView list = main.findViewById(R.id.main_artist_list);
        SearchView searchView = (SearchView) ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu()
                .findItem(R.id.search).getActionView();
        // Expands the search view so that its query filters the main list.
        searchView.setIconified(false);

        // Matching ignores case and looks anywhere in the name: "alp" leaves Alpha, "a" brings
        // Beta back, and "be" leaves only Beta.
        search(searchView, "alp");
        assertEquals(Arrays.asList("Alpha", "1 album"), texts(list));
        search(searchView, "a");
        assertEquals(Arrays.asList("Alpha", "1 album", "Beta", "1 album"), texts(list));
        search(searchView, "be");
        assertEquals(Arrays.asList("Beta", "1 album"), texts(list));
        tap(row(main, "Beta"));
        assertTrue(screen().contains("Second Wind"));
        // Opening a result also collapses the search field.
        assertTrue(searchView.isIconified());
    }

    @Test
    public void playAllAndRandomQueueTheWholeLibraryAndOpenThePlayer() throws Exception
    {
        MainActivity2 main = launch(library());

        // Play All queues the three songs starting with Evening, which becomes the current song.
        menu(main, R.id.playAll);
        assertTrue(device.top() instanceof PlayerNewRoot);
        assertEquals(Arrays.asList("Evening", "Morning", "Noon"), titles(App.getPlayer().getPlayList()).subList(0, 3));
        assertEquals("Evening", current());
        up();
        // Random sets the player's random mode, and the queue holds only songs from the library.
        menu(main, R.id.random);
        assertTrue(device.top() instanceof PlayerNewRoot);
        assertEquals(MusicPlayer.RANDOM, App.getPlayer().getRandomMode());
        assertTrue(Arrays.asList("Evening", "Morning", "Noon").containsAll(titles(App.getPlayer().getPlayList())));
    }

    @Test
    public void rowMenuActsOnTheRowsArtistInEveryListMode() throws Exception
    {
        MainActivity2 main = launch(library());

        click(main, R.id.nav_albums);
        // Play all on an album row queues only that album's songs.
        rowMenu(row(main, "First Light"), "Play all");
        assertTrue(device.top() instanceof PlayerNewRoot);
        assertEquals(Arrays.asList("Morning", "Noon"), titles(App.getPlayer().getPlayList()));
        up();
        click(main, R.id.nav_songs);
        // Play last appends the song after the current queue.
        rowMenu(row(main, "Evening"), "Play last");
        assertEquals(Arrays.asList("Morning", "Noon", "Evening"), titles(App.getPlayer().getPlayList()));
        up();
        // More info on a song row opens that song's artist, Beta.
        rowMenu(row(main, "Evening"), "More info");
        assertTrue(device.top() instanceof ArtistInfo);
        assertTrue(screen().contains("Beta"));
    }

    @Test
    public void drawerAndOptionsMenuOpenTheirScreensTheStorePageAndTheChangelog() throws Exception
    {
        MainActivity2 main = launch(library());

        // Each entry pairs a view or menu id with the screen it has to open.
        Object[][] entries = {{R.id.nav_home, Welcome.class}, {R.id.nav_playlists, PlaylistPicker.class},
                {R.id.nav_genres, GenrePicker.class}, {R.id.nav_header_settings, SettingState.class},
                {R.id.settings, SettingState.class}, {R.id.stats, StatState.class}, {R.id.party, TheaterIntro.class}};
        for (Object[] entry : entries)
        {
            // An id found in the layout is a drawer entry and is clicked; any other id is picked
            // from the options menu.
            if (main.findViewById((Integer) entry[0]) != null)
                click(main, (Integer) entry[0]);
            else
                menu(main, (Integer) entry[0]);
            assertEquals(entry[1], device.top().getClass());
            // Each screen is closed so that main is back on top before the next id is tried.
            device.top().finish();
            device.run(300);
        }

        click(main, R.id.nav_rate);
        // The rate entry leaves the app, so its intent is the newest entry in device.outside: a
        // view intent for the app's store page.
        Intent store = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.norrora.leplayer", store.getDataString());
        click(main, R.id.nav_changelog);
        android.app.AlertDialog changelog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(changelog).getMessage().toString().contains("First official release"));
        // The changelog's window background is an inset card whose fill colour has luminance below
        // 0.2.
        Drawable card = ((InsetDrawable) changelog.getWindow().getDecorView().getBackground()).getDrawable();
        assertTrue(Color.luminance(((GradientDrawable) card).getColor().getDefaultColor()) < 0.2f);
    }

    @Test
    public void welcomeShowsTenArtistsTheRecommendedAndRecentSongsAndGoesBackToTheList() throws Exception
    {
        File music = temp.newFolder("music");
        // Eleven artists, A to K, with one song each, and a second song for Artist K.
        for (char c = 'A'; c <= 'K'; c++)
            Music.song(music, "Artist " + c, "Album " + c, "Song " + c, 1, 2);
        Music.song(music, "Artist K", "Album K2", "Song K2", 1, 2);
        MainActivity2 main = launch(music);
        // Played to its end, a song joins the recent ones.
        play(main, "Song C");
        // The 3 s run lets Song C play out.
        device.run(3000);
        up();

        click(main, R.id.nav_home);
        Activity welcome = device.top();
        assertTrue(welcome instanceof Welcome);
        assertTrue(((Welcome) welcome).getSupportActionBar().isShowing());
        assertNotNull(shadowOf(welcome).getOptionsMenu().findItem(R.id.settings));
        ViewGroup artists = welcome.findViewById(R.id.welcome_artists);
        // Welcome shows 10 of the 11 artists, beginning with Artist A.
        assertEquals(10, artists.getChildCount());
        assertEquals("Artist A", texts(artists).get(0));
        ViewGroup recommended = welcome.findViewById(R.id.welcome_recommended);
        assertEquals(10, recommended.getChildCount());
        // Artist K leads the recommended row.
        assertEquals("Artist K", texts(recommended).get(0));
        assertEquals(Arrays.asList("Song C", "Artist C"), texts(welcome.findViewById(R.id.welcome_recent)).subList(0, 2));

        // Card 1 is Artist B, and tapping it opens B's albums.
        artists.getChildAt(1).performClick();
        device.run(300);
        assertTrue(device.top() instanceof AlbumPicker);
        assertTrue(screen().contains("Album B"));
        device.top().finish();
        device.run(300);
        // More opens a new MainActivity2 rather than returning to the first one.
        click(welcome, R.id.welcome_artist_more);
        assertTrue(device.top() instanceof MainActivity2);
        assertNotSame(main, device.top());
    }

    @Test
    public void olderArtistGridOpensTheArtistByIdPlaysAllAndExits() throws Exception
    {
        MainActivity2 main = launch(library());
        // Starts the older grid on top of main with an explicit intent.
        Activity grid = device.start(new Intent(main, MainActivity.class));
        device.run(300);

        GridLayout cards = assertCardsOfAThird(grid);
        cards.getChildAt(1).performClick();
        device.run(300);
        assertTrue(screen().contains("Second Wind"));
        device.top().finish();
        device.run(300);

        // The grid's Play all queues Morning, Noon, Evening, an order unlike the main screen's.
        menu(grid, R.id.playAll);
        assertTrue(device.top() instanceof PlayerNewRoot);
        assertEquals(Arrays.asList("Morning", "Noon", "Evening"), titles(App.getPlayer().getPlayList()));
        device.top().finish();
        device.run(300);
        // The grid's Exit shows no dialog; it stops MusicService and closes every screen.
        menu(grid, R.id.exit);
        assertNull(device.service(MusicService.class));
        assertNull(device.top());
    }

    @Test
    public void lastSessionComesBackPausedAndALoadedQueueIsNotReplaced() throws Exception
    {
        MainActivity2 main = launch(library());
        // Noon plays for 3 s so that a position is stored, and then the app exits after
        // confirmation.
        play(main, "Noon");
        device.run(3000);
        up();
        menu(main, R.id.exit);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(300);
        assertNull(device.top());

        // The restart on the same device brings Noon back paused at 3 s or later, and the media
        // session also reports paused.
        main = start();
        assertEquals("Noon", current());
        assertFalse(App.getPlayer().isPlaying());
        assertTrue(App.getPlayer().getPosition() >= 3000);
        MediaSessionCompat session = ReflectionHelpers.getField(device.service(MusicService.class), "mediaSession");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getController().getPlaybackState().getState());

        // Once a queue is loaded, the new MainActivity2 opened from Welcome leaves Evening playing
        // instead of replacing it.
        play(main, "Evening");
        up();
        click(main, R.id.nav_home);
        click(device.top(), R.id.welcome_artist_more);
        assertNotSame(main, device.top());
        assertEquals("Evening", current());
        assertTrue(App.getPlayer().isPlaying());
    }

    @Test
    public void miniPlayerSaysNoSongThenKeepsUpdatingAfterThePageIsPausedAndResumed() throws Exception
    {
        MainActivity2 main = launch(library());
        TextView title = main.findViewById(R.id.miniPlayerTitle);
        // With nothing loaded, the title reads No song loaded and miniPlayerLL is gone.
        assertEquals("No song loaded", title.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.miniPlayerLL).getVisibility());

        play(main, "Noon");
        up();
        assertEquals("Noon", title.getText().toString());
        // As when a window of another app covers the screen for a moment.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming the page must not stop the progress updates.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        ProgressBar progress = main.findViewById(R.id.miniPlayerProgress);
        int before = progress.getProgress();
        device.run(2000);
        // Progress is position / 100, so 2000 ms adds 20 units; requiring 15 leaves room for the
        // timing of updates.
        assertTrue(progress.getProgress() >= before + 15);

        // Paused past 10 s, the next screen's mini player shows where
        device.run(9000);
        // After 9 s more the song is paused and Alpha's albums are opened; that screen's bar must
        // show position / 100 at once, so a position of 11 000 ms would show 110.
        click(main, R.id.miniPlayerPause);
        click(main, R.id.nav_artists);
        tap(row(main, "Alpha"));
        assertTrue(device.top() instanceof AlbumPicker);
        ProgressBar paused = device.top().findViewById(R.id.miniPlayerProgress);
        assertEquals(App.getPlayer().getPosition() / 100, paused.getProgress());
    }

    @Test
    public void songPickersMiniPlayerShowsTheSongSendsItsKeysOpensThePlayerAndFollowsTheTheme() throws Exception
    {
        MainActivity2 main = launch(library());
        click(main, R.id.nav_albums);
        tap(row(main, "First Light"));
        Activity songs = device.top();
        ListView list = songs.findViewById(R.id.song_picker_list);
        // Row 1 of First Light is Noon, and tapping it opens the player.
        list.performItemClick(list.getChildAt(1), 1, 1);
        device.run(300);
        assertTrue(device.top() instanceof PlayerNewRoot);
        // A new theme is chosen while another screen shows.
        ThemeEngine.setCurrentTheme(songs, 6);
        // The theme is applied while the player shows, so the song list has to pick it up when it
        // returns to the top.
        ThemeEngine.setTheme(songs);
        up();

        assertSame(songs, device.top());
        assertEquals(Arrays.asList("Noon", "Alpha"), Arrays.asList(
                ((TextView) songs.findViewById(R.id.miniPlayerTitle)).getText().toString(),
                ((TextView) songs.findViewById(R.id.miniPlayerArtist)).getText().toString()));
        assertNotNull(((ImageView) songs.findViewById(R.id.miniPlayerAlbum)).getDrawable());
        // The mini player's background follows the new theme's action colour.
        assertEquals(ThemeEngine.actionColor(), ((ColorDrawable) songs.findViewById(R.id.miniPlayerLayout).getBackground()).getColor());

        ImageView pause = songs.findViewById(R.id.miniPlayerPause);
        // Pause sends PLAY_PAUSE as a key broadcast, and after 300 ms the button shows the play
        // icon.
        pause.performClick();
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, lastKeySent().getKeyCode());
        device.run(300);
        assertEquals(R.drawable.theater_play, shadowOf(pause.getDrawable()).getCreatedFromResId());
        songs.findViewById(R.id.miniPlayerNext).performClick();
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, lastKeySent().getKeyCode());

        // Tapping the mini player's title opens the full player.
        click(songs, R.id.miniPlayerTitle);
        assertTrue(device.top() instanceof PlayerNewRoot);
    }

    @Test
    public void sleepTimerShowsTheStopTimeForThePickAndStopsTheMusicThen() throws Exception
    {
        File music = temp.newFolder("music");
        // Night is still playing when five minutes have passed, which lets the timer's stop be
        // seen.
        Music.song(music, "Alpha", "Long", "Night", 1, 330);
        MainActivity2 main = launch(music);
        play(main, "Night");
        up();

        menu(main, R.id.auto_shutdown);
        AlertDialog dialog = dialog();
        NumberPicker minutes = dialog.findViewById(R.id.popup_timer_minutes);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, 5);
        // The expected text is computed before the picker change that follows, which calls
        // setValueInternal with notify set so the change listener runs as a real turn would; index
        // 1 matches the five minutes added here.
        String before = "Music stops at " + format.format(now.getTime());
        // The user turns the minutes wheel to "05".
        ReflectionHelpers.callInstanceMethod(minutes, "setValueInternal",
                ClassParameter.from(int.class, 1), ClassParameter.from(boolean.class, true));
        // A minute can turn over between the two clock readings, so the label may match either the
        // earlier or the later text.
        now = Calendar.getInstance();
        now.add(Calendar.MINUTE, 5);
        String label = ((TextView) dialog.findViewById(R.id.popup_timer_shutdown_hour)).getText().toString();
        assertTrue(label, label.equals(before) || label.equals("Music stops at " + format.format(now.getTime())));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One second short of five minutes the music still plays; two seconds later the position
        // is 0, and it stays 0.
        device.run(5 * 60000 - 1000);
        assertTrue(App.getPlayer().getPosition() > 0);
        device.run(2000);
        assertEquals(0, App.getPlayer().getPosition());
        device.run(1000);
        assertEquals(0, App.getPlayer().getPosition());
    }

    @Test
    public void exitAsksThenStopsTheMusicAndClosesTheAppAlsoWithNothingLoaded() throws Exception
    {
        MainActivity2 main = launch(library());
        MusicPlayer player = App.getPlayer();

        menu(main, R.id.exit);
        AlertDialog dialog = dialog();
        // The confirmation appears even when nothing is loaded.
        assertEquals("The music will stop. Exit anyway?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the stop key broadcast go out.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(KeyEvent.KEYCODE_MEDIA_STOP, lastKeySent().getKeyCode());
        // The media session hands the stop key to the player, as on a device.
        player.onStop();
        // Once stopped, the service ends and no screen remains.
        device.run(300);
        assertNull(device.service(MusicService.class));
        assertNull(device.top());
    }

    @Test
    public void olderArtistGridIsBuiltWithItsWidthAfterTheStorageGrant() throws Exception
    {
        MainActivity2 main = launch(library());
        // Storage permission is off when the grid starts and is granted only through the request
        // answer, so the grid is laid out after the grant.
        device.setStoragePermission(false);
        Activity grid = device.start(new Intent(main, MainActivity.class));
        device.answerPermissionRequest(true);
        device.run(300);

        assertCardsOfAThird(grid);
    }

    /** The older grid shows both artists, each card a third of the layout's width. */
    private GridLayout assertCardsOfAThird(Activity grid)
    {
        GridLayout cards = grid.findViewById(R.id.grid);
        assertEquals(Arrays.asList("Alpha", "Beta"), texts(cards));
        // Integer division, so a layout 1080 wide gives 360; requiring more than 0 stops the check
        // from passing on an unlaid layout where both widths are 0.
        int third = grid.findViewById(R.id.baseLayout).getWidth() / 3;
        assertTrue(third > 0);
        assertEquals(third, cards.getChildAt(0).getWidth());
        return cards;
    }
}
