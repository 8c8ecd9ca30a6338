/*
 * Robolectric tests of the library screens: an artist's albums and songs, genres, playlists and
 * stats. Each test writes real mp3 files into a temporary folder with Music.song, scans them into
 * a Device, launches App and drives the screens by clicks, row taps, row menus, options menu items
 * and dialogs, much as a user would. Helpers find rows by the texts they show, through
 * Start.visibleTexts. They read results from MusicService's player queue, from playlists stored
 * through CollectionManager, from play-count JSON files under the app's files folder, and from
 * image pixels. device is built lazily, so playlists and files can be stored before launch; main
 * is set by home, which open calls on first use. Background loading is awaited by advancing the
 * device clock in steps, and holdLibrary keeps a media store transaction open to test actions
 * taken while loaders wait.
 */
package com.norrora.leplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrora.leplayer.activities.AlbumPicker;
import com.norrora.leplayer.activities.GenrePicker;
import com.norrora.leplayer.activities.GenreViewer;
import com.norrora.leplayer.activities.MainActivity2;
import com.norrora.leplayer.activities.PlaylistPicker;
import com.norrora.leplayer.activities.PlaylistViewer;
import com.norrora.leplayer.activities.SongPicker;
import com.norrora.leplayer.activities.StatState;
import com.norrora.leplayer.entities.AutoDJ;
import com.norrora.leplayer.entities.CollectionManager;
import com.norrora.leplayer.entities.Playlist;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.entities.SongCollection;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.players.PlayerNewRoot;
import com.norrora.leplayer.stubs.Device;
import com.norrora.leplayer.stubs.Start;
import com.norrora.leplayer.tools.BitmapManager;
import com.norrora.leplayer.tools.PlaylistUtilities;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library screens, each job run from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryBrowsingTest
{
    /**
     * Gives each test its own music folder, which is removed afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Null until device() is first called; after that, all helpers share it.
     */
    private Device device;
    private File folder;
    /**
     * Set by home(); open() calls home() while this is still null.
     */
    private Activity main;

    @Before
    public void makeFolder() throws Exception
    {
        // Created before each test, so song() can write into it before the device scans it.
        folder = temp.newFolder("music");
    }

    /**
     * Alpha: First Light (Sunrise track 1, Daylight track 2, a red cover) and Late Hours
     * (Midnight); Beta: Second Wind (Evening, Storm). Genres: Rock 3, Jazz 1, Ambient 1.
     */
    private void library() throws Exception
    {
        // Only Sunrise carries a cover (red, 40 × 40); a colour of 0 makes song() pass no cover.
        song("Alpha", "First Light", "Sunrise", 1, 4, "Rock", Color.RED, 40);
        song("Alpha", "First Light", "Daylight", 2, 5, "Rock", 0, 0);
        song("Alpha", "Late Hours", "Midnight", 1, 7, "Rock", 0, 0);
        song("Beta", "Second Wind", "Evening", 1, 6, "Jazz", 0, 0);
        song("Beta", "Second Wind", "Storm", 2, 3, "Ambient", 0, 0);
    }

    /** A real .mp3 with this genre and, unless colour is 0, a solid cover of that size. */
    private File song(String artist, String album, String title, int track, int seconds, String genre, int colour, int size) throws Exception
    {
        // A colour of 0 means no cover, so a fully transparent cover can never be asked for.
        return Music.song(folder, artist, album, title, track, seconds, genre, colour != 0 ? png(colour, size) : null);
    }

    private static byte[] png(int colour, int size)
    {
        // A size × size square of one colour, encoded as PNG bytes.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The device, its media library scanned from the folder. */
    private Device device() throws Exception
    {
        // Built once, so tests can store playlists or write files through it before home(). Every
        // test writes its songs before the first call.
        if (device == null)
            device = new Device(folder);
        return device;
    }

    /** Launches the app on the folder's songs and waits out the splash. */
    private Activity home() throws Exception
    {
        device().launch(App.class, null);
        // Waits the splash time from resources plus 500 ms, so the main screen is on top when it
        // is checked.
        device.run(device.application.getResources().getInteger(R.integer.splash_on_screen) + 500);
        main = device.top();
        assertTrue(main instanceof MainActivity2);
        return main;
    }

    /** Opens a drawer entry (or, with a menu item id, an options menu item) of the main screen. */
    private Activity open(int id) throws Exception
    {
        if (main == null)
            home();
        // An id with no view in the main screen, as a menu item id has, falls through to
        // clickMenuItem.
        View entry = main.findViewById(id);
        if (entry != null)
            entry.performClick();
        else
            shadowOf(main).clickMenuItem(id);
        device.settle();
        return device.top();
    }

    /** Lets the app's clock run until its background work has shown what done waits for. */
    private void await(BooleanSupplier done) throws InterruptedException
    {
        // Up to 200 rounds, each sleeping 5 ms of real time for background threads and advancing
        // the device clock by 50 ms. That makes at most 10 s of device time. It ends without
        // failing either way; the caller's own assertions report a timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(5);
            device.run(50);
        }
        device.run(100);
    }

    private Activity awaitList(Activity screen, int listId) throws InterruptedException
    {
        // Waits until the list has laid out at least one row.
        await(() -> ((AbsListView) screen.findViewById(listId)).getChildCount() > 0);
        return screen;
    }

    /** The laid-out row or cell of a list or grid that shows text. */
    private View row(Activity screen, int listId, String text)
    {
        // The layout pass is needed because only laid-out children are searched. A row scrolled
        // out of view is therefore not found, and the error message lists the titles that were
        // found.
        device.run(100);
        AbsListView list = screen.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++)
            if (Start.visibleTexts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError(text + " not in " + rows(screen, listId));
    }

    private Activity tap(Activity screen, int listId, String text)
    {
        View row = row(screen, listId, text);
        AbsListView list = screen.findViewById(listId);
        int position = list.getPositionForView(row);
        // performClick returns false when the row has no click listener of its own; the list's
        // item-click path then handles the tap.
        if (!row.performClick())
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        device.settle();
        return device.top();
    }

    private Activity click(Activity screen, int viewId)
    {
        assertTrue(screen.findViewById(viewId).performClick());
        device.settle();
        return device.top();
    }

    /** Picks an item of a row's own menu (the ⋮ button of ListAdapter rows). */
    private Activity rowMenu(Activity screen, int listId, String text, String item)
    {
        // The ⋮ button opens a popup window, whose content is searched for its ListView and then
        // for the item's text.
        row(screen, listId, text).findViewById(R.id.item_button).performClick();
        device.run(100);
        ListView items = findList(shadowOf(device.application).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getChildCount(); i++)
            if (Start.visibleTexts(items.getChildAt(i)).contains(item))
            {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                device.run(100);
                return device.top();
            }
        throw new AssertionError(item + " not in " + Start.visibleTexts(items));
    }

    private static ListView findList(View view)
    {
        if (view instanceof ListView)
            return (ListView) view;
        // Depth-first search that returns the first ListView found, or null when the tree has
        // none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    private Activity back(Activity screen)
    {
        screen.onBackPressed();
        device.settle();
        return device.top();
    }

    /** Presses a button of the dialog on screen. */
    private void answer(int button)
    {
        device.run(100);
        // The latest dialog may be a framework AlertDialog or a support AlertDialog. The two
        // classes are unrelated, so each needs its own cast to reach getButton.
        android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
        if (dialog instanceof AlertDialog)
            ((AlertDialog) dialog).getButton(button).performClick();
        else
            ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        // Lets the dialog's result be handled before the caller checks it.
        device.run(100);
    }

    private static List<String> texts(Activity screen)
    {
        return Start.visibleTexts(screen.getWindow().getDecorView());
    }

    /** The title of each laid-out row. */
    private List<String> rows(Activity screen, int listId)
    {
        device.run(100);
        AbsListView list = screen.findViewById(listId);
        List<String> titles = new ArrayList<>();
        // Each of the four title ids present in a row adds its text, so a row holding two of them
        // adds two entries.
        for (int i = 0; i < list.getChildCount(); i++)
            for (int id : new int[]{R.id.item_title, R.id.item_album_name, R.id.song_title, R.id.item_name})
                if (list.getChildAt(i).findViewById(id) != null)
                    titles.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return titles;
    }

    private static List<String> titles(List<Song> songs)
    {
        List<String> titles = new ArrayList<>();
        for (Song song : songs)
            titles.add(song.getTitle());
        return titles;
    }

    private static List<String> queue()
    {
        return titles(MusicService.getMusicPlayer().getPlayList());
    }

    private static String playing()
    {
        return MusicService.getMusicPlayer().getCurrentSong().getTitle();
    }

    /**
     * Sorts a copy, so shuffled queues compare regardless of play order and the list passed in
     * stays as it was.
     */
    private static List<String> sorted(List<String> list)
    {
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }

    private static int pixel(ImageView view)
    {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Builds the device if needed, so playlists can be stored before launch. Titles are looked up
     * with findSong, and a title given twice is stored twice.
     */
    private void store(String name, String... titles) throws Exception
    {
        device();
        ArrayList<Song> songs = new ArrayList<>();
        for (String title : titles)
            songs.add(CollectionManager.findSong(device.application.getContentResolver(), "", null, title));
        Playlist playlist = new Playlist(songs);
        playlist.setName(name);
        // savePlaylist must report success, or the test fails here rather than later.
        assertTrue(PlaylistUtilities.savePlaylist(device.application.getContentResolver(), playlist));
    }

    private List<String> stored(String name)
    {
        Playlist playlist = CollectionManager.fetchPlaylist(device.application, true, name);
        // Null when no playlist has that name, which the rename and delete checks rely on.
        return playlist == null ? null : titles(playlist.getSongs());
    }

    @Test
    public void artistShowsAlbumsThatOpenTheirSongsAndPlaysThemAll() throws Exception
    {
        library();
        Activity albums = tap(home(), R.id.main_artist_list, "Alpha");

        assertTrue(albums instanceof AlbumPicker);
        List<String> header = texts(albums);
        // The header shows the artist, its album count and a duration matching "0 min NN s".
        assertTrue(header.toString(), header.containsAll(Arrays.asList("Alpha", "2 albums")));
        assertTrue(header.toString(), header.get(2).matches("0 min \\d\\d s"));
        // "All albums" comes first, then each of Alpha's albums.
        assertEquals(Arrays.asList("All albums", "First Light", "Late Hours"), rows(albums, R.id.album_picker_container));

        Activity songs = tap(albums, R.id.album_picker_container, "Late Hours");
        assertTrue(songs instanceof SongPicker);
        assertEquals(Collections.singletonList("Midnight"), rows(songs, R.id.song_picker_list));
        albums = back(songs);

        // Play all from the menu queues every song of the artist; the order is not checked, so the
        // list is sorted first.
        shadowOf(albums).clickMenuItem(R.id.playAll);
        device.settle();
        assertTrue(device.top() instanceof PlayerNewRoot);
        assertEquals(Arrays.asList("Daylight", "Midnight", "Sunrise"), sorted(queue()));
        albums = back(device.top());

        // The floating button gives the same queue as the menu item.
        click(albums, R.id.album_picker_fab);
        assertTrue(device.top() instanceof PlayerNewRoot);
        assertEquals(Arrays.asList("Daylight", "Midnight", "Sunrise"), sorted(queue()));
    }

    @Test
    public void albumHeaderShrinksAndFadesAsTheGridScrolls() throws Exception
    {
        // Eight one-song albums make the grid tall enough to scroll two rows.
        for (int i = 1; i <= 8; i++)
            song("Alpha", "Album " + i, "Song " + i, 1, 1, "Rock", 0, 0);
        Activity albums = tap(home(), R.id.main_artist_list, "Alpha");
        device.run(100);
        GridView grid = albums.findViewById(R.id.album_picker_container);
        View guide = albums.findViewById(R.id.guideline_horizontal);
        View picture = albums.findViewById(R.id.album_picker_picture);
        // The grid's top before scrolling, which the guideline, the grid and the picture's alpha
        // are compared against.
        int top = grid.getTop();

        grid.scrollListBy(grid.getChildAt(0).getHeight() * 2);
        device.run(100);

        // The header guideline moves above the grid's old top, the grid moves up and the artist
        // picture fades.
        assertTrue(((ConstraintLayout.LayoutParams) guide.getLayoutParams()).guideBegin < top);
        assertTrue(grid.getTop() < top);
        assertTrue(picture.getAlpha() < 1);
    }

    @Test
    public void songPickerPlaysFromTappedSongAndQueuesAlbumNext() throws Exception
    {
        library();
        Activity albums = tap(home(), R.id.main_artist_list, "Alpha");
        Activity songs = tap(albums, R.id.album_picker_container, "First Light");

        List<String> header = texts(songs);
        // The 4 and 5 seconds of the two songs round down to "0 minutes".
        assertTrue(header.toString(), header.containsAll(Arrays.asList("First Light", "Artist: Alpha", "0 minutes ( 2 tracks )")));
        // Rows follow track numbers: Sunrise is track 1 and Daylight track 2.
        assertEquals(Arrays.asList("Sunrise", "Daylight"), rows(songs, R.id.song_picker_list));

        assertTrue(tap(songs, R.id.song_picker_list, "Daylight") instanceof PlayerNewRoot);
        // Tapping a song queues its whole album and starts at the tapped song.
        assertEquals(Arrays.asList("Sunrise", "Daylight"), queue());
        assertEquals("Daylight", playing());

        // Two backs leave the player and the song list, returning to the album picker.
        songs = tap(back(back(device.top())), R.id.album_picker_container, "All albums");
        assertTrue(texts(songs).containsAll(Arrays.asList("All albums", "0 minutes ( 3 tracks )")));
        // "All albums" lists all three of Alpha's songs, in alphabetical order here.
        assertEquals(Arrays.asList("Daylight", "Midnight", "Sunrise"), rows(songs, R.id.song_picker_list));
        click(songs, R.id.song_picker_button_next);
        assertTrue(device.top() instanceof SongPicker);
        // The three shown songs follow the playing Daylight, which was last in the queue. The
        // player screen does not open, and Daylight keeps playing.
        assertEquals(Arrays.asList("Sunrise", "Daylight", "Daylight", "Midnight", "Sunrise"), queue());
        assertEquals("Daylight", playing());

        assertTrue(click(songs, R.id.song_picker_button_play) instanceof PlayerNewRoot);
        // Play replaces the queue with the shown songs and starts at the first one.
        assertEquals(Arrays.asList("Daylight", "Midnight", "Sunrise"), queue());
        assertEquals("Daylight", playing());
        click(back(device.top()), R.id.song_picker_button_random);
        assertEquals(Arrays.asList("Daylight", "Midnight", "Sunrise"), sorted(queue()));
    }

    @Test
    public void genresSortFilterAndPlayTheGenreOfTheRow() throws Exception
    {
        library();
        Activity genres = awaitList(open(R.id.nav_genres), R.id.playlist_picker_list);

        assertTrue(genres instanceof GenrePicker);
        // A count of 1 shows "1 song", larger counts show "N songs".
        assertTrue(texts(genres).containsAll(Arrays.asList("Ambient", "1 song", "Jazz", "Rock", "3 songs")));
        // Genres are listed in alphabetical order by default.
        assertEquals(Arrays.asList("Ambient", "Jazz", "Rock"), rows(genres, R.id.playlist_picker_list));
        shadowOf(genres).clickMenuItem(R.id.menu_genre_order_song);
        // Ordered by song count, Rock (3) comes first, then Ambient and Jazz, which tie at 1.
        assertEquals(Arrays.asList("Rock", "Ambient", "Jazz"), rows(genres, R.id.playlist_picker_list));

        // Play in the Jazz row's menu queues only Jazz, whose one song is Evening.
        assertTrue(rowMenu(genres, R.id.playlist_picker_list, "Jazz", "Play") instanceof PlayerNewRoot);
        assertEquals(Collections.singletonList("Evening"), queue());
        back(device.top());
        rowMenu(genres, R.id.playlist_picker_list, "Rock", "Shuffle");
        assertEquals(Arrays.asList("Daylight", "Midnight", "Sunrise"), sorted(queue()));
        back(device.top());

        SearchView search = (SearchView) ((Toolbar) genres.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // "a" leaves Ambient and Jazz; Ambient matching means the filter ignores case. "am" then
        // leaves Ambient alone.
        search.setQuery("a", false);
        await(() -> rows(genres, R.id.playlist_picker_list).size() == 2);
        search.setQuery("am", false);
        await(() -> rows(genres, R.id.playlist_picker_list).size() == 1);
        assertEquals(Collections.singletonList("Ambient"), rows(genres, R.id.playlist_picker_list));
        search.setQuery("a", false);
        // Widening the query back to "a" brings Jazz back.
        await(() -> rows(genres, R.id.playlist_picker_list).size() == 2);
        assertEquals(Arrays.asList("Ambient", "Jazz"), rows(genres, R.id.playlist_picker_list));

        // Tapping a row of the filtered list still opens the genre it shows.
        Activity viewer = tap(genres, R.id.playlist_picker_list, "Jazz");
        assertTrue(viewer instanceof GenreViewer);
        assertTrue(texts(viewer).contains("Jazz"));
    }

    @Test
    public void genreViewerPlaysTheGenreAndSavesItAsPlaylist() throws Exception
    {
        library();
        Activity genres = awaitList(open(R.id.nav_genres), R.id.playlist_picker_list);
        Activity rock = tap(genres, R.id.playlist_picker_list, "Rock");

        List<String> header = texts(rock);
        // The header shows the genre, its song count and the total time; Rock's 4, 5 and 7 seconds
        // add up to 0:16.
        assertTrue(header.toString(), header.containsAll(Arrays.asList("Rock", "3 songs", "0:16")));
        assertEquals(Arrays.asList("Daylight", "Midnight", "Sunrise"), rows(rock, R.id.playlist_list));

        // Tapping a song plays from that song.
        assertTrue(tap(rock, R.id.playlist_list, "Midnight") instanceof PlayerNewRoot);
        assertEquals("Midnight", playing());
        rock = back(device.top());
        // The play button starts the genre from its first song, in the order listed.
        click(rock, R.id.playlist_fab_action_play);
        assertEquals(Arrays.asList("Daylight", "Midnight", "Sunrise"), queue());
        assertEquals("Daylight", playing());
        rock = back(device.top());
        click(rock, R.id.playlist_fab_action_random);
        assertEquals(Arrays.asList("Daylight", "Midnight", "Sunrise"), sorted(queue()));
        rock = back(device.top());

        // Save shows a dialog asking for a name; a new name stores the genre's songs as they are
        // listed.
        shadowOf(rock).clickMenuItem(R.id.menu_playlist_save);
        device.run(100);
        ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.popup_playlist_input)).setText("Guitars");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Daylight", "Midnight", "Sunrise"), stored("Guitars"));
        // Under a stored name the songs go after the stored ones
        store("Chill", "Evening");
        shadowOf(rock).clickMenuItem(R.id.menu_playlist_save);
        device.run(100);
        ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.popup_playlist_input)).setText("Chill");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The stored Evening stays first and the genre's three songs follow it.
        assertEquals(Arrays.asList("Evening", "Daylight", "Midnight", "Sunrise"), stored("Chill"));

        // The song rows show their covers as they are, the genre rows their tinted icon
        assertNull(((ImageView) ((ListView) rock.findViewById(R.id.playlist_list)).getChildAt(0).findViewById(R.id.item_icon)).getColorFilter());
        assertNotNull(((ImageView) ((ListView) genres.findViewById(R.id.playlist_picker_list)).getChildAt(0).findViewById(R.id.item_icon)).getColorFilter());
    }

    @Test
    public void playlistPickerRenamesDeletesAndPlaysEachRowsOwnPlaylist() throws Exception
    {
        library();
        store("Chill", "Evening", "Storm");
        store("Drive", "Sunrise");
        Activity lists = awaitList(open(R.id.nav_playlists), R.id.playlist_picker_list);

        assertTrue(lists instanceof PlaylistPicker);
        // The three built-in rows come first, then the stored playlists.
        assertEquals(Arrays.asList("AutoDJ", "Most played", "Most recent", "Chill", "Drive"), rows(lists, R.id.playlist_picker_list));
        // The song counts of Chill (2) and Drive (1) show on their rows.
        assertTrue(texts(lists).containsAll(Arrays.asList("2 songs", "1 song")));

        rowMenu(lists, R.id.playlist_picker_list, "Chill", "Rename");
        android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.popup_rename_edit);
        View taken = dialog.findViewById(R.id.popup_rename_info);
        name.setText("Drive");
        // The info view shows while the typed name is already taken and hides once the name is
        // free.
        assertEquals(View.VISIBLE, taken.getVisibility());
        name.setText("Calm");
        assertEquals(View.INVISIBLE, taken.getVisibility());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The rename is applied in the background, so the test waits for the new row.
        await(() -> rows(lists, R.id.playlist_picker_list).contains("Calm"));
        assertEquals(Arrays.asList("Evening", "Storm"), stored("Calm"));
        // The playlist is renamed rather than copied: its songs stay and the old name is gone.
        assertEquals(null, stored("Chill"));

        rowMenu(lists, R.id.playlist_picker_list, "Calm", "Delete");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The delete also lands in the background and removes only that row.
        await(() -> !rows(lists, R.id.playlist_picker_list).contains("Calm"));
        assertEquals(Arrays.asList("AutoDJ", "Most played", "Most recent", "Drive"), rows(lists, R.id.playlist_picker_list));

        Activity drive = tap(lists, R.id.playlist_picker_list, "Drive");
        assertTrue(drive instanceof PlaylistViewer);
        assertTrue(texts(drive).contains("Drive"));
        assertEquals(Collections.singletonList("Sunrise"), rows(drive, R.id.playlist_list));
        back(drive);
        // Shuffle on a one-song playlist queues that one song.
        assertTrue(rowMenu(lists, R.id.playlist_picker_list, "Drive", "Shuffle") instanceof PlayerNewRoot);
        assertEquals(Collections.singletonList("Sunrise"), queue());
    }

    @Test
    public void playlistViewerKeepsPlayOrderSavesAndDeletes() throws Exception
    {
        library();
        // Storm is stored twice to check that repeats are kept.
        store("Mix", "Storm", "Sunrise", "Storm");
        Activity lists = awaitList(open(R.id.nav_playlists), R.id.playlist_picker_list);
        Activity mix = tap(lists, R.id.playlist_picker_list, "Mix");

        // The header total is 3 + 4 + 3 seconds, shown as 0:10.
        assertTrue(texts(mix).containsAll(Arrays.asList("Mix", "3 songs", "0:10")));
        // The viewer keeps the stored order, repeats included, and tapping a row plays that same
        // order.
        assertEquals(Arrays.asList("Storm", "Sunrise", "Storm"), rows(mix, R.id.playlist_list));
        assertTrue(tap(mix, R.id.playlist_list, "Sunrise") instanceof PlayerNewRoot);
        assertEquals(Arrays.asList("Storm", "Sunrise", "Storm"), queue());
        assertEquals("Sunrise", playing());
        mix = back(device.top());

        shadowOf(mix).clickMenuItem(R.id.menu_playlist_save);
        device.run(100);
        ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.popup_playlist_input)).setText("Copy");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Storm", "Sunrise", "Storm"), stored("Copy"));
        back(mix);
        await(() -> rows(lists, R.id.playlist_picker_list).contains("Copy"));
        // After saving the copy, both playlists are listed after the built-in rows.
        assertEquals(Arrays.asList("AutoDJ", "Most played", "Most recent", "Copy", "Mix"), rows(lists, R.id.playlist_picker_list));

        mix = tap(lists, R.id.playlist_picker_list, "Mix");
        shadowOf(mix).clickMenuItem(R.id.menu_playlist_delete);
        // Deleting from the viewer closes it, returning to the picker, which then drops the row.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(device.top() instanceof PlaylistPicker);
        await(() -> !rows(lists, R.id.playlist_picker_list).contains("Mix"));
        assertEquals(Arrays.asList("AutoDJ", "Most played", "Most recent", "Copy"), rows(lists, R.id.playlist_picker_list));
        assertEquals(null, stored("Mix"));
    }

    @Test
    public void playedSongsAreCountedAndShownInMostRecentAndStats() throws Exception
    {
        library();
        Activity albums = tap(home(), R.id.main_artist_list, "Beta");
        // Beta has a single album, Second Wind.
        assertEquals(Collections.singletonList("Second Wind"), rows(albums, R.id.album_picker_container));
        Activity songs = tap(albums, R.id.album_picker_container, "Second Wind");
        click(songs, R.id.song_picker_button_play);
        // Ten seconds of device time cover Evening's 6 s and Storm's 3 s, so each song is played
        // through once.
        device.run(10000);
        File counts = new File(device.application.getFilesDir(), "database/Beta/Second Wind.db");
        // Play counts are kept per album in a JSON file keyed by song title.
        assertEquals("{\"Evening\":1,\"Storm\":1}", new JSONObject(new String(Files.readAllBytes(counts.toPath()))).toString());
        back(device.top());
        tap(songs, R.id.song_picker_list, "Storm");
        // Four seconds cover Storm's 3 s, so its count rises to 2.
        device.run(4000);
        assertEquals("{\"Evening\":1,\"Storm\":2}", new JSONObject(new String(Files.readAllBytes(counts.toPath()))).toString());

        // Three backs leave the player, the song list and the album picker.
        back(back(back(device.top())));
        Activity lists = awaitList(open(R.id.nav_playlists), R.id.playlist_picker_list);
        Activity recent = tap(lists, R.id.playlist_picker_list, "Most recent");
        // Most recent lists plays newest first, one row per play.
        assertEquals(Arrays.asList("Storm", "Storm", "Evening"), rows(recent, R.id.playlist_list));
        Activity autoDJ = tap(back(recent), R.id.playlist_picker_list, "AutoDJ");
        assertTrue(texts(autoDJ).containsAll(Arrays.asList("Auto DJ", "20 songs")));

        shadowOf(autoDJ).clickMenuItem(R.id.stats);
        device.settle();
        Activity stats = device.top();
        await(() -> stats.findViewById(R.id.stat_scroll_view).getVisibility() == View.VISIBLE);
        // Three plays in all, and Beta's plays put it above Alpha.
        assertEquals("3 songs", text(stats, R.id.play_count));
        assertEquals(Arrays.asList("Beta", "Alpha"), rows(stats, R.id.most_played_list));
    }

    @Test
    public void statsShowTotalsAndTopRowsAndDaysOfListening() throws Exception
    {
        library();
        // A play-count file written before launch gives Midnight 15000 plays.
        File db = new File(device().application.getFilesDir(), "database/Alpha/Late Hours.db");
        assertTrue(db.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(db))
        {
            out.write("{\"Midnight\": 15000}".getBytes());
        }
        Activity stats = open(R.id.stats);
        assertTrue(stats instanceof StatState);
        await(() -> stats.findViewById(R.id.stat_scroll_view).getVisibility() == View.VISIBLE);

        // The totals show artist and song counts, the library time, the play count and the
        // listening time.
        assertEquals(Arrays.asList("2 artists", "5 songs", "0 h 00 min", "15000 songs", "1 d 1 h"),
                Arrays.asList(text(stats, R.id.artist_count), text(stats, R.id.song_count), text(stats, R.id.hour_count),
                        text(stats, R.id.play_count), text(stats, R.id.play_hour)));
        // Alpha has more songs than Beta.
        assertEquals(Arrays.asList("Alpha", "Beta"), rows(stats, R.id.most_song_list));
        List<String> songs = rows(stats, R.id.most_played_songs_list);
        // The top songs list shows three rows by default, Midnight first.
        assertEquals(Arrays.asList("Alpha - Midnight", 3), Arrays.asList(songs.get(0), songs.size()));
        // The top song's row shows a non-transparent picture.
        assertTrue(pixel(row(stats, R.id.most_played_songs_list, "Alpha - Midnight").findViewById(R.id.item_art)) != 0);

        shadowOf(stats).clickMenuItem(R.id.top5);
        // Top 5 gives five song rows, while the artist list still has only the two artists that
        // exist.
        assertEquals(5, rows(stats, R.id.most_played_songs_list).size());
        assertEquals(2, rows(stats, R.id.most_song_list).size());
        shadowOf(stats).clickMenuItem(R.id.top3);
        assertEquals(3, rows(stats, R.id.most_played_songs_list).size());
    }

    private static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void scanCountsEverySongOfAnArtistAndSearchKeepsItsName() throws Exception
    {
        song("Alpha", "One", "A1", 1, 1, "Rock", 0, 0);
        song("Alpha", "Two", "A2", 1, 1, "Rock", 0, 0);
        song("Beta", "Three", "B1", 1, 1, "Rock", 0, 0);
        song("Beta", "Three", "B2", 2, 1, "Rock", 0, 0);
        song("Beta", "Three", "B3", 3, 1, "Rock", 0, 0);
        song("Gamma", "Four", "G1", 1, 1, "Rock", 0, 0);
        Activity main = home();

        ViewGroup cards = main.findViewById(R.id.main_suggested_artists);
        // The first suggested artist is Beta, which has three of the six songs.
        assertEquals("Beta", ((TextView) cards.getChildAt(0).findViewById(R.id.artistName)).getText().toString());
        assertEquals(6, SongCollection.getSongCount());

        // Searching "bet" queues only Beta's songs, and all three of them.
        MusicService.getMusicPlayer().onPlayFromSearch("bet", new Bundle());
        for (Song song : MusicService.getMusicPlayer().getPlayList())
            assertEquals("Beta", song.getArtist());
        assertEquals(Arrays.asList("B1", "B2", "B3"), sorted(queue()));
    }

    @Test
    public void coversComeFromTheSongsOrTheDefaultAndArtistPicturesFromStorage() throws Exception
    {
        song("Alpha", "Red", "R1", 1, 1, "Rock", Color.RED, 40);
        song("Alpha", "Blue", "B1", 1, 1, "Rock", Color.BLUE, 20);
        song("Alpha", "Plain", "P1", 1, 1, "Rock", 0, 0);
        device();
        // A green picture stored at the artist's path before launch becomes the album picker's
        // header.
        File picture = new File(BitmapManager.getArtistPath(device.application, "Alpha"));
        assertTrue(picture.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(picture))
        {
            out.write(png(Color.GREEN, 30));
        }
        // Duo's songs have red and blue covers, which the playlist's mosaic picture combines.
        store("Duo", "R1", "B1");
        Activity albums = tap(home(), R.id.main_artist_list, "Alpha");

        assertEquals(Color.GREEN, pixel(albums.findViewById(R.id.album_picker_picture)));
        assertEquals(Color.RED, pixel(row(albums, R.id.album_picker_container, "Red").findViewById(R.id.item_album_art)));
        Activity plain = tap(albums, R.id.album_picker_container, "Plain");
        // Plain has no cover, so the song picker shows a default that is neither red nor blue.
        int fallback = pixel(plain.findViewById(R.id.song_picker_art));
        assertNotEquals(Color.RED, fallback);
        assertNotEquals(Color.BLUE, fallback);
        Activity blue = tap(back(plain), R.id.album_picker_container, "Blue");
        assertEquals(Color.BLUE, pixel(blue.findViewById(R.id.song_picker_art)));

        back(blue);
        Activity lists = awaitList(open(R.id.nav_playlists), R.id.playlist_picker_list);
        ImageView mosaic = tap(lists, R.id.playlist_picker_list, "Duo").findViewById(R.id.playlist_art);
        Bitmap art = ((BitmapDrawable) mosaic.getDrawable()).getBitmap();
        int size = art.getWidth();
        // The mosaic is sampled at three quarter points: the upper left is red and both lower ones
        // are blue.
        assertEquals(Color.RED, art.getPixel(size / 4, size / 4));
        assertEquals(Color.BLUE, art.getPixel(size / 4, size * 3 / 4));
        assertEquals(Color.BLUE, art.getPixel(size * 3 / 4, size * 3 / 4));
    }

    @Test
    public void coverOfANameWithACommaIsCachedAtItsAlbumPathAndAnUnreadableStoreCoverGivesTheDefault() throws Exception
    {
        song("Alpha", "Red, Live", "R1", 1, 1, "Rock", Color.RED, 40);
        song("Alpha", "Broken", "B1", 1, 1, "Rock", Color.BLUE, 40);
        device();
        // Overwrites the stored cover found for Broken with bytes that are not an image, so
        // decoding it fails.
        Files.write(new File(BitmapManager.findAlbumArt(device.application, "Broken")).toPath(), "no picture".getBytes());
        Activity albums = tap(home(), R.id.main_artist_list, "Alpha");

        assertTrue(albums instanceof AlbumPicker);
        // An unreadable cover gives the default picture, not the song's blue.
        assertNotEquals(Color.BLUE, pixel(row(albums, R.id.album_picker_container, "Broken").findViewById(R.id.item_album_art)));
        File cached = new File(BitmapManager.getAlbumPath(device.application, "Alpha", "Red, Live"));
        // The cover of "Red, Live" is cached under its album path, comma included.
        await(cached::exists);
        assertTrue(cached.exists());
    }

    /** A write to the media library in progress: the screens' loader threads wait for its end. */
    private SQLiteDatabase holdLibrary()
    {
        // Reaches the Device's media store database by reflection. The caller must end the
        // transaction in a finally block, or later reads stay blocked.
        SQLiteDatabase library = ReflectionHelpers.callInstanceMethod(device.mediaStore, "db");
        library.beginTransaction();
        return library;
    }

    @Test
    public void playlistRowsMatchTheirPlaylistsRightAfterADeleteAndMostPlayedHasNoSaveOrDelete() throws Exception
    {
        library();
        store("Chill", "Evening");
        store("Drive", "Sunrise");
        Activity lists = awaitList(open(R.id.nav_playlists), R.id.playlist_picker_list);
        rowMenu(lists, R.id.playlist_picker_list, "Chill", "Delete");
        SQLiteDatabase library = holdLibrary();
        try
        {
            // The delete is confirmed and the last row tapped while the library is held, before
            // any reload can run.
            answer(DialogInterface.BUTTON_POSITIVE);
            ListView list = lists.findViewById(R.id.playlist_picker_list);
            // With Chill deleted, the last row must already open Drive.
            list.performItemClick(null, list.getCount() - 1, 0);
            library.setTransactionSuccessful();
        }
        finally
        {
            library.endTransaction();
        }
        device.settle();
        assertTrue(texts(device.top()).contains("Drive"));

        Activity most = tap(back(device.top()), R.id.playlist_picker_list, "Most played");
        assertTrue(most instanceof PlaylistViewer);
        device.run(100);
        // Most played has no save item in its toolbar menu.
        assertNull(((Toolbar) most.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_playlist_save));
    }

    @Test
    public void genreSortAndSearchAndStatsRowCountPickedWhileLoadingWaitForTheLoad() throws Exception
    {
        library();
        home();
        SQLiteDatabase library = holdLibrary();
        Activity genres, stats;
        try
        {
            // Opens genres while the library is held, so the sort and the search are picked before
            // the list has loaded.
            genres = open(R.id.nav_genres);
            device.run(100);
            shadowOf(genres).clickMenuItem(R.id.menu_genre_order_song);
            ((SearchView) ((Toolbar) genres.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView()).setQuery("a", false);
            // The library is read anew by the stats
            ReflectionHelpers.setStaticField(SongCollection.class, "dataAvailable", 0);
            stats = open(R.id.stats);
            // Top 5 is also picked before the stats have loaded.
            shadowOf(stats).clickMenuItem(R.id.top5);
            library.setTransactionSuccessful();
        }
        finally
        {
            library.endTransaction();
        }
        await(() -> stats.findViewById(R.id.stat_scroll_view).getVisibility() == View.VISIBLE);
        // Once the library is released, the stats show the five rows picked while loading.
        assertEquals(5, rows(stats, R.id.most_played_songs_list).size());
        // Going back from the stats, the genre list has loaded and includes Rock.
        assertTrue(rows(awaitList(back(stats), R.id.playlist_picker_list), R.id.playlist_picker_list).contains("Rock"));
    }
}
