/*
 * Robolectric tests of Auto DJ on Devices built over temporary music folders. launch opens the app
 * through the splash, optionally from a shortcut, while library only loads AppData and initialises
 * AutoDJ without opening a screen; both set the device and context fields that the tests then use.
 * The tests cover the two ways into an Auto DJ queue, playlists that follow learned transitions,
 * the pick modes, count lines in an .adj file, the recent history, recommendations by song count
 * and the settings screen.
 */
package com.norrora.leplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norrora.leplayer.activities.MainActivity2;
import com.norrora.leplayer.activities.PlaylistViewer;
import com.norrora.leplayer.activities.SettingsAutoDJ;
import com.norrora.leplayer.entities.Artist;
import com.norrora.leplayer.entities.AutoDJ;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.entities.SongCollection;
import com.norrora.leplayer.music.MusicPlayer;
import com.norrora.leplayer.players.PlayerNewRoot;
import com.norrora.leplayer.stubs.Device;
import com.norrora.leplayer.stubs.Start;
import com.norrora.leplayer.tools.AppData;

import org.farng.mp3.MP3File;
import org.farng.mp3.id3.FrameBodyPOPM;
import org.farng.mp3.id3.ID3v2_4Frame;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoDJTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Device device;
    private Context context;

    /** A device with Music's library, opened from the launcher (or a shortcut) past the splash. */
    private Activity launch(String shortcut) throws Exception
    {
        device = new Device(Music.library(temp.newFolder("music")));
        context = device.application;
        device.launch(App.class, shortcut);
        device.run(context.getResources().getInteger(R.integer.splash_on_screen) + 500);
        return device.top();
    }

    /** Auto DJ on a library as the app has it after start, without opening a screen. */
    private void library(File music) throws Exception
    {
        device = new Device(music);
        context = device.application;
        AppData.initNewInstance(context);
        AutoDJ.init(context.getContentResolver());
    }

    /**
     * Keeps both order and duplicates, so it serves for counting how often a title was picked and
     * for comparing histories in order.
     */
    private static List<String> titles(List<Song> songs)
    {
        List<String> titles = new ArrayList<>();
        for (Song song : songs)
            titles.add(song.getTitle());
        return titles;
    }

    @Test
    public void autoDJShortcutOpensThePlayerOnAnAutoDJQueue() throws Exception
    {
        Activity player = launch("autoDJ");
        assertTrue(player instanceof PlayerNewRoot);
        // Finishing the player shows that MainActivity2 was opened under it, while the queue of
        // 20, LePlayer.AUTO_DJ_LENGTH, goes on playing in AUTO_DJ mode.
        player.finish();
        device.run(100);
        assertTrue(device.top() instanceof MainActivity2);
        assertEquals(20, App.getPlayer().getPlayList().size());
        assertEquals(MusicPlayer.AUTO_DJ, App.getPlayer().getRandomMode());
        assertTrue(App.getPlayer().isPlaying());
    }

    @Test
    public void autoDJPlaysTwentySongsFromThePlaylistsAndGoesOnFromTheShuffleButton() throws Exception
    {
        launch(null);
        // The Auto DJ row of PlaylistPicker opens this
        device.start(new Intent(context, PlaylistViewer.class).putExtra("playlistName", "com.norrora.leplayer.auto_dj_playlist"));
        Activity viewer = device.top();
        assertEquals("Auto DJ", ((TextView) viewer.findViewById(R.id.playlist_name)).getText().toString());
        assertEquals(20, ((ListView) viewer.findViewById(R.id.playlist_list)).getAdapter().getCount());
        viewer.findViewById(R.id.playlist_fab_action_play).performClick();
        device.run(500);
        Activity player = device.top();
        assertTrue(player instanceof PlayerNewRoot);
        assertEquals(20, App.getPlayer().getPlayList().size());

        // The queue is replaced by the three library songs from index 0, so the Auto DJ extension
        // below shows up as growth past three songs.
        App.getPlayer().setPlaylist(SongCollection.getAllSongs(context.getContentResolver()), 0, false);
        device.run(300);
        player.findViewById(R.id.player_random).performClick();
        player.findViewById(R.id.player_random).performClick();
        assertEquals(MusicPlayer.AUTO_DJ, App.getPlayer().getRandomMode());
        player.findViewById(R.id.player_next).performClick();
        device.run(300);
        assertEquals(1, App.getPlayer().getCurrentSongId());
        assertTrue(App.getPlayer().getPlayList().size() > 10); // Auto DJ goes on from the three songs
    }

    @Test
    public void playlistFollowsTheLearnedTransitions() throws Exception
    {
        library(Music.library(temp.newFolder("music")));
        List<Song> songs = SongCollection.getAllSongs(context.getContentResolver()); // Evening, Morning, Noon
        AutoDJ.makeSynapse(context, songs.get(1), songs.get(0), 100); // First Light -> Second Wind
        AutoDJ.makeSynapse(context, songs.get(0), songs.get(1), 100); // Second Wind -> First Light

        // Songs 0 and 1 are linked both ways with weight 100, so the playlist has strong links to
        // follow at each step; the check is that no two songs in a row share an album.
        List<Song> playlist = AutoDJ.makePlaylistAI(context, 8);
        assertEquals(8, playlist.size());
        for (int i = 1; i < playlist.size(); i++)
            assertTrue(titles(playlist).toString(), !playlist.get(i).getAlbum().equals(playlist.get(i - 1).getAlbum()));
    }

    @Test
    public void modesKeepEachPickWithItsOdds() throws Exception
    {
        // Morning: five stars in its tag, and 99 plays that the app stored before this start
        File music = Music.library(temp.newFolder("music"));
        MP3File morning = new MP3File(new File(music, "Alpha/First Light/Morning.mp3"));
        // The POPM frame carries rating 255, the top of the 0..255 scale that Song.getRating uses,
        // which the test calls five stars.
        morning.getID3v2Tag().setFrame(new ID3v2_4Frame(new FrameBodyPOPM("player@example.org", (byte) 255, 0)));
        morning.save();
        new File(music, "Alpha/First Light/Morning.original.mp3").delete(); // the library's backup
        device = new Device(music);
        context = device.application;
        // Play counts are stored before launch as JSON per album, under
        // database/<artist>/<album>.db, mapping a title to its count.
        File counts = new File(context.getFilesDir(), "database/Alpha/First Light.db");
        counts.getParentFile().mkdirs();
        Files.write(counts.toPath(), "{\"Morning\": 99}".getBytes());
        device.launch(App.class, null);
        device.run(context.getResources().getInteger(R.integer.splash_on_screen) + 500);
        AutoDJ.init(context.getContentResolver());

        AppData.setAutoDJMode(AutoDJ.BEST_RATE); // five stars always kept, unrated 15 times in 100
        // Over 55 of 100 picks is well above the third that each of three equal songs would get,
        // so the mode has to favour Morning.
        assertTrue(Collections.frequency(titles(AutoDJ.createPlayList(100)), "Morning") > 55);
        AppData.setAutoDJMode(AutoDJ.MOST_PLAYED); // 99 plays kept 100 times in 100, none once
        assertTrue(Collections.frequency(titles(AutoDJ.createPlayList(100)), "Morning") > 55);
        AppData.setAutoDJMode(AutoDJ.MOST_RECENT);
        assertEquals(10, AutoDJ.createPlayList(10).size());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void synapseRaisesTheCountOfItsOwnLineOnly() throws Exception
    {
        library(Music.library(temp.newFolder("music")));
        Song from = new Song(1, "Alpha", "Red", "One", "", 1000, 1);
        // "Light 2" is a prefix of "Light 22", and the file lists "Light 22" first, so a line
        // found by prefix would raise the wrong count.
        Song to = new Song(2, "Beta", "Light 2", "Two", "", 1000, 1);
        File file = new File(context.getFilesDir(), "AutoDJ/artists/Alpha/Red.adj");
        file.getParentFile().mkdirs();
        // Lines end in CRLF, and the 1000 filler lines make the file large enough that a rewrite
        // made while it is still being read would keep growing it.
        StringBuilder lines = new StringBuilder("Beta,Light 22,1\r\nBeta,Light 2,2\r\n");
        for (int i = 0; i < 1000; i++)
            lines.append("Filler,Album ").append(i).append(",1\r\n");
        Files.write(file.toPath(), lines.toString().getBytes());

        // A file read while it is written can grow for ever: the count is raised on another thread
        Thread synapse = new Thread(() -> AutoDJ.makeSynapse(context, from, to));
        synapse.start();
        // The thread gets 20 seconds; if it is still running it is stopped with the deprecated
        // Thread.stop, so the test fails instead of hanging.
        synapse.join(20000);
        boolean ended = !synapse.isAlive();
        if (!ended)
            synapse.stop();
        assertTrue(ended);
        List<String> read = Files.readAllLines(file.toPath());
        // 1002 lines are the two Beta lines plus 1000 filler lines: only "Beta,Light 2" goes from
        // 2 to 3, while "Light 22" stays at 1 and the last filler line is still there.
        assertEquals(1002, read.size());
        assertEquals("Beta,Light 22,1", read.get(0));
        assertEquals("Beta,Light 2,3", read.get(1));
        assertEquals("Filler,Album 999,1", read.get(1001));
    }

    @Test
    public void historyComesNewestFirst() throws Exception
    {
        library(Music.library(temp.newFolder("music")));
        List<Song> songs = SongCollection.getAllSongs(context.getContentResolver());
        List<String> added = new ArrayList<>();
        // Each title is put at the front of the expected list, so it reads newest first; of 28
        // added, getMostRecent must give back the newest 26 in that order.
        for (int i = 0; i < 28; i++) // more than the 26 places: the oldest go
        {
            AutoDJ.addToRecent(context, songs.get(i % 3));
            added.add(0, songs.get(i % 3).getTitle());
        }
        assertEquals(added.subList(0, 26), titles(AutoDJ.getMostRecent(context).getSongs()));
    }

    @Test
    public void recommendedRanksArtistsAndAlbumsBySongCount() throws Exception
    {
        File music = temp.newFolder("music");
        // Songs per artist: Alpha has 1, Beta has 4 (three on B1 and one on B2), and Gamma has 2,
        // both on G1.
        Music.song(music, "Alpha", "A1", "a", 1, 1);
        Music.song(music, "Beta", "B1", "b1", 1, 1);
        Music.song(music, "Beta", "B1", "b2", 2, 1);
        Music.song(music, "Beta", "B1", "b3", 3, 1);
        Music.song(music, "Beta", "B2", "b4", 1, 1);
        Music.song(music, "Gamma", "G1", "g1", 1, 1);
        Music.song(music, "Gamma", "G1", "g2", 2, 1);
        library(music);
        List<Artist> artists = SongCollection.getFullCollection(context.getContentResolver());

        // Each row indexes the list from getFullCollection, as [artist] here and [artist, album]
        // below. Asking for 5 artists gives only the 3 there are: Beta (4) before Gamma (2) before
        // Alpha (1).
        int[][] byArtist = AutoDJ.getRecommended(AutoDJ.MODE_ARTISTS, 5);
        assertEquals(3, byArtist.length);
        assertEquals("Beta", artists.get(byArtist[0][0]).getName());
        assertEquals("Gamma", artists.get(byArtist[1][0]).getName());
        assertEquals("Alpha", artists.get(byArtist[2][0]).getName());
        // The top two albums are B1 with 3 songs and G1 with 2; B2 and A1, with one song each, are
        // left out.
        int[][] byAlbum = AutoDJ.getRecommended(AutoDJ.MODE_ALBUMS, 2);
        assertEquals(2, byAlbum.length);
        assertEquals("B1", artists.get(byAlbum[0][0]).getAlbum(byAlbum[0][1]).getName());
        assertEquals("G1", artists.get(byAlbum[1][0]).getAlbum(byAlbum[1][1]).getName());
    }

    /** Taps a row of a settings screen. */
    private Activity tap(int position)
    {
        Activity screen = device.top();
        ListView rows = (ListView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
        device.run(100);
        return screen;
    }

    @Test
    public void settingsSaveTheModeAndMoreLiveOnLeaving() throws Exception
    {
        launch(null);
        shadowOf(device.top()).clickMenuItem(R.id.settings);
        device.run(100);
        // Row 2 of the settings screen opens SettingsAutoDJ, whose texts at first describe the
        // best rated mode.
        tap(2); // AutoDJ
        Activity settings = device.top();
        assertTrue(settings instanceof SettingsAutoDJ);
        List<String> texts = Start.visibleTexts(settings.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Plays your best rated songs more often"));

        tap(0);
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 0 opens a dialog of modes; item 1, confirmed with the positive button, is
        // MOST_PLAYED, as both the new text and the saved mode show.
        modes.getListView().performItemClick(modes.getListView().getChildAt(1), 1, 1);
        modes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.run(100);
        texts = Start.visibleTexts(settings.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Plays your most played songs more often"));
        tap(1); // More live

        // Leaving the screen saves the settings; AppData.initNewInstance then reloads them, so the
        // asserts read what was stored and not what was held in memory.
        settings.onBackPressed();
        device.run(100);
        AppData.initNewInstance(context); // as saved
        assertEquals(AutoDJ.MOST_PLAYED, AppData.getAutoDJMode());
        assertTrue(AppData.isMoreLive());
    }
}
