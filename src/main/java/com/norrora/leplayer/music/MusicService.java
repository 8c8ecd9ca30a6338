/*
 * A media browser service that owns the app's player and reports its events outward. onCreate
 * builds a MusicPlayer with this service as its listener, makes it the media session's callback,
 * attaches effects to its audio session, prepares the notification views and starts shake-to-skip.
 * Commands arrive as start intents, media-button key events and media-session requests such as
 * play-from-media-id and play-from-search. The player calls back the MusicInterface methods, which
 * send broadcasts, refresh the notification and foreground state, publish session metadata and
 * playback state, and optionally notify a scrobbler. The player and effects are static, so other
 * components reach them through the getters once onCreate has run.
 */
package com.norrora.leplayer.music;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.norrora.leplayer.R;
import com.norrora.leplayer.activities.MainActivity;
import com.norrora.leplayer.activities.MainActivity2;
import com.norrora.leplayer.entities.Album;
import com.norrora.leplayer.entities.Artist;
import com.norrora.leplayer.entities.AutoDJ;
import com.norrora.leplayer.entities.CollectionManager;
import com.norrora.leplayer.entities.Playlist;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.entities.SongCollection;
import com.norrora.leplayer.players.LePlayer;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.BitmapManager;
import com.norrora.leplayer.tools.ShakeDetector;
import com.norrora.leplayer.tools.ThemeEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * The lint suppression covers calls above the minimum API; at runtime, channel creation and the
 * system media-style notification are gated by USE_API26PLUS.
 */
@SuppressLint("NewApi")
public class MusicService extends MediaBrowserServiceCompat implements MusicInterface {
	/**
	 * Values of the "flag" extra in update broadcasts; FLAG_PREPARED is 0, so receivers can only
	 * compare it for equality, never test it as a bit.
	 */
	public static final int FLAG_PREPARED = 0;
	public static final int FLAG_PLAY = 1;
	public static final int FLAG_PAUSE = 2;
	public static final int FLAG_NEXT = 4;
	public static final int FLAG_PREV = 8;
	/**
	 * All flags besides FLAG_PREPARED are distinct bits.
	 */
	public static final int FLAG_RANDOM = 32;
	public static final int FLAG_REPEAT = 16;
	public static final int FLAG_RESET = 64;


	/**
	 * Assigned in onCreate and set back to null in onDestroy, so getMusicPlayer returns null
	 * before the service is created and after it is destroyed.
	 */
	private static MusicPlayer musicPlayer;
	/**
	 * Built in onCreate from the player's audio session id, so it can only exist after the player
	 * does.
	 */
	private static MusicFX musicFX;

	/**
	 * True on Android 8 (API 26) and up; it decides whether a notification channel is created and
	 * whether the system media-style notification may be used instead of the custom views.
	 */
	private final boolean USE_API26PLUS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	/**
	 * The same id is used by startForeground, notify and cancel, so all three act on one
	 * notification.
	 */
	private final int NOTIFICATION_ID = 101;
	/**
	 * These strings are only the titles passed to addAction on the media-style path; button
	 * presses are delivered through the key-event PendingIntents from getActionIntent.
	 */
	private final String ACTION_PLAY = "com.norrora.leplayer.notif_play";
	private final String ACTION_PREV = "com.norrora.leplayer.notif_prev";
	private final String ACTION_NEXT = "com.norrora.leplayer.notif_next";
	private final String ACTION_STOP = "com.norrora.leplayer.notif_stop";

	private MediaSessionCompat mediaSession;
	private MediaControllerCompat mediaController;

	/**
	 * Small and expanded custom layouts, built once in initRemoteNotification and then changed in
	 * place by updateNotificationContent and makeNotification.
	 */
	private RemoteViews remote;
	private RemoteViews remoteBig;
	private boolean firstStart;

	/**
	 * The shake listener is registered in onCreate and unregistered in onDestroy.
	 */
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private ShakeDetector shakeDetector;


	public static MusicPlayer getMusicPlayer() {
		return musicPlayer;
	}

	/**
	 * Lets the player obtain a Context through MusicInterface; the service itself is returned.
	 */
	@Override
	public Context requestContext() {
		return this;
	}

	@Override
	public void onCreate() {
		Log.d("LP - MusicService", "Service create");

		// The player must come first: the session callback and the effects below both depend on
		// it, and it receives this service both as context and as its event listener.
		musicPlayer = new MusicPlayer(this,this);

		// Create a MediaSessionCompat
		mediaSession = new MediaSessionCompat(this, "lePlayerMediaSession");

		// Enable callbacks from MediaButtons and TransportControls
		mediaSession.setFlags(
				MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
						MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

		// Set MediaSessionCallback() to receive play & pause commands
		mediaSession.setCallback(musicPlayer);

		// Init FX
		musicFX = new MusicFX(musicPlayer.getSessionId());
		// Effects are tied to the player's audio session id, so they apply only to that player's
		// output.
		musicFX.init();

		// Create a MediaControllerCompat (Never using)
		mediaController = new MediaControllerCompat(this,mediaSession);

		// Views and channel are prepared here so that play or prepared callbacks can fill in and
		// post the notification at any time after creation.
		initRemoteNotification();
		firstStart = true;

		// Start sensor manager for shake detection
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shakeDetector = new ShakeDetector(this, new ShakeDetector.OnShakeListener() {
			@Override
			public void onDeviceShook() {
				// The setting is read on every shake, so turning it on or off takes effect without
				// re-registering the listener.
				if (AppData.isShakeToSkip()) {
					musicPlayer.onSkipToNext();
				}
			}
		});
		// The sampling period comes from a resource and is given in microseconds.
		sensorManager.registerListener(shakeDetector, accelerometer,
				getResources().getInteger(R.integer.shake_sensor_refresh_us));
		super.onCreate();
	}


	public static MusicFX getMusicFX() {
		return musicFX;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("LP - MusicService", "Service start command");
		// Any media-button key event in the intent, such as one from the notification buttons, is
		// passed to the session callback (the player); intents without one fall through to the
		// checks below.
		MediaButtonReceiver.handleIntent(mediaSession, intent);

		// Player commands: volume (balance, voice), progress as a float or int fraction (play
		// button ring, voice) and skipBy (art scroller)
		if (intent != null && "com.norrora.leplayer.MusicService.player_command".equals(intent.getAction())) {
			// Each extra is checked on its own, so a single intent may set the volume, the
			// progress and a skip together.
			if (intent.hasExtra("volume"))
				musicPlayer.setVolume(intent.getIntExtra("volume", 100), intent.getIntExtra("duration", 0));
			// Reading the extra as a Number accepts either a boxed Float or an Integer; any other
			// type throws ClassCastException.
			if (intent.hasExtra("progress"))
				musicPlayer.setProgress(((Number) intent.getExtras().get("progress")).floatValue());
			if (intent.hasExtra("skipBy"))
				musicPlayer.skipBy(intent.getIntExtra("skipBy", 0));
		}
		// Play requests (VoiceCommandHelper): Auto DJ, or a playlist from a song, maybe shuffled
		else if (intent != null && intent.getBooleanExtra("useAutoDJ", false)) {
			// Auto DJ is initialised with the content resolver before the player is asked for a
			// queue of LePlayer.AUTO_DJ_LENGTH songs.
			AutoDJ.init(getContentResolver());
			musicPlayer.setPlaylist(this, LePlayer.AUTO_DJ_LENGTH);
		} else if (intent != null && intent.hasExtra("playlist")) {
			Playlist playlist = intent.getParcelableExtra("playlist");
			// Without extras, playback starts at song id 0 and is not shuffled.
			musicPlayer.setPlaylist(playlist, intent.getIntExtra("currentSongId", 0), intent.getBooleanExtra("random", false));
		}

		// START_STICKY makes the system recreate a killed service with a null intent, which is why
		// every branch above checks for null.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("LP - MusicService", "Service bind");
		// Only media-browser binds get a binder; any other bind intent receives null and is
		// refused.
		if (intent.getAction() != null && intent.getAction().equals(SERVICE_INTERFACE)) {
			setSessionToken(mediaSession.getSessionToken());
			// Restore playlist and current song of previous session
			Song sessionSong = null;
			// The saved playlist, song id and seek position are read together, so they describe
			// the same earlier session.
			Playlist sessionPlaylist = AppData.getPlaylistPreviousSession(this);
			long sessionSongId = AppData.getLastPlayedSongId();
			long sessionSeek = AppData.getLastSongPosition();
			// The previous session is restored only when its saved playlist has songs and no queue
			// is live; otherwise no metadata is set, but the state is still reported as paused.
			if (getMusicPlayer() != null && getMusicPlayer().getCurrentSong() == null && sessionPlaylist.getSongCount() > 0)
				sessionSong = getMusicPlayer().restoreSession(this, sessionPlaylist, sessionSongId, sessionSeek);
			// Set session
			if (sessionSong != null)
				setMediaSession(sessionSong);
			// A live queue keeps its own state.
			if (!musicPlayer.isPlaying())
				setPlaybackState(PlaybackStateCompat.STATE_PAUSED);

			// The browser binder from the superclass is what clients use for onGetRoot and
			// onLoadChildren.
			return super.onBind(intent);
		}

		return null;
	}


	@Override
	public void onDestroy() {
		Log.d("LP - MusicService", "Service destroy");

		// Save player state; a stopped player is at 0 and has saved its real position (onStop)
		if (musicPlayer.getCurrentSong() != null && musicPlayer.getPosition() > 0) {
			// This has to run before musicPlayer.onDestroy below, while the player still holds its
			// queue and position.
			AppData.saveLastPlayedSong(this, musicPlayer.getPlayList(), musicPlayer.getCurrentSong().getId(), musicPlayer.getPosition());
		}

		// Destroy sensor manager
		sensorManager.unregisterListener(shakeDetector);

		// Destroy player
		musicPlayer.onDestroy();
		// The session is released after the player is torn down, and the static field is cleared
		// last, so getMusicPlayer returns null from then on.
		mediaSession.release();
		musicFX.onDestroy();
		musicPlayer = null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("LP - MusicService", "Service unbind");
		// Returning false means onRebind is never called; a later bind goes through onBind again
		// and repeats the session restore.
		return false;
	}


	/**
	 * The list of advertised actions is fixed; only the state changes. The position is sampled at
	 * call time with speed 1.0, so controllers can move the progress forward on their own.
	 */
	private void setPlaybackState(long playState) {
		PlaybackStateCompat.Builder playbackstateBuilder =  new PlaybackStateCompat.Builder().setActions(
				PlaybackStateCompat.ACTION_STOP |
						PlaybackStateCompat.ACTION_PAUSE |
						PlaybackStateCompat.ACTION_PLAY |
						PlaybackStateCompat.ACTION_REWIND |
						PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
						PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
						PlaybackStateCompat.ACTION_FAST_FORWARD |
						PlaybackStateCompat.ACTION_SET_RATING |
						PlaybackStateCompat.ACTION_SEEK_TO |
						PlaybackStateCompat.ACTION_PLAY_PAUSE |
						PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
						PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
		);
		// The STATE_ constants are ints, so the long parameter is narrowed back without loss.
		playbackstateBuilder.setState((int) playState, musicPlayer.getPosition(), 1.0f);
		mediaSession.setPlaybackState(playbackstateBuilder.build());
	}

	/**
	 * Receivers of this action get the song (null on reset) and one FLAG_ value; the Song type
	 * must be Parcelable or Serializable for this putExtra to compile.
	 */
	private void broadcastUpdate(Song song, int flag) {
		Intent broadcastIntent = new Intent("com.norrora.leplayer.MusicService.update");
		broadcastIntent.putExtra("song", song);
		broadcastIntent.putExtra("flag", flag);
		sendBroadcast(broadcastIntent);
	}


	@Override
	public void onMusicPlay(Song song) {
		Log.d("LP - MusicService", "Interface onMusicPlay");
		// The order matters: the views are filled before makeNotification reads them, and
		// startForeground keeps the service alive during playback before the session is marked
		// playing.
		broadcastUpdate(song, FLAG_PLAY);
		updateNotificationContent(song);
		startForeground(NOTIFICATION_ID, makeNotification(song, true));
		setMediaSession(song);
		setPlaybackState(PlaybackStateCompat.STATE_PLAYING);

		// Send LastFM broadcast (metachange)
		if (AppData.isUseScrobbler()) {
			// A new track is reported at position 0; the durations are widened to long because the
			// scrobbler extras are read as longs.
			Intent lastFM = new Intent("fm.last.android.metachanged");
			lastFM.putExtra("duration", (long) song.getDuration());
			lastFM.putExtra("position", (long) 0);
			lastFM.putExtra("track", song.getTitle());
			lastFM.putExtra("album", song.getAlbum());
			lastFM.putExtra("artist", song.getArtist());
			lastFM.putExtra("player", "LePlayer");
			lastFM.putExtra("playing", true);
			sendBroadcast(lastFM);
		}
	}

	@Override
	public void onMusicPause(Song song) {
		Log.d("LP - MusicService", "Interface onMusicPause");
		broadcastUpdate(song, FLAG_PAUSE);
		// With false, the notification stays up but the service is no longer foreground. It is
		// then posted again with the play icon and without the ongoing flag, so the user can
		// dismiss it.
		stopForeground(false);
		updateNotificationContent(song);
		NotificationManager myNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		myNotificationManager.notify(NOTIFICATION_ID, makeNotification(song, false));
		setPlaybackState(PlaybackStateCompat.STATE_PAUSED);

		// Send LastFM broadcast (pause)
		if (AppData.isUseScrobbler()) {
			Intent lastFM = new Intent("fm.last.android.playstatechanged");
			lastFM.putExtra("track", song.getTitle());
			lastFM.putExtra("album", song.getAlbum());
			lastFM.putExtra("artist", song.getArtist());
			lastFM.putExtra("player", "LePlayer");
			lastFM.putExtra("playing", false);
			sendBroadcast(lastFM);
		}
	}

	@Override
	public void onMusicStop() {
		Log.d("LP - MusicService", "Interface onMusicStop");
		// With true, the notification is removed; the session is also deactivated, so controllers
		// stop treating this app as the active player.
		stopForeground(true);
		setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
		mediaSession.setActive(false);
		// No separate stop flag exists, so UI receivers see a stop as a pause of the current song.
		broadcastUpdate(musicPlayer.getCurrentSong(), FLAG_PAUSE);

		// Send LastFM broadcast (stop)
		if (AppData.isUseScrobbler()) {
			Song songComplete = musicPlayer.getCurrentSong();

			Intent lastFM = new Intent("fm.last.android.playstatechanged");
			lastFM.putExtra("duration", (long) musicPlayer.getDuration());
			lastFM.putExtra("position", (long) musicPlayer.getPosition());
			lastFM.putExtra("track", songComplete.getTitle());
			lastFM.putExtra("album", songComplete.getAlbum());
			lastFM.putExtra("artist", songComplete.getArtist());
			lastFM.putExtra("player", "LePlayer");
			lastFM.putExtra("playing", false);
			sendBroadcast(lastFM);
		}
	}

	@Override
	public void onMusicLoading() {
		Log.d("LP - MusicService", "Interface onMusicLoading");
		// Controllers see buffering until a later callback sets playing or paused.
		setPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
	}

	@Override
	public void onMusicNext(Song song) {
		Log.d("LP - MusicService", "Interface onMusicNext");
		// Only a broadcast is sent here; the notification and the session are left untouched.
		broadcastUpdate(song, FLAG_NEXT);
	}

	@Override
	public void onMusicPrevious(Song song) {
		Log.d("LP - MusicService", "Interface onMusicPrevious");
		broadcastUpdate(song, FLAG_PREV);
	}

	@Override
	public void onMusicComplete() {
		Log.d("LP - MusicService", "Interface onMusicComplete");
		// Send LastFM broadcast
		if (AppData.isUseScrobbler()) {
			Song songComplete = musicPlayer.getCurrentSong();

			Intent lastFM = new Intent("fm.last.android.playbackcomplete");
			lastFM.putExtra("duration", (long) songComplete.getDuration());
			// Position equals duration, which reports the track as played all the way through.
			lastFM.putExtra("position", (long) songComplete.getDuration());
			lastFM.putExtra("track", songComplete.getTitle());
			lastFM.putExtra("album", songComplete.getAlbum());
			lastFM.putExtra("artist", songComplete.getArtist());
			lastFM.putExtra("player", "LePlayer");
			lastFM.putExtra("playing", false);
			sendBroadcast(lastFM);
		}
	}

	@Override
	public void onMusicPrepared(Song song) {
		Log.d("LP - MusicService", "Interface onMusicPrepared");
		broadcastUpdate(song, FLAG_PREPARED);
		// The static field is still null while the MusicPlayer constructor in onCreate runs and
		// after onDestroy, so a callback in either window only broadcasts.
		if (musicPlayer != null) {
			updateNotificationContent(song);
			// The service goes foreground even when prepared but not playing; isPlaying picks the
			// icon and the ongoing flag.
			startForeground(NOTIFICATION_ID, makeNotification(song, musicPlayer.isPlaying()));
			if (!musicPlayer.isPlaying())
				setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
		}

		// Send LastFM broadcast (metachange)
		if (AppData.isUseScrobbler()) {
			Intent lastFM = new Intent("fm.last.android.metachanged");
			lastFM.putExtra("duration", (long) song.getDuration());
			lastFM.putExtra("position", (long) 0);
			lastFM.putExtra("track", song.getTitle());
			lastFM.putExtra("album", song.getAlbum());
			lastFM.putExtra("artist", song.getArtist());
			lastFM.putExtra("player", "LePlayer");
			lastFM.putExtra("playing", musicPlayer != null && musicPlayer.isPlaying());
			sendBroadcast(lastFM);
		}
	}

	@Override
	public void onPlayerReset() {
		Log.d("LP - MusicService", "Interface onPlayerReset");
		// Reset carries no song, so receivers must handle a null "song" extra.
		broadcastUpdate(null, FLAG_RESET);
	}

	@Override
	public void onMusicError() {
		Log.w("LP - MusicService", "Interface onMusicError");
		// Only the notification is removed; any failure is caught and printed rather than passed
		// back to the player.
		try {
			NotificationManager myNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			myNotificationManager.cancel(NOTIFICATION_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPlayFromMediaId(String mediaId, Bundle extras) {
		// A controller's request carries only the media ID: its prefix tells Auto DJ, playlist,
		// queued song or album, anything else plays an artist; its number is the database id.
		long id = mediaId.contains("_") ? Long.parseLong(mediaId.substring(mediaId.lastIndexOf('_') + 1)) : -1;

		// Init autoDJ
		if (mediaId.equals(MusicLibraryExplorer.AUTO_DJ)) {
			// The Auto DJ queue is only built when the library has at least one artist; otherwise
			// the request does nothing.
			AutoDJ.init(getContentResolver());
			if (SongCollection.getArtistCount(getContentResolver()) > 0) {
				musicPlayer.setPlaylist(MusicService.this, LePlayer.AUTO_DJ_LENGTH);
			}
		} else if (mediaId.startsWith(MusicLibraryExplorer.PLAYLIST_TAG)) {
			// Start playlist
			// Playback is paused and the state set to buffering while the playlist loads on a
			// background thread.
			if (musicPlayer.isPlaying())
				musicPlayer.onPause();
			setPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
			// Both the playlist query and setPlaylist run on this new thread, so the player's
			// callbacks for it arrive off the thread that delivered the request; the queue starts
			// at index 0 and is shuffled.
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<Song> songList = CollectionManager.getSongsFromPlaylist(getContentResolver(), id);
					musicPlayer.setPlaylist(songList, 0, true);
				}
			});
			th.start();
		} else if (mediaId.startsWith(MusicLibraryExplorer.NOW_TAG)) {
			// Start song
			musicPlayer.setSong(id);
		} else if (mediaId.startsWith(MusicLibraryExplorer.ALBUM_TAG)) {
			// Album songs play in their stored order from the first track, without shuffling.
			musicPlayer.setPlaylist(SongCollection.getAlbum(getContentResolver(), id).getSongs(), 0, false);
		}

		else {
			// Every album's songs are concatenated and then shuffled; an id of -1 here comes from
			// a media id without an underscore.
			Artist artist = CollectionManager.getArtist(getContentResolver(), id);
			ArrayList<Song> playlist = new ArrayList<>();
			for (Album album : artist.getAlbums()) {
				playlist.addAll(album.getSongs());
			}
			musicPlayer.setPlaylist(playlist,0,true);
		}
	}

	@Override
	public void onPlayFromSearch(String query, Bundle extras) {
		// The focus type says whether the search names an artist, an album or a song; without one
		// the query is treated as an artist or genre name.
		String mediaFocus = extras.getString(android.provider.MediaStore.EXTRA_MEDIA_FOCUS);

		// Remove leading 'The' from query
		if (query.startsWith("The ") || query.startsWith("the "))
			query = query.substring(4);

		// Start autoDJ
		if (query.equals("")) {
			// An empty query, including "The " with nothing after it once stripped, starts Auto
			// DJ; unlike onPlayFromMediaId, no artist count is checked first.
			AutoDJ.init(getContentResolver());
			musicPlayer.setPlaylist(MusicService.this, LePlayer.AUTO_DJ_LENGTH);
		}

		else {
			// Start specific playlist
			if (mediaFocus != null && !mediaFocus.equals("vnd.android.cursor.item/*")) {
				// Structured search is used for any focus except the generic "any audio item"
				// type.
				ArrayList<Song> songList = null;
				// Search mode: 0 default, 1 artist, 2 album, 3 song
				int flag = 0;
				String artist = null;
				String album = null;
				String song = null;

				// A focus that matches no case keeps flag 0 with artist, album and title all null.
				switch (mediaFocus) {
					case MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE:
						artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
						flag = 1;
						break;

					case android.provider.MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE:
						artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
						album = extras.getString(android.provider.MediaStore.EXTRA_MEDIA_ALBUM);
						flag = 2;
						break;

					case android.provider.MediaStore.Audio.Media.ENTRY_CONTENT_TYPE:
						artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
						album = extras.getString(android.provider.MediaStore.EXTRA_MEDIA_ALBUM);
						song = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
						flag = 3;
						break;
				}
				// The flag and the fields set above define the query; each missing field stays
				// null.
				songList = SongCollection.getMediaFromSearch(getContentResolver(), flag, artist, album, song);
				boolean doShuffle = true;
				int startAt = 0;

				// A song search plays in order, starting at the first exact, case-sensitive title
				// match. For example, the list [A, B, C] searched for "B" gives startAt 1; with no
				// match playback starts at 0.
				if (flag == 3) {
					doShuffle = false;
					for (int i = 0; i < songList.size(); i++) {
						if (songList.get(i).getTitle().equals(song)) {
							startAt = i;
							break;
						}
					}
				}

				musicPlayer.setPlaylist(songList, startAt, doShuffle);
			}

			// Play the artist matching the query
			else {
				boolean isArtist = false;
				ArrayList<Song> playlist = new ArrayList<>();
				// The whole query is looked up as an artist name; the genre fallback runs only if
				// that artist has no songs.
				Artist artist = CollectionManager.getArtist(getContentResolver(), query);

				if (artist.getSongCount() > 0) {
					isArtist = true;
					for (Album album : artist.getAlbums()) {
						playlist.addAll(album.getSongs());
					}
					musicPlayer.setPlaylist(playlist, 0, true);
				}

				// Otherwise play a genre
				if (!isArtist) {
					// If the genre matches nothing, no playlist is set and the current playback
					// stays as it is.
					playlist = CollectionManager.findSongsWithGenre(getContentResolver(), query);
					if (playlist.size() > 0)
						musicPlayer.setPlaylist(playlist, 0, true);
				}
			}
		}
	}


	@Override
	public void onPlayerSettingsChanged(int flag, int value) {
		// A separate action from the update broadcasts; it carries the current song together with
		// the setting's flag and new value.
		Intent broadcastIntent = new Intent("com.norrora.leplayer.MusicService.player");
		broadcastIntent.putExtra("song", musicPlayer.getCurrentSong());
		broadcastIntent.putExtra("flag", flag);
		broadcastIntent.putExtra("value", value);
		sendBroadcast(broadcastIntent);
	}


	private void setMediaSession(Song song) {
		// Album art is fetched with -1 as the size argument and published with title, artist,
		// album and duration.
		Bitmap artBitmap = BitmapManager.getAlbumArt(this, song, true,-1);

		MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();
		metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artBitmap);
		metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.getArtist());
		metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.getTitle());
		metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.getAlbum());
		metaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, song.getDuration());
		mediaSession.setMetadata(metaBuilder.build());
		// The session is activated after its metadata is set; onMusicStop deactivates it again.
		mediaSession.setActive(true);
	}

	// Entry Point for MediaBrowserService
	@Nullable
	@Override
	public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
		// Every client gets the same "root" id and its own hints back; returning null would refuse
		// the connection.
		return new BrowserRoot("root", rootHints);
	}

	// Send album list for MediaBrowserCompat
	@Override
	public void onLoadChildren(@NonNull final String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {

		// Send root element (without storage permission)
		boolean hasPermission = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		// The permission check runs before any id is looked at. Without the permission, "root"
		// gets a special list and every other id gets an empty one.
		if (!hasPermission && parentId.equals("root")) {
			result.sendResult(MusicLibraryExplorer.iAmRootNoPermission(this));
		}

		// No storage permission: send an empty list
		else if (!hasPermission)
			result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>(0));


		// Send root element
		else if (parentId.equals("root")) {
			result.sendResult(MusicLibraryExplorer.iAmRoot(this));
		}

		// Send empty list for AutoDJ
		else if (parentId.equals("autoDJ")) {
			result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>(0));
		}

		// Send category of playlists
		else if (parentId.equals("cat_playlist")) {
			result.sendResult(MusicLibraryExplorer.getPlaylists(this));
		}

		// Send category of recent artists
		else if (parentId.equals("cat_artist")) {
			result.sendResult(MusicLibraryExplorer.getRecentArtists(this));
		}

		// Send category of all artists
		else if (parentId.equals("cat_artist_all")) {
			result.sendResult(MusicLibraryExplorer.getArtists(this));
		}

		// Send category of songs for an artist
		else if (parentId.startsWith("artist_")) {
			// The artist id follows the prefix, e.g. "artist_12" gives 12; a non-numeric suffix
			// throws NumberFormatException.
			long artistId = Long.parseLong(parentId.substring("artist_".length()));
			result.sendResult(MusicLibraryExplorer.getAlbums(this, artistId));
		}

		// Send current playing queue
		else {
			// Any id not matched above, such as the queue node, returns the current queue with the
			// current song id.
			result.sendResult(MusicLibraryExplorer.getPlayingQueue(this, musicPlayer.getPlayList(), musicPlayer.getCurrentSecretSongId()));
		}
	}


	private void initRemoteNotification() {
		// Both layouts are created fresh, so the click intents below must be attached again
		// whenever this runs.
		remote = new RemoteViews(getPackageName(),R.layout.notif);
		remoteBig = new RemoteViews(getPackageName(),R.layout.notif_big);

		// Create Notification Channel (Android 8+)
		if (USE_API26PLUS) {
			// Create notification channel
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			String notificationName = getString(R.string.notification_name);
			String notificationDescription = getString(R.string.notification_description);
			int importance = NotificationManager.IMPORTANCE_LOW;
			// The channel id must match the one given to NotificationCompat.Builder in
			// makeNotification. Low importance with no sound, vibration, lights or badge keeps
			// track changes silent.
			NotificationChannel mChannel = new NotificationChannel("le_player_channel", notificationName, importance);
			mChannel.setDescription(notificationDescription);
			mChannel.setShowBadge(false);
			mChannel.setSound(null, null);
			mChannel.setVibrationPattern(null);
			mChannel.enableLights(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// Buttons of the remote notification, which every version shows unless Android 8+ uses the
		// system media style; its one play button shows pause while playing, so it toggles
		PendingIntent playPI = getActionIntent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		remote.setOnClickPendingIntent(R.id.play, playPI);
		remoteBig.setOnClickPendingIntent(R.id.play, playPI);

		PendingIntent prevPI = getActionIntent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		remote.setOnClickPendingIntent(R.id.prev, prevPI);
		remoteBig.setOnClickPendingIntent(R.id.prev, prevPI);

		PendingIntent nextPI = getActionIntent(KeyEvent.KEYCODE_MEDIA_NEXT);
		remote.setOnClickPendingIntent(R.id.next, nextPI);
		remoteBig.setOnClickPendingIntent(R.id.next, nextPI);

		PendingIntent stopPI = getActionIntent(KeyEvent.KEYCODE_MEDIA_STOP);
		remote.setOnClickPendingIntent(R.id.stop, stopPI);
		remoteBig.setOnClickPendingIntent(R.id.stop, stopPI);
	}

	private void updateNotificationContent(Song song) {
		// With the system media style on Android 8+, the custom views are never shown, so updating
		// them is skipped.
		if (USE_API26PLUS && AppData.isAndroidNotification())
			return;

		// The views are rebuilt if missing, so the rest of this method can assume both exist.
		if (remote ==  null || remoteBig == null)
			initRemoteNotification();

		// Update album art
		Bitmap albumArt = BitmapManager.getAlbumArt(this, song, true, (int) getResources().getDimension(R.dimen.notification_big_thumb));

		// Background colour and text are set again on every update, so a theme change appears on
		// the next track or state change.
		remote.setInt(R.id.root, "setBackgroundColor", ThemeEngine.backgroundColor());
		remote.setTextViewText(R.id.artist, song.getArtist() + " - " + song.getAlbum());
		remote.setTextViewText(R.id.title, song.getTitle());
		if (albumArt != null)
			remote.setImageViewBitmap(R.id.art, albumArt);

		remoteBig.setInt(R.id.root, "setBackgroundColor", ThemeEngine.backgroundColor());
		remoteBig.setTextViewText(R.id.artist, song.getArtist() + " - " + song.getAlbum());
		remoteBig.setTextViewText(R.id.title, song.getTitle());
		if (albumArt != null)
			remoteBig.setImageViewBitmap(R.id.art, albumArt);
	}

	private Notification makeNotification(Song song, boolean isPlaying) {
		// Intent for the notification
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent.getActivity(this,0,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		// Tapping the notification opens MainActivity2 through this PendingIntent.
		PendingIntent mainIntent = PendingIntent.getActivity(this,0,new Intent(this, MainActivity2.class),PendingIntent.FLAG_UPDATE_CURRENT);

		// Update album art
		Bitmap artBitmap = BitmapManager.getAlbumArt(this, song, true, (int) getResources().getDimension(R.dimen.notification_mini_thumb));
		// The channel id is ignored before Android 8 and must match the channel created in
		// initRemoteNotification from Android 8 on.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"le_player_channel");

		// On this path the actions are added as stop, previous, play/pause, next, so compact
		// indices 1, 2 and 3 show previous, play/pause and next. Swiping the notification away
		// sends a stop key event.
		if (USE_API26PLUS && AppData.isAndroidNotification()) {
			builder
					.setSmallIcon(R.drawable.icontray) // Small icon in the statubar
					.setSound(null) // Sound (null)
					.setVibrate(null) // Vibrate (null)
					.setOngoing(isPlaying) // Always shows (while playing)
					.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
					.setMediaSession(mediaSession.getSessionToken()) // Media session token
					.setShowCancelButton(false)
					.setShowActionsInCompactView(1,2,3)) // Buttons
					.setContentTitle(song.getTitle()) // Content title
					.setContentText(song.getArtist()) // Content text
					.setLargeIcon(artBitmap) // notification icon
					.setContentIntent(mainIntent)
					.setDeleteIntent(getActionIntent(KeyEvent.KEYCODE_MEDIA_STOP));

			// Add action buttons
			builder.addAction(R.drawable.player_stop,ACTION_STOP, getActionIntent(KeyEvent.KEYCODE_MEDIA_STOP));
			builder.addAction(R.drawable.player_prev,ACTION_PREV, getActionIntent(KeyEvent.KEYCODE_MEDIA_PREVIOUS));

			// The centre action sends an explicit pause or play key code that matches the current
			// state, instead of a toggle.
			if (isPlaying)
				builder.addAction(R.drawable.player_pause, ACTION_PLAY, getActionIntent(KeyEvent.KEYCODE_MEDIA_PAUSE));
			else
				builder.addAction(R.drawable.player_play, ACTION_PLAY, getActionIntent(KeyEvent.KEYCODE_MEDIA_PLAY));

			builder.addAction(R.drawable.player_next,ACTION_NEXT, getActionIntent(KeyEvent.KEYCODE_MEDIA_NEXT));
		}

		else  {
			// Update styles
			if (isPlaying) {
				// The custom views have one play button whose icon shows the action it will
				// perform; its click intent always sends play/pause.
				remote.setImageViewResource(R.id.play, R.drawable.player_pause);
				remoteBig.setImageViewResource(R.id.play, R.drawable.player_pause);
			}
			else {
				remote.setImageViewResource(R.id.play, R.drawable.player_play);
				remoteBig.setImageViewResource(R.id.play, R.drawable.player_play);
			}

			// Update remote notification
			builder
					.setSmallIcon(R.drawable.icontray)
					.setContent(remote)
					.setSound(null) // Sound (null)
					.setVibrate(null) // Vibrate (null)
					.setOngoing(isPlaying)
					.setContentIntent(mainIntent);
		}

		return builder.build();
	}

	PendingIntent getActionIntent(int keyCode) {
		// A media-button broadcast limited to this app's package, carrying a key-down event for
		// the given key code.
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.setPackage(getPackageName());
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// The key code doubles as the request code. PendingIntent matching ignores extras, so with
		// one shared request code every button would map to the same intent and send the same key.
		return PendingIntent.getBroadcast(this, keyCode, intent, 0);
	}

}
