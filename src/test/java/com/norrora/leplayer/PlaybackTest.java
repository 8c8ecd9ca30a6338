/*
 * Robolectric tests for playback through every route into the music service's player. The routes
 * are the player screen and its queue page, the mini player, media-button broadcasts, notification
 * actions, audio focus, session requests, the media browser, voice, shake and service commands.
 * They also check the side effects: the saved session, scrobbler broadcasts, history files and
 * released audio focus. launch builds the library, waits out the splash and stores device, app and
 * player, so it must run first. player must be read again after the service restarts. key,
 * session, tap and deliver each let a few hundred milliseconds pass, so their effects can be
 * asserted on the next line. The library's titles are Evening by Beta on Second Wind, and Morning
 * and Noon by Alpha on First Light.
 */
package com.norrora.leplayer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrora.leplayer.activities.MainActivity2;
import com.norrora.leplayer.entities.AutoDJ;
import com.norrora.leplayer.entities.Playlist;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.entities.SongCollection;
import com.norrora.leplayer.music.MusicPlayer;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.players.PlayerNewList;
import com.norrora.leplayer.players.PlayerNewRoot;
import com.norrora.leplayer.stubs.Device;
import com.norrora.leplayer.stubs.Start;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.PlaylistUtilities;
import com.norrora.leplayer.tools.VoiceCommandHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * Playback: the player screen and its queue page, the music service and its player, media
 * buttons, notification, audio focus, session, media browser, search, voice, shake and logs.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * A new folder for each test, so launch can create "music" fresh every time.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set by launch; every helper that runs time or reads the top activity needs it.
     */
    private Device device;
    private Context app;
    /**
     * The service's player, as read after launch; after a restart, the test must read it again
     * from MusicService.
     */
    private MusicPlayer player;

    /** The app opened from the launcher on Music.library's three songs, on its main screen. */
    private Activity launch() throws Exception
    {
        return launch(Music.library(temp.newFolder("music")));
    }

    private Activity launch(File music) throws Exception
    {
        // Background tasks run at once, so that their results show within device.run
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The device is built on the given music folder, so tests can add songs before launching.
        device = new Device(music);
        app = device.application;
        device.launch(App.class, null);
        // Waits the splash's configured display time plus 500 ms, so the main screen is on top.
        device.run(app.getResources().getInteger(R.integer.splash_on_screen) + 500);
        // Read after the splash, once the app has started the service that owns the player.
        player = MusicService.getMusicPlayer();
        return device.top();
    }

    /** Taps the song in the main screen's list of songs; the player opens and plays it. */
    private void play(Activity main, String title)
    {
        // Switches the main list to songs, whose rows are expected in the order of
        // SongCollection.getAllSongs.
        main.findViewById(R.id.nav_songs).performClick();
        device.run(100);
        ListView list = main.findViewById(R.id.main_artist_list);
        List<Song> songs = SongCollection.getAllSongs(app.getContentResolver());
        // Clicks the row whose index matches the title's place in the library list; an unknown
        // title clicks nothing and the assertions below fail.
        for (int i = 0; i < songs.size(); i++)
            if (songs.get(i).getTitle().equals(title))
                list.performItemClick(list.getChildAt(i), i, i);
        device.run(500);
        // Tapping a song opens the player screen on top.
        assertTrue(device.top() instanceof PlayerNewRoot);
        assertPlaying(title);
    }

    private void assertPlaying(String title)
    {
        assertEquals(title, player.getCurrentSong().getTitle());
        assertTrue(player.isPlaying());
        // Checks that the position moves over 200 ms, since isPlaying alone could be true while no
        // audio advances.
        int position = player.getPosition();
        device.run(200);
        assertTrue(player.getPosition() > position);
    }

    private List<String> queue()
    {
        List<String> titles = new ArrayList<>();
        for (Song song : player.getPlayList())
            titles.add(song.getTitle());
        return titles;
    }

    /** Sends a media key as the app's buttons, a headset and the system do, and lets it act. */
    private void key(int action, int code)
    {
        // The explicit package limits the broadcast to this app's receivers; each call sends a
        // single key event, down or up.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        deliver();
    }

    /** Lets what was just sent reach the player, through the manifest's receiver and the service's session. */
    private void deliver()
    {
        // 350 ms covers the hop from receiver to service to session to player.
        device.run(350);
    }

    /** A controller's request as the service's session gets it from the system. */
    private void session(String dispatch, ClassParameter<?>... args)
    {
        // The first parameter is always the caller's RemoteUserInfo, given as the system UI with
        // this process's pid and uid; the request's own arguments follow.
        ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
        all[0] = from(RemoteUserInfo.class, new RemoteUserInfo("com.android.systemui", Process.myPid(), Process.myUid()));
        System.arraycopy(args, 0, all, 1, args.length);
        // Invokes the dispatch method on the framework session behind the compat one, the way a
        // real controller's request arrives.
        ReflectionHelpers.callInstanceMethod(mediaSession().getMediaSession(), dispatch, all);
        device.run(300);
    }

    private MediaSessionCompat mediaSession()
    {
        // Reads the service's private mediaSession field, so renaming that field breaks these
        // tests.
        return ReflectionHelpers.getField(device.service(MusicService.class), "mediaSession");
    }

    private int sessionState()
    {
        // A controller on the service's session reports the playback state that outside apps see.
        return new MediaControllerCompat(app, mediaSession()).getPlaybackState().getState();
    }

    private void seekNearEnd()
    {
        // 300 ms before the end and then 600 ms of time, so the song finishes and the completion
        // path runs.
        player.onSeekTo(player.getDuration() - 300);
        device.run(600);
    }

    private MediaPlayer mediaPlayer()
    {
        // The private field name must match the player's, because the tests read the platform
        // player's state through it.
        return ReflectionHelpers.getField(player, "mediaPlayer");
    }

    private List<Intent> broadcasts(String action)
    {
        List<Intent> sent = new ArrayList<>();
        // Robolectric records every broadcast sent during the test, so the filtered list keeps
        // them all in the order they were sent.
        for (Intent intent : shadowOf(device.application).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                sent.add(intent);
        return sent;
    }

    @Test
    public void appButtonsAndHeadsetReachThePlayerThroughReceiverServiceAndSession() throws Exception
    {
        Activity main = launch();
        play(main, "Noon");
        Activity screen = device.top();
        screen.findViewById(R.id.player_next).performClick();
        deliver();
        // After the on-screen next, the queue is at index 1 and still playing.
        assertEquals(1, player.getCurrentSongId());
        assertTrue(player.isPlaying());
        screen.findViewById(R.id.player_prev).performClick();
        deliver();
        assertPlaying("Noon");

        // A headset press: key down, then key up
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // One down/up pair toggles the player once: down and up together pause, they are not two
        // separate presses.
        assertFalse(player.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertPlaying("Noon");
    }

    @Test
    public void notificationShowsTheSongFollowsPlayAndPauseAndItsButtonsWork() throws Exception
    {
        Activity main = launch();
        play(main, "Noon");
        MusicService service = device.service(MusicService.class);
        // The notification the service last put in the foreground while the song plays.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Noon", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Alpha", shown.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shown.getLargeIcon());
        // Four actions: 0 ends playback, 1 goes back, 2 plays or pauses, 3 skips, as the steps
        // below show.
        assertEquals(4, shown.actions.length);
        assertEquals(R.drawable.player_pause, shown.actions[2].getIcon().getResId());

        shown.actions[2].actionIntent.send();
        deliver();
        assertFalse(player.isPlaying());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification paused = shadowOf(notifications).getNotification(101);
        // Once paused, notification 101 is no longer ongoing, so it can be swiped away, and its
        // play/pause action shows the play picture.
        assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(R.drawable.player_play, paused.actions[2].getIcon().getResId());

        paused.actions[3].actionIntent.send();
        deliver();
        assertEquals(1, player.getCurrentSongId());
        assertTrue(player.isPlaying());
        shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(player.getCurrentSong().getTitle(), shown.extras.getString(Notification.EXTRA_TITLE));
        shown.actions[1].actionIntent.send();
        deliver();
        assertPlaying("Noon");

        shown.contentIntent.send();
        device.settle();
        // The content intent opens the main screen.
        assertTrue(device.top() instanceof MainActivity2);
        shown.actions[0].actionIntent.send();
        deliver();
        assertFalse(player.isPlaying());
        // Action 0 pauses and removes notification 101.
        assertNull(shadowOf(notifications).getNotification(101));
    }

    @Test
    public void stopThenPlayPlaysTheEndOfTheQueuePausesAndNothingLoadedDoesNotThrow() throws Exception
    {
        Activity main = launch();
        // Play/pause before any song is loaded changes nothing and doesn't throw.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player.isPlaying());

        play(main, "Noon");
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(player.isPlaying());
        // Stop puts the session in STATE_STOPPED, not paused, and the screen shows the play
        // picture.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
        assertEquals(R.drawable.theater_play, picture(device.top(), R.id.playButton));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertPlaying("Noon");

        // Two skips from Noon reach the last of the three songs.
        player.onSkipToNext();
        player.onSkipToNext();
        device.run(300);
        // The number of update broadcasts so far, to show that reaching the end sends more.
        int updates = broadcasts("com.norrora.leplayer.MusicService.update").size();
        seekNearEnd();
        // The end of the queue pauses instead of wrapping, and the last update carries FLAG_PAUSE.
        assertFalse(player.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
        List<Intent> sent = broadcasts("com.norrora.leplayer.MusicService.update");
        assertEquals(MusicService.FLAG_PAUSE, sent.get(sent.size() - 1).getIntExtra("flag", -1));
        assertTrue(sent.size() > updates);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(R.drawable.player_play, shadowOf(notifications).getNotification(101).actions[2].getIcon().getResId());
    }

    @Test
    public void audioFocusLossPausesDucksAndARefusedPlayWaitsForTheGrant() throws Exception
    {
        Activity main = launch();
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // The first focus request is refused, so tapping the first row (Evening) loads it but
        // doesn't start it.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        main.findViewById(R.id.nav_songs).performClick();
        device.run(100);
        ((ListView) main.findViewById(R.id.main_artist_list)).performItemClick(null, 0, 0);
        device.run(1000);
        // After 1000 ms the platform player is still at 0, so nothing was started without focus.
        assertEquals(0, mediaPlayer().getCurrentPosition());

        // The player's focus listener, as registered with the refused request; the system would
        // call it later.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // A later gain starts the play that had been waiting.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying("Evening");

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A transient loss lowers the player's currentVolume to 10, and the next gain restores
        // 100.
        assertEquals(10, (int) ReflectionHelpers.getField(player, "currentVolume"));
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(100, (int) ReflectionHelpers.getField(player, "currentVolume"));
        assertPlaying("Evening");

        // A permanent loss pauses, and later transient changes and a gain don't resume it.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.isPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        device.run(300);
        assertFalse(player.isPlaying());
        assertFalse(mediaPlayer().isPlaying());

        // A refused play, then a pause: the next gain leaves it paused
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // Two presses: the first asks for focus and is refused, and the second pauses, so the
        // later gain has nothing to resume.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        device.run(300);
        assertFalse(mediaPlayer().isPlaying());
    }

    @Test
    public void headphonesUnpluggedPause() throws Exception
    {
        play(launch(), "Evening");
        // The system's headphones-unplugged broadcast pauses both the player flag and the platform
        // player.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        device.run(100);
        assertFalse(player.isPlaying());
        assertFalse(mediaPlayer().isPlaying());
    }

    @Test
    public void stopAndDestroySaveTheSessionThatTheNextStartRestoresPaused() throws Exception
    {
        Activity main = launch();
        play(main, "Noon");
        device.run(3000);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
        // After 3000 ms of play, stop saves a position of at least 3000 ms and the song's id.
        assertTrue(AppData.getLastSongPosition() >= 3000);
        assertEquals(player.getCurrentSong().getId(), AppData.getLastPlayedSongId());

        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        player.onSkipToNext();
        device.run(2000);
        List<String> queue = queue();
        String song = player.getCurrentSong().getTitle();
        // Stopping the service clears the static player, as the next assertion shows.
        app.stopService(new Intent(app, MusicService.class));
        device.settle();
        assertNull(MusicService.getMusicPlayer());

        // The next start: a media browser (a car) binds the service
        app.startService(new Intent(app, MusicService.class));
        device.settle();
        player = MusicService.getMusicPlayer();
        browser();
        assertEquals(queue, queue());
        assertEquals(song, player.getCurrentSong().getTitle());
        // The restored session comes back paused, at the position saved when the service stopped.
        assertFalse(player.isPlaying());
        assertTrue(player.getPosition() >= 2000);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
    }

    @Test
    public void playerCommandsSetProgressVolumeAndSkip() throws Exception
    {
        play(launch(), "Evening");
        // progress is a fraction of the song, so 0.5 seeks to within 100 ms of half the duration.
        app.startService(command().putExtra("progress", 0.5f));
        device.settle();
        assertTrue(Math.abs(player.getPosition() - player.getDuration() / 2) < 100);

        AppData.setBalance(new float[]{0.5f, 1f});
        // With balance {0.5, 1}, full volume gives the platform player left 0.5 and right 1.
        app.startService(command().putExtra("volume", 100).putExtra("duration", 0));
        device.settle();
        assertEquals(0.5f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001f);
        assertEquals(1f, shadowOf(mediaPlayer()).getRightVolume(), 0.001f);

        // skipBy moves that many songs ahead, here from index 0 to 1.
        app.startService(command().putExtra("skipBy", 1));
        device.run(300);
        assertEquals(1, player.getCurrentSongId());
    }

    private Intent command()
    {
        // The action string the service's command handling matches; any extras ride along on the
        // same intent.
        return new Intent(app, MusicService.class).setAction("com.norrora.leplayer.MusicService.player_command");
    }

    @Test
    public void voiceCommandsPlayStopSkipSeekAndRestart() throws Exception
    {
        Activity main = launch();
        // true means the recognizer intent was started; the device records it among the intents
        // sent outside the app.
        assertTrue(VoiceCommandHelper.startIntent(main));
        device.settle();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, device.outside.get(device.outside.size() - 1).getAction());

        say(main, "play album second wind");
        // "album second wind" queues Second Wind's one song.
        assertEquals(Arrays.asList("Evening"), queue());
        assertPlaying("Evening");
        // The trailing "aléatoire" switches the queue to RANDOM.
        say(main, "play album first light aléatoire");
        assertEquals(MusicPlayer.RANDOM, player.getRandomMode());
        say(main, "play alpha");
        assertEquals(MusicPlayer.LINEAR, player.getRandomMode());
        // "play alpha" queues the artist's songs in order and resets the mode to LINEAR.
        assertEquals(Arrays.asList("Morning", "Noon"), queue());
        String first = player.getCurrentSong().getTitle();
        say(main, "next");
        assertTrue(player.isPlaying());
        assertFalse(first.equals(player.getCurrentSong().getTitle()));

        say(main, "skip 20 seconds");
        // Skipping 20 s moves the position to at least 20000 ms; "begin" goes back under 1000 ms
        // and keeps playing.
        assertTrue(player.getPosition() >= 20000);
        say(main, "begin");
        assertTrue(player.getPosition() < 1000);
        assertTrue(player.isPlaying());
        say(main, "stop");
        assertFalse(player.isPlaying());
    }

    private void say(Activity activity, String phrase)
    {
        // The recognizer's result with the phrase as its only candidate.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(phrase)));
        // 42333 is the request code the helper accepts, and true means it handled the result.
        assertTrue(VoiceCommandHelper.consumeResult(activity, 42333, Activity.RESULT_OK, result));
        deliver();
    }

    @Test
    public void shakeSkipsOnlyWithTheSettingOn() throws Exception
    {
        // The device's accelerometer, there before the app starts
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        play(launch(), "Evening");
        shake(sensors, accelerometer);
        // The setting is off by default, so the first shake leaves the queue at index 0.
        assertEquals(0, player.getCurrentSongId());
        AppData.setShakeToSkip(true);
        shake(sensors, accelerometer);
        assertEquals(1, player.getCurrentSongId());
        assertTrue(player.isPlaying());
    }

    private void shake(SensorManager sensors, Sensor accelerometer)
    {
        // 20 on each axis makes a single reading strong enough to count as a shake; 1500 ms lets
        // the skip happen.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{20, 20, 20}).build());
        device.run(1500);
    }

    @Test
    public void scrobblerHearsPlayPauseAndCompletionOnlyWithTheSettingOn() throws Exception
    {
        Activity main = launch();
        play(main, "Evening");
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // With the setting off, play and pause send no scrobbler broadcasts.
        assertTrue(broadcasts("fm.last.android.metachanged").isEmpty());
        assertTrue(broadcasts("fm.last.android.playstatechanged").isEmpty());

        AppData.setUseScrobbler(true);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Intent meta = broadcasts("fm.last.android.metachanged").get(0);
        assertEquals("Evening", meta.getStringExtra("track"));
        assertEquals("Beta", meta.getStringExtra("artist"));
        assertEquals("Second Wind", meta.getStringExtra("album"));
        assertTrue(meta.getBooleanExtra("playing", false));
        // The duration is in milliseconds, and Evening lasts more than 59 s.
        assertTrue(meta.getLongExtra("duration", 0) > 59000);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Intent state = broadcasts("fm.last.android.playstatechanged").get(0);
        assertEquals("Evening", state.getStringExtra("track"));
        assertFalse(state.getBooleanExtra("playing", true));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        seekNearEnd();
        Intent complete = broadcasts("fm.last.android.playbackcomplete").get(0);
        assertEquals("Evening", complete.getStringExtra("track"));
        // On completion the reported position equals the duration.
        assertEquals(complete.getLongExtra("duration", 0), complete.getLongExtra("position", -1));
    }

    @Test
    public void songsPlayedPastTheThresholdGoToTheHistoryPlayCountsAndTransitions() throws Exception
    {
        Activity main = launch();
        play(main, "Morning");
        player.onSkipToNext();
        device.run(300);
        // Morning skipped right away is not added to the history.
        assertTrue(AutoDJ.getMostRecent(app).getSongs().isEmpty());

        player.onSkipToPrevious();
        device.run(300);
        // Played to 21000 ms, Morning counts when skipped; the next song counts after passing its
        // middle by 1000 ms.
        player.onSeekTo(21000);
        device.run(300);
        player.onSkipToNext();
        device.run(300);
        Song next = player.getCurrentSong();
        player.onSeekTo(player.getDuration() / 2 + 1000);
        device.run(300);
        player.onSkipToNext();
        device.run(300);

        List<String> history = new ArrayList<>();
        for (Song song : AutoDJ.getMostRecent(app).getSongs())
            history.add(song.getTitle());
        // The history lists the most recent song first.
        assertEquals(Arrays.asList(next.getTitle(), "Morning"), history);
        // Morning's play count is written into its album's database file.
        assertTrue(read("database/Alpha/First Light.db").contains("\"Morning\": 1"));
        // Morning's album records one move to the next song's artist and album.
        assertTrue(read("AutoDJ/artists/Alpha/First Light.adj").startsWith(next.getArtist() + "," + next.getAlbum() + ",1"));

        // The queue's last song, played to its end, is linked to the one before it
        Song last = player.getCurrentSong();
        seekNearEnd();
        // Reaching the queue's end still records one transition from the previous song's album to
        // the last one's.
        assertTrue(read("AutoDJ/artists/" + next.getArtist() + "/" + next.getAlbum() + ".adj").contains(last.getArtist() + "," + last.getAlbum() + ",1"));
    }

    private String read(String path) throws Exception
    {
        // Paths are relative to the app's files directory.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), path).toPath()));
    }

    @Test
    public void playFromSearchPlaysAutoDJArtistAlbumSongAndGenre() throws Exception
    {
        launch();
        // An empty query with no focus starts Auto DJ.
        search("", null, null, null, null);
        assertTrue(player.isPlaying());
        assertEquals(MusicPlayer.AUTO_DJ, player.getRandomMode());

        search("Beta", MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE, "Beta", null, null);
        assertEquals(Arrays.asList("Evening"), queue());
        assertPlaying("Evening");
        search("First Light", MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE, "Alpha", "First Light", null);
        // Album and genre searches are compared sorted, because their queue order isn't fixed.
        assertEquals(Arrays.asList("Morning", "Noon"), sorted(queue()));
        search("Noon", MediaStore.Audio.Media.ENTRY_CONTENT_TYPE, "Alpha", "First Light", "Noon");
        assertPlaying("Noon");
        search("rock", null, null, null, null);
        assertEquals(Arrays.asList("Evening", "Morning", "Noon"), sorted(queue()));
        search("The Beta", null, null, null, null);
        // "The Beta" still finds Beta, and only Beta's song.
        assertEquals(Arrays.asList("Evening"), queue());
    }

    private List<String> sorted(List<String> titles)
    {
        // Sorts in place and returns the same list, so the caller's list is changed too.
        java.util.Collections.sort(titles);
        return titles;
    }

    private void search(String query, String focus, String artist, String album, String title)
    {
        Bundle extras = new Bundle();
        // All four extras are put even when null, as a request with no focus carries them.
        extras.putString(MediaStore.EXTRA_MEDIA_FOCUS, focus);
        extras.putString(MediaStore.EXTRA_MEDIA_ARTIST, artist);
        extras.putString(MediaStore.EXTRA_MEDIA_ALBUM, album);
        extras.putString(MediaStore.EXTRA_MEDIA_TITLE, title);
        session("dispatchPlayFromSearch", from(String.class, query), from(Bundle.class, extras));
    }

    /** A media browser (a car, an assistant) connected to the service as the system binds it. */
    private MediaBrowserCompat browser()
    {
        ComponentName name = new ComponentName(app, MusicService.class);
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name);
        // Makes the shadow application bind the browser-service intent to the running service's
        // binder, so the service must already be running.
        shadowOf(device.application).setComponentNameAndServiceForBindServiceForIntent(bind, name,
                device.service(MusicService.class).onBind(bind));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        // The connection finishes within the 100 ms run, and the assertion requires it.
        browser.connect();
        device.run(100);
        assertTrue(browser.isConnected());
        return browser;
    }

    private List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parent)
    {
        final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        browser.subscribe(parent, new MediaBrowserCompat.SubscriptionCallback()
        {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children)
            {
                items.addAll(children);
            }
        });
        // The children arrive within 100 ms of subscribing.
        device.run(100);
        // Unsubscribing keeps this callback from adding to the list when the same parent is loaded
        // again.
        browser.unsubscribe(parent);
        return items;
    }

    private List<String> titles(List<MediaBrowserCompat.MediaItem> items)
    {
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items)
            titles.add(String.valueOf(item.getDescription().getTitle()));
        return titles;
    }

    private void pick(MediaBrowserCompat.MediaItem item)
    {
        // A controller's request carries the media ID, and no extras
        session("dispatchPlayFromMediaId", from(String.class, item.getMediaId()), from(Bundle.class, new Bundle()));
    }

    @Test
    public void browserListsTheLibraryAndPlaysWhatIsPicked() throws Exception
    {
        File music = Music.library(temp.newFolder("music"));
        // Alpha's first album is Dusk, so that no album id is its artist's id
        Music.song(music, "Alpha", "Dusk", "Late", 1, 30);
        Activity main = launch(music);
        Playlist mine = new Playlist(new ArrayList<>(SongCollection.getAllSongs(app.getContentResolver())));
        mine.setName("Mine");
        // The saved playlist holds all four songs, and the playlist branch must list it.
        PlaylistUtilities.savePlaylist(app.getContentResolver(), mine);
        play(main, "Evening");
        // A stop saves the session; the queue is live again when the browser comes
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        List<String> live = queue();
        MediaBrowserCompat browser = browser();
        // Connecting a browser while playing neither replaces the queue nor stops the song.
        assertEquals(live, queue());
        assertPlaying("Evening");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());

        List<MediaBrowserCompat.MediaItem> root = children(browser, "root");
        // The root's order fixes the indexes used below: 0 AutoDJ, 1 Playlists, 2 Artists.
        assertEquals(Arrays.asList("AutoDJ", "Playlists", "Artists"), titles(root));
        List<MediaBrowserCompat.MediaItem> artists = children(browser, root.get(2).getMediaId());
        assertEquals(Arrays.asList("Alpha", "Beta"), titles(artists));
        List<MediaBrowserCompat.MediaItem> albums = children(browser, artists.get(0).getMediaId());
        assertEquals(Arrays.asList("Dusk", "First Light"), titles(albums));
        pick(albums.get(1));
        assertEquals(Arrays.asList("Morning", "Noon"), queue());
        assertPlaying("Morning");

        // "cat_playing" lists the live queue, and picking one of its items jumps to it.
        List<MediaBrowserCompat.MediaItem> playing = children(browser, "cat_playing");
        assertEquals(Arrays.asList("Morning", "Noon"), titles(playing));
        pick(playing.get(1));
        assertPlaying("Noon");
        pick(artists.get(1));
        assertPlaying("Evening");
        // The first "cat_artist" item queues all of Alpha's songs.
        pick(children(browser, "cat_artist").get(0));
        assertEquals(Arrays.asList("Late", "Morning", "Noon"), sorted(queue()));

        List<MediaBrowserCompat.MediaItem> playlists = children(browser, root.get(1).getMediaId());
        assertEquals(Arrays.asList("Mine"), titles(playlists));
        pick(playlists.get(0));
        // The service loads a playlist on a thread of its own
        for (int i = 0; i < 100 && player.getPlayList().size() != 4; i++)
            device.run(50);
        device.run(500);
        assertEquals(Arrays.asList("Evening", "Late", "Morning", "Noon"), sorted(queue()));
        assertTrue(player.isPlaying());

        pick(root.get(0));
        assertEquals(MusicPlayer.AUTO_DJ, player.getRandomMode());
        assertTrue(player.isPlaying());
    }

    @Test
    public void browserWithoutStorageAccessAsksForIt() throws Exception
    {
        launch();
        device.setStoragePermission(false);
        List<MediaBrowserCompat.MediaItem> root = children(browser(), "root");
        // Without storage access, the root has a single "no_permission" item.
        assertEquals(1, root.size());
        assertEquals("no_permission", root.get(0).getMediaId());
    }

    /** A tap at the middle of the view, as a finger does. */
    private void tap(View view)
    {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Down and up 50 ms apart at the view's centre, short enough to count as a tap, not a long
        // press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        deliver();
    }

    private String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int picture(Activity screen, int id)
    {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(Activity screen, int id)
    {
        screen.findViewById(id).performClick();
        // A Snackbar showing leaves before the next comes in
        device.run(800);
    }

    private boolean shows(Activity screen, String text)
    {
        return Start.visibleTexts(screen.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void playerScreenShowsTheSongAndItsControlsWork() throws Exception
    {
        Activity main = launch();
        play(main, "Noon");
        Activity screen = device.top();
        assertEquals("Noon", text(screen, R.id.player_title));
        assertEquals("Alpha", text(screen, R.id.player_subtitle));
        // Noon lasts 49 s.
        assertEquals("0:49", text(screen, R.id.player_total_time));
        assertNotNull(((ImageView) screen.findViewById(R.id.player_album_art)).getDrawable());
        assertNotNull(((ImageView) screen.findViewById(R.id.player_background)).getDrawable());

        tap(((ViewGroup) screen.findViewById(R.id.player_play)).getChildAt(0));
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.theater_play, picture(screen, R.id.playButton));
        tap(((ViewGroup) screen.findViewById(R.id.player_play)).getChildAt(0));
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.theater_pause, picture(screen, R.id.playButton));

        tap(screen.findViewById(R.id.player_progress));
        assertTrue(Math.abs(player.getPosition() - player.getDuration() / 2) < 1500);
        // Tapping the middle of the bar seeks to about half the song, and half of 49 s gives
        // "0:24", hence "0:2".
        assertTrue(text(screen, R.id.player_current_time).startsWith("0:2"));

        screen.findViewById(R.id.player_next).performClick();
        deliver();
        assertEquals(player.getCurrentSong().getTitle(), text(screen, R.id.player_title));
        screen.findViewById(R.id.player_prev).performClick();
        deliver();
        assertEquals("Noon", text(screen, R.id.player_title));

        int[] repeatIcons = {R.drawable.controls_repeat_one, R.drawable.controls_repeat, R.drawable.controls_no_repeat};
        String[] repeatSays = {"Repeat song", "Repeat all", "Repeat off"};
        for (int i = 0; i < 3; i++)
        {
            click(screen, R.id.player_repeat);
            // The mode starts at 0, and each click adds one modulo 3, so the clicks give 1, 2, 0
            // and the sayings "Repeat song", "Repeat all", "Repeat off".
            assertEquals((i + 1) % 3, player.getRepeatMode());
            assertEquals(repeatIcons[i], picture(screen, R.id.player_repeat));
            assertTrue(shows(screen, repeatSays[i]));
        }
        int[] shuffleIcons = {R.drawable.auto_dj, R.drawable.controls_no_shuffle, R.drawable.controls_shuffle};
        String[] shuffleSays = {"AutoDJ", "Shuffle off", "Shuffle on"};
        for (int i = 0; i < 3; i++)
        {
            click(screen, R.id.player_random);
            assertEquals(shuffleIcons[i], picture(screen, R.id.player_random));
            assertTrue(shows(screen, shuffleSays[i]));
        }
        // Cycling through all three shuffle modes leaves the current song in place.
        assertEquals("Noon", player.getCurrentSong().getTitle());

        TabLayout tabs = screen.findViewById(R.id.player_tab_layout);
        ViewPager pager = screen.findViewById(R.id.player_root_pager);
        assertEquals(2, tabs.getTabCount());
        tabs.getTabAt(1).select();
        device.run(500);
        // The tabs and the pager follow each other in both directions.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        device.run(500);
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    @Test
    public void miniPlayerOpensThePlayerWithTotalOrRemainingTime() throws Exception
    {
        Activity main = launch();
        play(main, "Noon");
        device.top().onBackPressed();
        device.run(300);
        // The mini player's button toggles playback like the main play button.
        main.findViewById(R.id.miniPlayerPause).performClick();
        deliver();
        assertFalse(player.isPlaying());
        main.findViewById(R.id.miniPlayerPause).performClick();
        deliver();
        assertPlaying("Noon");
        main.findViewById(R.id.miniPlayerTitle).performClick();
        device.run(500);
        Activity screen = device.top();
        assertTrue(screen instanceof PlayerNewRoot);
        assertEquals("Noon", text(screen, R.id.player_title));
        assertEquals("0:49", text(screen, R.id.player_total_time));

        AppData.setRemainingTime(true);
        screen.onBackPressed();
        device.run(300);
        main.findViewById(R.id.miniPlayerTitle).performClick();
        device.run(500);
        // With remaining time on, the player opens showing "- 0:4x" for the 49 s song.
        assertTrue(text(device.top(), R.id.player_total_time).startsWith("- 0:4"));
    }

    private RecyclerView queuePage(Activity screen)
    {
        ((TabLayout) screen.findViewById(R.id.player_tab_layout)).getTabAt(1).select();
        device.run(500);
        // Tab 1 is the queue page; its list exists once the page has been shown.
        return screen.findViewById(R.id.player_upcoming);
    }

    private View row(RecyclerView rows, String title)
    {
        // Only laid-out rows are searched, so a row scrolled off screen gives null.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.listTitle)).getText().toString().equals(title))
                return rows.getChildAt(i);
        return null;
    }

    private boolean marked(RecyclerView rows, String title)
    {
        // Expects the row to be on screen; a null row throws.
        return row(rows, title).findViewById(R.id.list_now_playing).getVisibility() == View.VISIBLE;
    }

    @Test
    public void queuePageMarksTapsDragsAndSwipesWithUndo() throws Exception
    {
        File music = Music.library(temp.newFolder("music"));
        // Twelve five-second tracks on Gamma make the library 15 songs, more than the page shows
        // at once.
        for (int i = 10; i < 22; i++)
            Music.song(music, "Gamma", "Long", "Track " + i, i, 5);
        Activity main = launch(music);
        play(main, "Evening");
        Activity screen = device.top();
        click(screen, R.id.player_random);
        // Two clicks from the start give "Shuffle off", so the queue is the library in title order
        // with Evening at 0.
        click(screen, R.id.player_random);
        RecyclerView rows = queuePage(screen);
        assertTrue(marked(rows, "Evening"));
        assertFalse(marked(rows, "Morning"));

        // The song changes to a row off screen
        app.startService(command().putExtra("skipBy", 14));
        device.run(500);
        assertEquals("Track 21", player.getCurrentSong().getTitle());
        assertNull(row(rows, "Track 21"));
        // The old row loses its mark even though the new current row isn't on screen.
        assertFalse(marked(rows, "Evening"));

        row(rows, "Noon").performClick();
        device.run(500);
        assertPlaying("Noon");
        assertTrue(marked(rows, "Noon"));

        ItemTouchHelper.Callback touch = touchHelper(screen);
        // Dragging position 2 onto 1 swaps Noon and Morning, and the current song stays Noon.
        touch.onMove(rows, rows.findViewHolderForAdapterPosition(2), rows.findViewHolderForAdapterPosition(1));
        device.run(300);
        assertEquals(Arrays.asList("Evening", "Noon", "Morning"), queue().subList(0, 3));
        assertEquals("Noon", player.getCurrentSong().getTitle());

        // Swiping the first row removes Evening, and the snackbar's undo puts it back at 0.
        touch.onSwiped(rows.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        device.run(300);
        assertEquals(Arrays.asList("Noon", "Morning"), queue().subList(0, 2));
        assertTrue(shows(screen, "Removed \"Beta - Evening\""));
        screen.findViewById(android.support.design.R.id.snackbar_action).performClick();
        device.run(300);
        assertEquals(Arrays.asList("Evening", "Noon", "Morning"), queue().subList(0, 3));
        assertEquals("Noon", player.getCurrentSong().getTitle());
        player.onSkipToPrevious();
        device.run(300);
        // After the undo, the current index still points at Noon, so previous lands on Evening.
        assertEquals("Evening", player.getCurrentSong().getTitle());

        // A row above the playing one swiped away, the list scrolled, then the song changes off screen
        rows.scrollToPosition(0);
        device.run(300);
        row(rows, "Morning").performClick();
        device.run(500);
        // Removes Evening, the row above the playing Morning, so the queue becomes Noon, Morning,
        // Track 10 … Track 21.
        touch.onSwiped(rows.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        device.run(300);
        rows.scrollToPosition(8);
        device.run(300);
        rows.scrollToPosition(0);
        device.run(300);
        // From Morning at 1, 12 ahead is index 13, Track 21, which is off screen after the
        // scrolls.
        app.startService(command().putExtra("skipBy", 12));
        device.run(500);
        assertEquals("Track 21", player.getCurrentSong().getTitle());
        assertFalse(marked(rows, "Morning"));
    }

    private ItemTouchHelper.Callback touchHelper(Activity screen)
    {
        // The drag and swipe gestures end in the queue page's touch helper callback
        for (Fragment page : ((PlayerNewRoot) screen).getSupportFragmentManager().getFragments())
            if (page instanceof PlayerNewList)
                return ReflectionHelpers.getField(page, "ithCallback");
        return null;
    }

    @Test
    public void queueEditsKeepTheCurrentSongAndRemovingTheOnlySongClosesThePlayer() throws Exception
    {
        Activity main = launch();
        play(main, "Noon");
        player.buttonRandom();
        player.buttonRandom();
        player.buttonRepeat();
        player.buttonRepeat();
        // removeSong returns the removed song, which is inserted back below, and the current song
        // stays Noon through both edits.
        Song evening = player.removeSong(0);
        assertEquals("Noon", player.getCurrentSong().getTitle());
        player.insertSong(evening, 0);
        assertEquals("Noon", player.getCurrentSong().getTitle());
        assertEquals(Arrays.asList("Evening", "Morning", "Noon"), queue());

        // Shuffled
        player.buttonRandom();
        // After the swap in the shuffled order, setNext puts Evening right after Noon, giving
        // Evening, Noon, Evening, Morning.
        player.swapSongs(2, 1);
        assertEquals("Noon", player.getCurrentSong().getTitle());
        player.setNext(new ArrayList<>(Arrays.asList(evening)));
        assertEquals(Arrays.asList("Evening", "Noon", "Evening", "Morning"), queue());
        assertEquals("Noon", player.getCurrentSong().getTitle());
        // Queue edits don't change the library, which still has three songs.
        assertEquals(3, SongCollection.getAllSongs(app.getContentResolver()).size());

        device.top().onBackPressed();
        device.run(300);
        // playMode "all" replaces the queue with artist Beta's one song.
        Activity screen = device.start(new Intent(main, PlayerNewRoot.class).putExtra("artistName", "Beta").putExtra("playMode", "all"));
        device.run(500);
        RecyclerView rows = queuePage(screen);
        touchHelper(screen).onSwiped(rows.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        device.run(500);
        // Swiping away the only song closes the player and leaves no current song.
        assertTrue(device.top() instanceof MainActivity2);
        assertNull(player.getCurrentSong());

        // Play next on the empty queue
        screen = device.start(new Intent(main, PlayerNewRoot.class).putExtra("artistName", "Beta").putExtra("playMode", "next"));
        device.run(500);
        // playMode "next" on the empty queue loads Evening but doesn't start it until play is
        // tapped.
        assertEquals("Evening", text(screen, R.id.player_title));
        tap(((ViewGroup) screen.findViewById(R.id.player_play)).getChildAt(0));
        assertPlaying("Evening");
    }

    @Test
    public void shuffleCyclesWithNothingLoadedAndStopAndTheServiceEndLetTheFocusGo() throws Exception
    {
        Activity main = launch();
        // A controller (a car) cycles shuffle back to off before anything is loaded
        for (int i = 0; i < 3; i++)
            session("dispatchCustomAction", from(String.class, "com.norrora.leplayer.player_random"), from(Bundle.class, new Bundle()));
        assertEquals(MusicPlayer.LINEAR, player.getRandomMode());

        play(main, "Noon");
        AudioManager manager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
        // Stop releases audio focus, with the player as its listener.
        assertEquals(player, shadowOf(manager).getLastAbandonedAudioFocusListener());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertPlaying("Noon");
        // Clears the shadow's record of the last abandoned listener, so the next assertion proves
        // that stopping the service releases focus too.
        manager.abandonAudioFocus(null);
        app.stopService(new Intent(app, MusicService.class));
        device.settle();
        assertEquals(player, shadowOf(manager).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void voiceWithoutARecognizerKeepsTheMusicVolume() throws Exception
    {
        Activity main = launch();
        // Starting an activity that nothing resolves now fails, as on a device with no recognizer.
        shadowOf(device.application).checkActivities(true);
        assertFalse(VoiceCommandHelper.startIntent(main));
        device.run(100);
        // A failed start leaves the volume at 100, with no ducking.
        assertEquals(100, (int) ReflectionHelpers.getField(player, "currentVolume"));
    }

    @Test
    public void customNotificationButtonsPauseAndSkip() throws Exception
    {
        Activity main = launch();
        // Turned off before play, so the foreground notification uses the app's own content view.
        AppData.setAndroidNotification(false);
        play(main, "Noon");
        Notification shown = shadowOf(device.service(MusicService.class)).getLastForegroundNotification();
        // Inflates the remote views so their buttons can be clicked like ordinary views.
        View custom = shown.contentView.apply(app, null);
        custom.findViewById(R.id.play).performClick();
        deliver();
        assertFalse(player.isPlaying());
        custom.findViewById(R.id.next).performClick();
        deliver();
        assertEquals(1, player.getCurrentSongId());
    }

    @Test
    public void recreatedPlayerKeepsTheQueueAndItsPagesFollowThePlayer() throws Exception
    {
        Activity main = launch();
        play(main, "Noon");
        device.top().onBackPressed();
        device.run(300);
        device.start(new Intent(main, PlayerNewRoot.class).putExtra("artistName", "Beta").putExtra("playMode", "next"));
        device.run(500);
        List<String> before = queue();
        // Recreated as on a rotation: the state saved, the activity destroyed, a new one made from it
        List<ActivityController<? extends Activity>> stack = ReflectionHelpers.getField(device, "stack");
        ActivityController<? extends Activity> old = stack.get(stack.size() - 1);
        Bundle saved = new Bundle();
        // The state is saved between stop and destroy, as the system does before a rotation.
        old.pause().stop().saveInstanceState(saved).destroy();
        // The new screen gets the old intent and the saved bundle, so it must restore the queue
        // without applying "next" again.
        stack.set(stack.size() - 1, Robolectric.buildActivity(PlayerNewRoot.class, old.get().getIntent()).setup(saved));
        device.run(500);
        assertEquals(before, queue());
        Activity screen = device.top();
        screen.findViewById(R.id.player_next).performClick();
        deliver();
        assertFalse(player.getCurrentSong().getTitle().equals("Noon"));
        assertEquals(player.getCurrentSong().getTitle(), text(screen, R.id.player_title));
    }

    @Test
    public void leavingThePlayerWhileItsCoverLoadsDoesNotCrash() throws Exception
    {
        Activity main = launch();
        List<Runnable> later = new ArrayList<>();
        // Background tasks are collected, not run, so the cover load finishes only after the
        // player has closed.
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        play(main, "Noon");
        device.top().onBackPressed();
        device.run(300);
        // The loop reads size on each pass, so tasks queued while earlier ones run are run too; a
        // for-each would throw.
        for (int i = 0; i < later.size(); i++)
            later.get(i).run();
        device.run(100);
        assertTrue(device.top() instanceof MainActivity2);
    }
}
