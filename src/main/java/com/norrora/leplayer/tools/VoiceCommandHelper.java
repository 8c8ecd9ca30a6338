/*
 * Runs a speech-recognition round trip that controls playback. startIntent lowers the music volume
 * and launches the recognizer, and consumeResult, called with the activity result, passes the
 * recognizer's first match to process. process compares the lowercased text with localized
 * keywords and sends MusicService intents or media-button broadcasts to play, stop, skip to the
 * next track, restart or seek forward. Volume changes go through setVolume as player_command
 * intents; a failed launch, a cancelled result and the end of process all send volume 100.
 */
package com.norrora.leplayer.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;

import com.norrora.leplayer.App;
import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.Album;
import com.norrora.leplayer.entities.Artist;
import com.norrora.leplayer.entities.Playlist;
import com.norrora.leplayer.entities.SongCollection;
import com.norrora.leplayer.music.MusicService;

import java.util.ArrayList;
import java.util.Random;

public class VoiceCommandHelper {

    /**
     * consumeResult ignores results carrying any other request code.
     */
    private static final int REQUEST_CODE = 42333;

    /**
     * Returns true once the recognizer activity is launched; the caller then has to forward the
     * activity result to consumeResult so the volume is raised again.
     */
    public static boolean startIntent(Activity activity) {
        setVolume(activity, activity.getResources().getInteger(R.integer.voice_volume_when_listening), activity.getResources().getInteger(R.integer.voice_volume_transition));
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getResources().getString(R.string.listening));
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // No recognizer will answer, so the volume lowered above comes back at once.
            setVolume(activity, 100, activity.getResources().getInteger(R.integer.voice_volume_transition));
            return false;
        }
    }

    /**
     * Returns true only for this helper's request code with an OK or cancelled result; anything
     * else returns false so the caller can handle it.
     */
    public static boolean consumeResult(Context context, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                process(context, data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
                return true;
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                setVolume(context, 100, context.getResources().getInteger(R.integer.voice_volume_transition));
                return true;
            }
        }
        return false;
    }

    private static void process(Context context, ArrayList<String> matches) {
        // With no matches nothing is played, but the volume is still restored at the end.
        if (matches.size() > 0) {
            String command = matches.get(0).toLowerCase();
            if (command.contains(context.getResources().getString(R.string.play))) {
                boolean alreadyPlayed = false;
                // Random order is detected with the fixed fragment "aléatoir", not with a resource
                // string.
                boolean random = command.contains("aléatoir");
                ArrayList<Artist> artists = SongCollection.getArtists(context.getContentResolver());
                if (command.contains("album")) {
                    // Only runs when the text contains "album"; it stops at the first album whose
                    // lowercased name, with commas removed, appears in the text. Albums are
                    // fetched by artist position i and album position j.
                    for (int i = 0; !alreadyPlayed && i < artists.size(); i++) {
                        for (int j = 0; !alreadyPlayed && j < artists.get(i).getAlbumCount(); j++) {
                            String albumName = SongCollection.getFastAlbum(i, j).getName().replace(",", "").toLowerCase();
                            if (command.contains(albumName)) {
                                Album album = SongCollection.getFastAlbum(i, j);
                                alreadyPlayed = true;
                                int track = 0;
                                if (random) {
                                    // Picks a starting track from 0 to songCount-1.
                                    track = new Random().nextInt(album.getSongCount());
                                }
                                Intent intent = new Intent(context, MusicService.class);
                                intent.putExtra("useAutoDJ", false);
                                intent.putExtra("playlist", new Playlist(album.getSongs()));
                                intent.putExtra("currentSongId", track);
                                intent.putExtra("random", random);
                                context.startService(intent);
                                Log.i("LP - VCH", "Playing album \"" + albumName + "\"" + (random ? " randomly" : ""));
                            }
                        }
                    }
                }
                // Falls back to artists if no album matched; the first artist named in the text
                // plays a random album of theirs from track 0.
                for (int i = 0; !alreadyPlayed && i < artists.size(); i++) {
                    String artistName = artists.get(i).getName().toLowerCase();
                    if (command.contains(artistName)) {
                        Album album = SongCollection.getFastAlbum(i, new Random().nextInt(artists.get(i).getAlbumCount()));
                        alreadyPlayed = true;
                        Intent intent = new Intent(context, MusicService.class);
                        intent.putExtra("useAutoDJ", false);
                        intent.putExtra("playlist", new Playlist(album.getSongs()));
                        intent.putExtra("currentSongId", 0);
                        intent.putExtra("random", random);
                        context.startService(intent);
                        Log.i("LP - VCH", "Playing " + artistName + " as you asked my master");
                    }
                }
                if (!alreadyPlayed) {
                    Log.i("LP - VCH", "Could not understand the request : " + command);
                }
            } else if (command.contains(context.getResources().getString(R.string.stop))) {
                Log.i("LP - VCH", "Stop the playback");
                Intent stopIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                stopIntent.setPackage(context.getPackageName());
                stopIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
                context.sendBroadcast(stopIntent);
            } else if (command.contains(context.getResources().getString(R.string.next))) {
                Log.i("LP - VCH", "Next song");
                Intent nextIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                nextIntent.setPackage(context.getPackageName());
                nextIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                context.sendBroadcast(nextIntent);
            } else if (command.contains(context.getResources().getString(R.string.previous))) {
                Log.i("LP - VCH", "Previous song");
            } else if (command.contains(context.getResources().getString(R.string.begin))) {
                Log.i("LP - VCH", "Seek to 0 %");
                Intent intent = new Intent(context, MusicService.class);
                // Seeks to the start, then sends play so playback resumes from the beginning.
                intent.setAction("com.norrora.leplayer.MusicService.player_command");
                intent.putExtra("progress", 0);
                context.startService(intent);
                Intent playIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                playIntent.setPackage(context.getPackageName());
                playIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
                context.sendBroadcast(playIntent);
            } else if (command.contains(context.getResources().getString(R.string.skip))) {
                // The last all-digit word gives the amount, and any word containing "minute"
                // switches the unit. With no number the default is 30 s, or 1 min if minutes are
                // named; "skip 2 minutes" gives 2 × 1000 × 60 = 120000 ms.
                String[] words = command.split(" ");
                float time = -1;
                boolean minutes = false;
                for (String word : words) {
                    if (word.matches("[0-9]+")) {
                        time = Integer.parseInt(word);
                    } else if (word.contains("minute")) {
                        minutes = true;
                    }
                }
                if (time < 0 && !minutes) time = 30;
                else if (time < 0) time = 1;
                time *= 1000;

                if (minutes) time *= 60;
                // Progress is sent as a fraction of the duration: position 60000 ms of 240000 plus
                // a 30000 ms skip gives 0.25 + 0.125 = 0.375.
                float actualTime = (float) App.getPlayer().getPosition() / App.getPlayer().getDuration(),
                        addedTime = time / App.getPlayer().getDuration();

                Intent intent = new Intent(context, MusicService.class);
                intent.setAction("com.norrora.leplayer.MusicService.player_command");
                intent.putExtra("progress", actualTime + addedTime);
                context.startService(intent);
                Log.i("LP - VCH", command + " -> Ok, add " + (int) (time/1000f) + " sec to the current seek time");
            }
        }
        // Runs after every branch, including text that matched no keyword.
        setVolume(context, 100, context.getResources().getInteger(R.integer.voice_volume_transition));
    }

    /**
     * Sends the target volume and the transition duration to MusicService; every restore path
     * passes 100.
     */
    private static void setVolume(Context context, int value, int duration) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("com.norrora.leplayer.MusicService.player_command");
        intent.putExtra("volume", value);
        intent.putExtra("duration", duration);
        context.startService(intent);
    }
}
