package com.norrora.leplayer.music;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.VolumeShaper;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.norrora.leplayer.entities.AutoDJ;
import com.norrora.leplayer.entities.Playlist;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.entities.SongCollection;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.DatabaseUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * Classe gérant la lecture musicale, ainsi que la playlist.
 * Fournit des méthodes de bases pour trier, supprimer, ajouter des musiques
 * Contient le MediaPlayer, retourne la barre de progression, les durées,...
 * Possède un visualizer et un volumeshaper.
 */

public class MusicPlayer extends MediaSessionCompat.Callback implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Vote values; upvote() and downvote() only log their intent, nothing reads these here.
     */
    public static final int DOWNVOTE = -1;
    public static final int UPVOTE = 1;

    //Constantes pour le mode de lecture (repeat)
    public static final int NORMAL = 0; //Une fois
    public static final int LOOP_ONCE = 1; //repeter une fois
    public static final int LOOP_ALL = 2; //repeter tout
    /**
     * AUTO_DJ shares the value 2 with LOOP_ALL, and setPlaylist(Context, int) passes it as a
     * random mode, so the two can't be told apart by value.
     */
    public static final int AUTO_DJ = 2; //Random automatique

    //Constantes pour le mode random (shufflePlaylist)
    public static final int LINEAR = 0; //Normal
    public static final int RANDOM = 1; //Aléatoire du playlist
    /**
     * PLAYER_RANDOM and PLAYER_REPEAT are the setting keys for onPlayerSettingsChanged.
     */
    public static final int PLAYER_RANDOM = 1; //Réglage aléatoire
    public static final int PLAYER_REPEAT = 2; //Réglage répétition

    /**
     * Set from outside to make the next onSkipToPrevious go to the previous track even past
     * PREVIOUS_BACK_MS; it is cleared after every call.
     */
    public static boolean forcePrevious = false;
    private final boolean USE_API26PLUS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    //Gestion de l'écoute
    private final int LOGGING_THRESHOLD = 30000;
    /**
     * Smart playlists keep at least this many tracks queued past the current one.
     */
    private final int SMART_PLAYLIST_SONGS_AHEAD = 10;
    private final int PREVIOUS_BACK_MS = 5000;
    private final float LOGGING_RATIO = 0.5f;

    //Player states
    private final int STATE_NOT_READY = 0;
    private final int STATE_READY = 1;

    /**
     * getDuration and getPosition only query the MediaPlayer while this is STATE_READY, since it
     * may not be prepared otherwise.
     */
    private int state;
    private int randomMode, playMode;
    private ArrayList<Song> playList;
    /**
     * Play order: each entry is an index into playList, and currentSongId is a position in this
     * list, not in playList. In linear mode it is 0, 1, 2...
     */
    private ArrayList<Integer> privatePlaylist;
    /**
     * Position in privatePlaylist; getCurrentSecretSongId turns it into the playList index.
     */
    private int currentSongId;
    /**
     * Last listened track, kept so AutoDJ.makeSynapse can link it to the next listened one.
     */
    private Song previousSong;
    private boolean isPlaying;
    private boolean songLoaded;
    /**
     * Set by onError so the onCompletion that follows an error doesn't count as a normal end.
     */
    private boolean error;
    private boolean isSmart;
    /**
     * Last volume set, 0 to 100; it is the start point of the next fade.
     */
    private int currentVolume;

    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    private Visualizer visualizer;
    /**
     * Pauses when audio becomes noisy. It is registered in onPlay and unregistered in onPause and
     * onDestroy, tracked by noisyRegistered.
     */
    private BroadcastReceiver appBecomesNoisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Pause the playback
                onPause();
            } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            }
        }
    };
    private VolumeShaper volumeShaper;

    //Config
    private boolean autoStart;
    /**
     * Set when focus was refused in onPlay, so that a later AUDIOFOCUS_GAIN starts playback.
     */
    private boolean pendingStart;
    private boolean noisyRegistered;
    /**
     * Position in ms to seek to once the restored track is prepared; -1 means none.
     */
    private long restoredPosition;

    private MusicInterface musicInterface;

    public MusicPlayer(Context context, MusicInterface musicInterface) {
        state = STATE_NOT_READY;
        //Lance le player, les playlists, et les settings en global
        playList = new ArrayList<>(0);
        privatePlaylist = new ArrayList<>(0);
        mediaPlayer = new MediaPlayer();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.musicInterface = musicInterface;

        initMusicPlayer(context);
    }

    /**
     * Initialisation
     *
     * @param context contexte (activité parente)
     */
    public void initMusicPlayer(Context context) {
        if (AppData.isNotInitialized())
            AppData.initNewInstance(context);

        //Instanciation du player
        currentVolume = 100;
        autoStart = true;
        restoredPosition = -1;
        // A partial wake lock keeps playback going with the screen off.
        mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        setVolume(100, 0); //Volume initial

        //Assignement des listeners
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /* ----- Listeners ----- */
    @Override
    public void onPrepared(MediaPlayer player) {
        state = STATE_READY;
        Song curSong = getCurrentSong();

        // autoStart is false only for a restored session, which loads paused.
        if (autoStart)
            onPlay();

        // The seek must wait for onPrepared; seeking before preparation doesn't apply.
        if (restoredPosition > 0)
            onSeekTo(restoredPosition);
        restoredPosition = -1; //Reinit
        musicInterface.onMusicPrepared(curSong);
        // Created once per MediaPlayer; setVolume only fades once this exists.
        if (USE_API26PLUS && volumeShaper == null) {
            //Instancie volume shaper seulement si SDK >= 26 et si n'existe pas déjà
            VolumeShaper.Configuration.Builder configBuilder = new VolumeShaper.Configuration.Builder();
            VolumeShaper.Configuration volumeShaperConfig;
            // Flat curve from 1 to 1 over 3000 ms, so creating it doesn't change the volume;
            // setVolume replaces it with real fades.
            volumeShaperConfig = configBuilder.setDuration(3000)
                    .setCurve(new float[]{0.f, 1.f}, new float[]{1.f, 1.f})
                    .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                    .build();
            volumeShaper = player.createVolumeShaper(volumeShaperConfig);
        }
        isPlaying = autoStart; //Rend l'icone en pause si autoplay désactivé
        // Restored so only the first track after restoreSession stays paused.
        autoStart = true;
        songLoaded = true;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // After onError returns false the MediaPlayer also calls onCompletion; the flag keeps that
        // call from skipping to the next track.
        if (!error) {
            musicInterface.onMusicComplete();
            onSkipToNext();
        }
        error = false;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        state = STATE_NOT_READY;
        player.reset();
        musicInterface.onMusicError();
        error = true;
        songLoaded = false;
        // Returning false is what leads the MediaPlayer to call onCompletion next.
        return false;
    }
    /* ----- Fin Listeners ----- */

    public int getLoveStatus() {
        return 0;
    }

    /**
     * Libère le player, le visualizer et le receiver des écouteurs
     */
    public void onDestroy() {
        // mediaPlayer is null afterwards; every method that uses it must not run after this.
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;

        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }

        volumeShaper = null;
        songLoaded = false;

        if (noisyRegistered) {
            musicInterface.requestContext().unregisterReceiver(appBecomesNoisy);
            noisyRegistered = false;
        }
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        // Throws if the intent holds no key event.
        KeyEvent key = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        int keycode = key.getKeyCode();

        switch (keycode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // A press sends a key down then a key up: only the down toggles.
                if (key.getAction() == KeyEvent.ACTION_DOWN)
                    playPauseToggle();
                return true;
        }

        // Keys other than play/pause go to the default session handling.
        return super.onMediaButtonEvent(mediaButtonEvent);
    }

    private void playPauseToggle() {
        Song curSong = getCurrentSong();

        isPlaying = !isPlaying;
        // With nothing loaded the toggle always ends in the paused state, with nothing to pause.
        if (curSong == null) {
            isPlaying = false;
            return;
        }
        if (!isPlaying) {
            onPause();
        } else {
            onPlay();
        }
    }

    @Override
    public void onPlay() {
        // After a stop or an error the track must be prepared again; onPrepared then plays it.
        if (state != STATE_READY && getCurrentSong() != null) {
            setSong(currentSongId);
            return;
        }
        // Playback only starts once focus is granted; otherwise pendingStart defers it to
        // onAudioFocusChange.
        int result = audioManager.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Song curSong = getCurrentSong();

            mediaPlayer.start();
            isPlaying = true;
            pendingStart = false;
            musicInterface.onMusicPlay(curSong);
            // Resets to full volume in case a focus loss left it ducked at 10.
            setVolume(100, 0);
            IntentFilter noisyIntent = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // Registered on each play; noisyRegistered lets pause and destroy unregister it once.
            musicInterface.requestContext().registerReceiver(appBecomesNoisy, noisyIntent);
            noisyRegistered = true;

        } else {
            pendingStart = true;
        }

    }

    @Override
    public void onPause() {
        mediaPlayer.pause();
        isPlaying = false;
        // A start still waiting for focus is dropped, so the next gain only restores the volume.
        pendingStart = false;
        musicInterface.onMusicPause(getCurrentSong());
        if (noisyRegistered) {
            musicInterface.requestContext().unregisterReceiver(appBecomesNoisy);
            noisyRegistered = false;
        }
    }

    @Override
    public void onSkipToNext() {
        //Variable pour logger l'écoute
        boolean logging = false;
        Song curSong = getCurrentSong();

        // With an empty list nothing is skipped or logged.
        if (curSong == null) return;
        //Logging ?
        if (getPosition() > LOGGING_THRESHOLD || getPosition() > getDuration() * LOGGING_RATIO) {
            logging = true;
            //On incrément le nombre d'écoute si il a été écouté plus que le seuil
            AutoDJ.addToRecent(musicInterface.requestContext(), curSong);
            DatabaseUtilities.incrementSong(musicInterface.requestContext(), curSong);

        }

        if (playMode == LOOP_ONCE) {
            //Répète le morceau en cours
            setSong(currentSongId);
            musicInterface.onMusicNext(getCurrentSong());
            isPlaying = true;

        } else if ((currentSongId == playList.size() - 1) && playMode == LOOP_ALL) {
            //Si mode de lecture  est répeter et qu'on est sur le dernier morcau de la playlist
            if (logging && previousSong != null)
                AutoDJ.makeSynapse(musicInterface.requestContext(), previousSong, getCurrentSong());
            if (logging)
                previousSong = curSong;

            currentSongId = 0;
            setSong(currentSongId);
            musicInterface.onMusicNext(getCurrentSong());
            isPlaying = true;

        } else if (currentSongId < playList.size() - 1) {
            //Morceau suivant admissible
            if (logging && previousSong != null)
                AutoDJ.makeSynapse(musicInterface.requestContext(), previousSong, getCurrentSong());
            if (logging)
                previousSong = curSong;

            currentSongId++;
            setSong(currentSongId);
            musicInterface.onMusicNext(getCurrentSong());
            isPlaying = true;

        } else { //Fin de la lecture => stop
            if (logging && previousSong != null)
                AutoDJ.makeSynapse(musicInterface.requestContext(), previousSong, getCurrentSong());
            if (logging)
                previousSong = curSong;

            mediaPlayer.seekTo(0);
            onPause();
        }
    }

    @Override
    public void onSkipToPrevious() {
        // More than 5 s in, previous restarts the track rather than changing it.
        if (!forcePrevious && getPosition() > PREVIOUS_BACK_MS) {
            //Si l'utilisateur est assez loin dans le morceau, retourner à 0
            mediaPlayer.seekTo(0);
            isPlaying = true;
        } else if (currentSongId > 0) {
            currentSongId--;
            setSong(currentSongId);
            musicInterface.onMusicPrevious(getCurrentSong());
            isPlaying = true;
        } else if (playMode == LOOP_ALL) {
            currentSongId = playList.size() - 1;
            setSong(currentSongId);
            musicInterface.onMusicPrevious(getCurrentSong());
            isPlaying = true;
        } else {
            mediaPlayer.seekTo(0);
            mediaPlayer.pause();
            isPlaying = false;
        }

        forcePrevious = false;
    }

    @Override
    public void onStop() {
        // Saves the list, the current track id and position before the seek to 0, so the stored
        // position is the real one; with no track current there is nothing to save or rewind.
        if (getCurrentSong() != null) {
            AppData.saveLastPlayedSong(musicInterface.requestContext(), playList, getCurrentSong().getId(), getPosition());
            onSeekTo(0);
        }
        if (mediaPlayer != null)
            mediaPlayer.stop();
        // onPlay asks for the focus again.
        audioManager.abandonAudioFocus(this);
        musicInterface.onMusicStop();
        isPlaying = false;
        state = STATE_NOT_READY;
    }

    @Override
    public void onSetRepeatMode(int inRepeatMode) {
        // The session's repeat modes (0 none, 1 one, 2 all) are the play modes of this player.
        playMode = inRepeatMode;
        if (musicInterface != null)
            musicInterface.onPlayerSettingsChanged(PLAYER_REPEAT, playMode);
    }

    @Override
    public void onSetShuffleMode(int shuffleMode) {
        // The requested mode is ignored; each call just moves to the next random setting.
        buttonRandom();
    }

    @Override
    public void onSeekTo(long position) {
        // The position is cut to int milliseconds.
        mediaPlayer.seekTo((int) position);
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        // Names must match the custom actions the session publishes.
        switch (action) {
            case "com.norrora.leplayer.player_repeat":
                buttonRepeat();
                break;

            case "com.norrora.leplayer.player_random":
                buttonRandom();
                break;

            case "com.norrora.leplayer.upvote":
                upvote();
                break;

            case "com.norrora.leplayer.downvote":
                downvote();
                break;

            default:
                super.onCustomAction(action, extras);
                break;
        }
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        if (musicInterface != null)
            musicInterface.onPlayFromMediaId(mediaId, extras);
        else
            Log.w("LP- MusicPlayer", "onPlayFromMediaId call whith null interface !!");
    }

    @Override
    public void onPlayFromSearch(String query, Bundle extras) {
        if (musicInterface != null)
            musicInterface.onPlayFromSearch(query, extras);
        else
            Log.w("LP- MusicPlayer", "onPlayFromSearch call whith null interface !!");
    }


    /* ----- API divers (controle playlist et player) ----- */

    /**
     * Effectue le saut de la lecture
     *
     * @param index index de la musique
     * @param up    true si on avance (suivant), false si on recule (précédent)
     */
    public void skipTo(int index, boolean up) {
        // index is a position in the play order, not in playList.
        currentSongId = index;
        setSong(currentSongId);
        if (up) {
            musicInterface.onMusicNext(getCurrentSong());
        } else {
            musicInterface.onMusicPrevious(getCurrentSong());
        }
        isPlaying = true;
    }

    public void skipBy(int by) {
        //Calcul de la nouvelle position grace à la playlist
        int length = playList.size();
        currentSongId += by;

        // A single wrap: with 5 tracks, position 4 and by 2 give 6, then 1.
        if (currentSongId < 0)
            currentSongId += length;
        else if (currentSongId >= length)
            currentSongId -= length;

        skipTo(currentSongId, by > 0);
    }

    public int buttonRepeat() {
        //Changer le statut de la répétition
        if (playMode < LOOP_ALL)
            playMode++;
        else
            playMode = NORMAL;
        if (musicInterface != null) {
            musicInterface.onPlayerSettingsChanged(PLAYER_REPEAT, playMode);
        }
        return playMode;
    }

    public int buttonRandom() {
        //Changer le statut de la lecture aléatoire
        if (randomMode < AUTO_DJ)
            randomMode++;
        else
            randomMode = LINEAR;

        if (randomMode == LINEAR) {
            //Lecture normale
            isSmart = false;
            currentSongId = getCurrentSong() != null ? getCurrentSecretSongId() : 0;
            privatePlaylist = new ArrayList<>(playList.size());
            for (int i = 0; i < playList.size(); i++) {
                privatePlaylist.add(i);
            }
        } else if (randomMode == RANDOM) {
            //Lecture aléatoire de cette reprise
            privatePlaylist = new ArrayList<>(playList.size());
            for (int i = 0; i < playList.size(); i++) {
                privatePlaylist.add(i);
            }
            randomize();

            //S'asurer que le morceau en cours est le premier de la playlist
            int indexOfCurrentSong = -1;
            // Finds the shuffled position holding the current track, to move it to the front.
            for (int j = 0; indexOfCurrentSong == -1 && j < privatePlaylist.size(); j++) {
                if (privatePlaylist.get(j) == currentSongId)
                    indexOfCurrentSong = j;
            }
            if (indexOfCurrentSong != -1) {
                //Il existe => on l'échange avec le premier morceau
                int temp = privatePlaylist.get(0);
                privatePlaylist.set(0, currentSongId);
                privatePlaylist.set(indexOfCurrentSong, temp);
            }
            // The current track now sits first, so the rest of the shuffle follows it.
            currentSongId = 0;
        } else if (randomMode == AUTO_DJ) {
            // Auto DJ: the queue goes on with the songs it picks as each one loads, until the
            // button leaves it
            isSmart = true;
        }
        if (musicInterface != null) {
            musicInterface.onPlayerSettingsChanged(PLAYER_RANDOM, randomMode);
        }
        return randomMode;
    }

    public void upvote() {
        Log.d("LP - MusicPlayer", "Set loveStatus to 1");

    }

    public void downvote() {
        Log.d("LP - MusicPlayer", "Set loveStatus to -1");

    }

    /**
     * Utilisée pour jouer une liste générée automatiquement à partir d'un morceau
     *
     * @param context context d'appel
     * @param length  nombre de morceaux de la liste
     */
    public Song setPlaylist(Context context, int length) {
        isSmart = false;
        playMode = LOOP_ALL;
        // The generated list always starts at its first track.
        return setPlaylist(AutoDJ.makePlaylistAI(context, length), 0, AUTO_DJ);
    }

    public Song setSmartPlaylist(Playlist parentPlaylist, int randomMode) {
        isSmart = true;
        // The list always starts at position 0.
        return setPlaylist(parentPlaylist.getSongs(), 0, randomMode);
    }

    public Song setPlaylist(Playlist playlist, int startSong, boolean shuffle) {
        isSmart = false;
        return setPlaylist(playlist.getSongs(), startSong, shuffle ? RANDOM : LINEAR);
    }

    public Song setPlaylist(ArrayList<Song> playlist, int startSong, boolean shuffle) {
        isSmart = false;
        return setPlaylist(playlist, startSong, shuffle ? RANDOM : LINEAR);
    }

    /**
     * Démarre une playlist et log la lecture précédente
     *
     * @param playlist        Playlist à lire
     * @param currentSongId   Morceau courant
     * @param randomMode Mode du shaffle
     * @return le morceau courant
     */
    public Song setPlaylist(ArrayList<Song> playlist, int currentSongId, int randomMode) {
        //Ajoute l'ancien morceau à la liste des écoutés (logging)
        Song curSong = getCurrentSong();

        // Logs the track being replaced with the same rule as onSkipToNext.
        if (curSong != null && (getPosition() > LOGGING_THRESHOLD || getPosition() > getDuration() * LOGGING_RATIO)) {
            AutoDJ.addToRecent(musicInterface.requestContext(), curSong);
            if (previousSong != null) //Si on a au moins deux morceaux
                AutoDJ.makeSynapse(musicInterface.requestContext(), previousSong, curSong);
            else //important pour pairer le suivant et le morceau actuel
                previousSong = curSong;
        }

        if (isSmart) {
            //La playlist peut etre soit normal, soit random (JAMAIS AI)
            int mixSize = Math.min(SMART_PLAYLIST_SONGS_AHEAD * 2, playlist.size());
            //Initialise la nouvelle playlist
            ArrayList<Song> songs = new ArrayList<>(mixSize);

            Random r = null; //Un random
            if (randomMode == RANDOM) {
                r = new Random();
            }
            for (int i = 0; i < mixSize; i++) {
                // In random mode tracks are drawn with replacement, so one may appear twice.
                songs.add(playlist.get(randomMode == RANDOM ? r.nextInt(playlist.size()) : i));
            }

            //EXPLAIN: NE PAS ENLEVER, PROBLEME PARENT/CHILD
            //ca permet d'iffecer la reference avec la playlist demandé
            this.playList = songs;
            //La chanson 0 est forcément un bon choix si normal ou random
            this.currentSongId = 0;

        } else {
            //EXPLAIN: NE PAS ENLEVER, PROBLEME PARENT/CHILD
            //ca permet d'iffecer la reference avec la playlist demandé
            this.playList = playlist;
            this.currentSongId = currentSongId;
        }

        // The play order is rebuilt linear for every new list, then shuffled if asked.
        privatePlaylist = new ArrayList<>(playList.size());
        for (int i = 0; i < this.playList.size(); i++)
            privatePlaylist.add(i);

        // A smart list is already drawn at random above, so it isn't shuffled again.
        if (!isSmart && randomMode == RANDOM) //pas besoin de randomizer en smart
            randomize();
        this.randomMode = randomMode;

        setSong(currentSongId);
        return getCurrentSong();
    }

    private void setSong(int songId) {
        // Out-of-range positions are ignored and the current track stays loaded.
        if (songId < privatePlaylist.size() && privatePlaylist.get(songId) < playList.size()) {
            currentSongId = songId;
            loadSong(playList.get(privatePlaylist.get(currentSongId)));
        }
    }

    /**
     * Charge le morceau correspondant à l'id donnée
     *
     * @param newId id du nouveau sMorceaucourant
     */
    public void setSong(long newId) {
        // Matches by track id; if the id appears more than once, the last match is loaded.
        for (int i = 0; i < privatePlaylist.size(); i++) {
            Song selectedSong = playList.get(privatePlaylist.get(i));

            if (selectedSong.getId() == newId) {
                currentSongId = i;
                loadSong(selectedSong);

            }
        }
    }

    /**
     * Lance un morceau seul, sans sa playlist
     *
     * @param song Morceau à lire
     */
    public void setSong(Song song) {
        // Replaces the whole list with this one track and resets both modes.
        playList = new ArrayList<>(1);
        playList.add(song);
        privatePlaylist = new ArrayList<>(1);
        privatePlaylist.add(0);
        currentSongId = 0;
        playMode = NORMAL;
        randomMode = LINEAR;
        loadSong(song);
    }

    /**
     * @param songs Liste de morceau à ajouter en seconde position (next)
     */
    public void setNext(ArrayList<Song> songs) {
        // Inserts right after the current playList index (at the start of an empty list); the
        // play order is then rebuilt, so currentSongId becomes that playList index.
        int current = getCurrentSong() != null ? getCurrentSecretSongId() : -1;
        playList.addAll(current + 1, songs);

        privatePlaylist = new ArrayList<>(playList.size());
        for (int i = 0; i < playList.size(); i++) {
            privatePlaylist.add(i);
        }
        currentSongId = Math.max(current, 0);

        //S'adapte à la lecture aléatoire
        if (randomMode == RANDOM) {
            randomize();
            //S'asurer que le morceau en cours est le premier de la playlist
            int indexOfCurrentSong = -1;
            for (int j = 0; indexOfCurrentSong == -1 && j < privatePlaylist.size(); j++) {
                if (privatePlaylist.get(j) == currentSongId)
                    indexOfCurrentSong = j;
            }
            if (indexOfCurrentSong != -1) {
                //Il existe => on l'échange avec le premier morceau
                int temp = privatePlaylist.get(0);
                privatePlaylist.set(0, currentSongId);
                privatePlaylist.set(indexOfCurrentSong, temp);
            }
            currentSongId = 0;
        }

    }

    /**
     * Ajouter une liste de morceaux à la fin de la playlist
     *
     * @param songs Liste de morceau à ajouter en dernier (last)
     */
    public void setLast(ArrayList<Song> songs) {
        ArrayList<Integer> positions = new ArrayList<>(songs.size());
        for (int i = 0; i < songs.size(); i++) {
            // New tracks get the next playList indices, in order, at the end of the play order.
            positions.add(playList.size() + i);
        }
        privatePlaylist.addAll(positions);
        playList.addAll(songs);
    }

    /**
     * Swaps entries in playList only; the play order still points at the same indices, and the
     * current position follows the current track.
     */
    public void swapSongs(int from, int to) {
        Song old = playList.get(from);
        int current = getCurrentSecretSongId();
        playList.set(from, playList.get(to));
        playList.set(to, old);
        if (current == from)
            currentSongId = privatePlaylist.indexOf(to);
        else if (current == to)
            currentSongId = privatePlaylist.indexOf(from);
    }

    /**
     * Insere un morceau a l'index donnée
     *
     * @param song  Song à insérer
     * @param index Position de l'insertion
     */
    public void insertSong(Song song, int index) {

        // The new track also takes play-order position index, so a current position at or after
        // it moves up by one.
        if (index <= currentSongId) {
            //Permet de rester sur le morceau qui jouait
            currentSongId++;
        }
        playList.add(index, song);
        //Décale les index situés après l'insertion
        for (int i = 0; i < privatePlaylist.size(); i++) {
            // Every index at or after the insertion moves up by one to keep pointing at the same
            // track.
            int value = privatePlaylist.get(i);
            if (value >= index) {
                //increase
                privatePlaylist.set(i, value + 1);
            }
        }
        // The new track goes to the same place in the play order.
        privatePlaylist.add(index, index);
    }

    private void addSmartSong() {
        // Example: 8 queued tracks at position 2 gives offset 2 and idx 5, so 5 tracks are added.
        int offset = (SMART_PLAYLIST_SONGS_AHEAD - playList.size());
        //Prochain morceau à partir de setCurrentIdx
        int idx = offset + currentSongId + 1;
        Song last;
        Song newSong = null;

        for (int j = 0; j < idx; j++) {
            // Each pass extends from the track added by the one before.
            last = playList.get(playList.size() - 1);
            if (randomMode == LINEAR) {
                //Continue la playlist
                ArrayList<Song> collection = SongCollection.getAllSongs(musicInterface.requestContext().getContentResolver());

                boolean found = false;
                for (int i = 0; !found && i < collection.size(); i++) {
                    if (collection.get(i).getId() == last.getId()) {
                        // In linear mode the track after the last one in the library is used,
                        // wrapping to the first.
                        int index = (i == collection.size() - 1 ? 0 : i + 1);
                        newSong = collection.get(index);
                        found = true;
                    }
                }

            } else if (randomMode == RANDOM) {
                //Prend un morceau aléatoire
                ArrayList<Song> collection = SongCollection.getAllSongs(musicInterface.requestContext().getContentResolver());
                //Aléatoire
                Random rand = new Random();
                int randomIndex = rand.nextInt(collection.size());
                newSong = collection.get(randomIndex);

            } else if (randomMode == AUTO_DJ) {
                //Prend un morceau lié au précédent
                newSong = AutoDJ.getNextSongAI(musicInterface.requestContext(), last);
            }
            // Nothing is added when no next track is found.
            if (newSong != null)
                insertSong(newSong, playList.size());

        }
    }

    public Song removeSong(int i) {
        // Removing the playing track moves playback on first.
        if (i == getCurrentSecretSongId())
            onSkipToNext();

        Song removed = playList.get(i);
        playList.remove(i);
        int indexToRemove = -1;

        for (int j = 0; j < privatePlaylist.size(); j++) {
            int val = privatePlaylist.get(j);
            // Indices past the removed one move down; the one equal to it leaves the play order.
            if (val > i)
                privatePlaylist.set(j, --val);
            else if (val == i)
                indexToRemove = j;
        }
        if (indexToRemove != -1) {
            privatePlaylist.remove(indexToRemove);
            // Removing a play-order position before the current one shifts the current position.
            if (indexToRemove < currentSongId)
                currentSongId--;
        }
        // Refills a smart list as soon as it drops to 10 tracks or fewer.
        if (isSmart && playList.size() <= SMART_PLAYLIST_SONGS_AHEAD) {
            addSmartSong();
        }
        return removed;

    }

    /**
     * Charge un morceau, et l'initialise dans le media player
     *
     * @param selectedSong Morceau à charger.
     */
    private void loadSong(Song selectedSong) {
        state = STATE_NOT_READY;
        songLoaded = false;
        //Load a song locally

        if (isSmart) {
            //On vérifie qu'au moins les X morceaux suivants existent
            // => ajoute un morceau si nécessaire
            if (playList.size() - currentSongId < SMART_PLAYLIST_SONGS_AHEAD)
                addSmartSong();
        }

        Uri trackUri = ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                selectedSong.getId());

        // reset is needed before a new data source can be set.
        mediaPlayer.reset();
        boolean ready = false;

        try {
            mediaPlayer.setDataSource(musicInterface.requestContext(), trackUri);
            ready = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the source can't be set, nothing is prepared and the previous state stays not ready.
        if (ready) {
            // Asynchronous; playback and seeking wait for onPrepared.
            mediaPlayer.prepareAsync();
            musicInterface.onMusicLoading();
        }

    }

    public void resetPlayer() {
        state = STATE_NOT_READY;
        // onStop saves the session first, so the list must still be present.
        onStop();
        isPlaying = false;
        songLoaded = false;
        playList = new ArrayList<>(0);
        privatePlaylist = new ArrayList<>(0);
        currentSongId = 0;
        musicInterface.onPlayerReset();
    }
    /* ----- Fin API MusicPlayer ----- */

    /* ----- Getters simples ----- */
    public Song getCurrentSong() {
        //Retourne toujours la bonne chanson en manipulant les index
        return (currentSongId < playList.size() && currentSongId < privatePlaylist.size()) ?
                playList.get(privatePlaylist.get(currentSongId)) : null;

    }

    public ArrayList<Song> getPlayList() {
        return playList;
    }

    /** The song at that position of the play order, as getCurrentSong finds the current one. */
    public Song getSongAt(int position) {
        return playList.get(privatePlaylist.get(position));
    }


    public int getCurrentSongId() {
        return currentSongId;
    }
    /* ----- Fin controle de musique ----- */

    public int getCurrentSecretSongId() {
        return privatePlaylist.get(currentSongId);
    }


    public long getCurrentSongLongId() {
        return getCurrentSong().getId();
    }

    /* ----- Formattages et getters compliqués ----- */

    public int getDuration() {
        // 1 instead of 0 while not ready, so the half-length check never passes and percent
        // positions come out as 0.
        return state == STATE_READY ? mediaPlayer.getDuration() : 1;
    }

    public int getPosition() {
        return state == STATE_READY ? mediaPlayer.getCurrentPosition() : 0;
    }

    public String getRemainingString() {
        int secs = getDuration() - getPosition();

        // Example: 185000 ms length and 5000 ms in gives 180000, shown as "- 3:00".
        return String.format(Locale.ENGLISH, "- %01d:%02d", secs / 60000, (secs / 1000) % 60);
    }

    public String getSeekPositionString() {
        int secs = getPosition();

        return String.format(Locale.ENGLISH, "%01d:%02d", secs / 60000, (secs / 1000) % 60);
    }

    public String getSeekPositionString(float position) {
        // position is a 0 to 1 fraction; 0.5 of 200000 ms is 100000, shown as "1:40".
        int secs = (int) (position * getDuration());

        return String.format(Locale.ENGLISH, "%01d:%02d", secs / 60000, (secs / 1000) % 60);
    }

    public String getDurationString() {
        int secs = getDuration();

        return String.format(Locale.ENGLISH, "%01d:%02d", secs / 60000, (secs / 1000) % 60);
    }

    /* ----- gestion de la progression de lecture (Seekbar progress) ----- */

    public Song restoreSession(Context context, Playlist savedPlaylist, long currentSongId, long restoredPosition) {
        int length = savedPlaylist.getSongCount();
        int index = 0;

        // An empty saved list resets the player and returns null.
        if (length == 0) {
            musicInterface.onPlayerReset();
            return null;
        }
        //Check for resume
        autoStart = false;

        // The last match wins; with no match the first track is used.
        for (int i = 0; i < length; i++) {
            if (savedPlaylist.getSong(i).getId() == currentSongId) {
                index = i;
            }
        }
        this.currentSongId = index;
        this.restoredPosition = restoredPosition;

        return setPlaylist(savedPlaylist, index, false);
    }

    public void setProgress(float position) {
        // position is a 0 to 1 fraction of the track length.
        mediaPlayer.seekTo((int) (position * getDuration()));
    }

    //Change le volume, avec un fondu si une durée est donnée (API 26+)
    public void setVolume(int volume, int duration) {
        //On recupère la balance
        float[] balance = AppData.getBalance();

        // Fades only on API 26+ with a shaper ready; otherwise the change is instant.
        if (USE_API26PLUS && duration > 0 && volumeShaper != null) {
            VolumeShaper.Configuration volumeShaperConfig;

            VolumeShaper.Configuration.Builder configBuilder = new VolumeShaper.Configuration.Builder();
            // Ramps from the last volume to the new one: 100 to 10 goes from 1.0 to 0.1. The
            // balance is only applied on the instant path.
            volumeShaperConfig = configBuilder.setDuration(duration)
                    .setCurve(new float[]{0.f, 1.f}, new float[]{currentVolume / 100.0f, volume / 100.0f})
                    .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                    .build();
            volumeShaper.replace(volumeShaperConfig, VolumeShaper.Operation.PLAY, true);
        } else {
            // A fade leaves the shaper at its last level (0.1 after a duck); a flat curve at 1
            // lets the player volume alone set the level.
            if (volumeShaper != null)
                volumeShaper.replace(new VolumeShaper.Configuration.Builder().setDuration(3000)
                        .setCurve(new float[]{0.f, 1.f}, new float[]{1.f, 1.f}).build(),
                        VolumeShaper.Operation.PLAY, false);
            mediaPlayer.setVolume(volume / 100.0f * balance[0], volume / 100.0f * balance[1]);
        }
        currentVolume = volume;
    }

    private void randomize() {
        Random rand = new Random();
        for (int i = 0; i < privatePlaylist.size(); i++) {
            // Swaps each position with a random one, including itself.
            int randomIndex = rand.nextInt(privatePlaylist.size());
            int temp = privatePlaylist.get(randomIndex);
            privatePlaylist.set(randomIndex, privatePlaylist.get(i));
            privatePlaylist.set(i, temp);
        }
    }

    public Visualizer initVisualizer() {
        if (visualizer == null) {
            try {
                visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
                // Uses the smallest capture size the device allows.
                visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
                visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
                visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return visualizer;
    }

    public void setVisualizerEnabled(boolean enabled) {
        // initVisualizer must have succeeded first.
        visualizer.setEnabled(enabled);
    }

    /* ----- Fin manipulation de la playlist et de l'ordre ----- */


    public int getPlayMode() {
        return playMode;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    public int getRandomMode() {
        return randomMode;
    }

    /**
     * Same field as getPlayMode.
     */
    public int getRepeatMode() {
        return playMode;
    }

    /* ----- Instances du controle ----- */

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isSongLoaded() {
        return songLoaded;
    }

    public int getSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (pendingStart)
                    onPlay();
                else
                    setVolume(100, 300);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                onPause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Baisse le volume pendant la perte temporaire
                setVolume(10, 300);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                setVolume(10, 300);
                break;
        }
    }
}
