/*
 * Shows the now-playing screen for the song held by App.getPlayer(): cover art, a blurred
 * backdrop, title, artist, elapsed and total or remaining time, a seek bar, and play, repeat and
 * shuffle controls. onCreateView builds every view from the player's current state, and the
 * methods of ClientInterface then keep those views in step. updateUI reacts to one event flag at a
 * time, and refreshUI is the repeated tick that moves the clock and the seek bar. The seek bar
 * counts in steps of progressDivider milliseconds. A drag sets the shared seeking flag, and
 * refreshUI stands still until the drag ends.
 */
package com.norrora.leplayer.players;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norrora.leplayer.App;
import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.PlayButton;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.music.ClientInterface;
import com.norrora.leplayer.music.MusicPlayer;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.BitmapManager;
import com.norrora.leplayer.tools.BitmapTools;
import com.norrora.leplayer.tools.ThemeEngine;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PlayerNewUI extends Fragment implements ClientInterface {
    private ImageView albumArt, background;
    private TextView title, artist;
    private TextView position, duration;
    private ImageView repeatButton, randomButton;
    private PlayButton playButton;
    private SeekBar seekBar;


    /**
     * True between onStartTrackingTouch and onStopTrackingTouch, so that refreshUI does not pull
     * the thumb and the clock back to the playing position while the user drags.
     */
    private boolean seeking;
    /**
     * True shows the song's total length in the duration view, false shows the time left, which
     * refreshUI must then rewrite on every tick.
     */
    private boolean showDuration;
    /**
     * Milliseconds per seek-bar step, read from resources. Both max and progress are divided by it
     * so that long songs still fit the bar's int range in a small number of steps.
     */
    private int progressDivider;

    private View.OnClickListener onClickListener;
    /**
     * Kept from the inflater so that updateUI can start art loads and fetch the default picture
     * later.
     */
    private Context ctx;
    /**
     * Anchor view for the repeat and shuffle Snackbars.
     */
    private ConstraintLayout layout;

    public PlayerNewUI() {
    }

    /**
     * Takes the listener that is shared by the prev, next, repeat and shuffle buttons.
     */
    @SuppressLint("ValidFragment")
    public PlayerNewUI(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.player_ui_new_player, container, false);
        ctx = inflater.getContext();
        progressDivider = getResources().getInteger(R.integer.player_progress_divider);

        Song s = App.getPlayer().getCurrentSong();

        albumArt = v.findViewById(R.id.player_album_art);
        background = v.findViewById(R.id.player_background);
        // Art and blur are loaded off the main thread. The views show their previous content until
        // ArtLoader.onPostExecute sets them.
        new ArtLoader(s).execute(inflater.getContext());

        title = v.findViewById(R.id.player_title);
        title.setText(s.getTitle());
        title.setTextColor(ThemeEngine.getTextColor());

        artist = v.findViewById(R.id.player_subtitle);
        artist.setText(s.getArtist());
        artist.setTextColor(ThemeEngine.getSecondaryTextColor());

        position = v.findViewById(R.id.player_current_time);
        position.setText(App.getPlayer().getSeekPositionString());
        position.setTextColor(ThemeEngine.getTextColor());

        duration = v.findViewById(R.id.player_total_time);
        // Read from the saved setting. onResume reads it again, so a change made elsewhere shows
        // up when the user comes back.
        showDuration = !AppData.isRemainingTime();
        duration.setText(showDuration ? App.getPlayer().getDurationString() : App.getPlayer().getRemainingString());
        duration.setTextColor(ThemeEngine.getTextColor());

        playButton = v.findViewById(R.id.player_play);
        playButton.setProgressEnabled(false);
        playButton.setPlayingState(App.getPlayer().isPlaying());
        layout = v.findViewById(R.id.player_controls_layout);

        seekBar = v.findViewById(R.id.player_progress);
        // Example: if the divider were 1000, a 200000 ms song gives a max of 200, and a position
        // of 50000 ms gives a progress of 50.
        seekBar.setMax(App.getPlayer().getDuration() / progressDivider);
        seekBar.setProgress(App.getPlayer().getPosition() / progressDivider);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the bar back to milliseconds as a fraction of the full duration. Progress
                // 50 of max 200 on a 200000 ms song gives 200000 * 0.25 = 50000 ms. The float math
                // avoids the integer division that would turn every fraction below 1 into 0.
                long seekPosition = (long) (App.getPlayer().getDuration() *
                        ((float) progress / seekBar.getMax()));

                // Minutes come from TimeUnit and seconds from the remainder modulo 60, with
                // seconds padded to two digits: 65000 ms shows as "1:05" and 50000 ms as "0:50".
                position.setText(String.format(Locale.ENGLISH, "%01d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(seekPosition),
                        (seekPosition / 1000) % 60));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                // Sends the player a fraction from 0 to 1 rather than milliseconds. For example,
                // 50 of 200 sends 0.25.
                float progress = (float) seekBar.getProgress() / seekBar.getMax();
                MusicService.getMusicPlayer().setProgress(progress);
            }
        });



        // A page restored after the activity is recreated is built without its listener: the
        // player activity is it.
        if (onClickListener == null)
            onClickListener = (View.OnClickListener) getActivity();
        v.findViewById(R.id.player_prev).setOnClickListener(onClickListener);
        v.findViewById(R.id.player_next).setOnClickListener(onClickListener);
        v.findViewById(R.id.player_repeat).setOnClickListener(onClickListener);
        v.findViewById(R.id.player_random).setOnClickListener(onClickListener);
        // The same views that were just given listeners, kept so their icon and alpha can change
        // with the mode.
        repeatButton = v.findViewById(R.id.player_repeat);
        randomButton = v.findViewById(R.id.player_random);

        // False means that only the icon is set, so opening the screen does not pop a Snackbar.
        updateRepeatButton(false);
        updateRandomButton(false);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, together with the accent tint, so a settings or theme change
        // takes effect without rebuilding the view.
        showDuration = !AppData.isRemainingTime();
        duration.setText(showDuration ? App.getPlayer().getDurationString() : App.getPlayer().getRemainingString());
        // SeekBar styling
        seekBar.getProgressDrawable().setColorFilter(ThemeEngine.accentColor(), PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(ThemeEngine.accentColor(), PorterDuff.Mode.SRC_IN);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void updateUI(Song s, int action) {
        switch (action) {
            // A new song: reloads the art and resets every text and the seek-bar range from the
            // player. The duration view follows the mode chosen at the last create or resume.
            case MusicService.FLAG_PREPARED: // song changed
                new ArtLoader(s).execute(ctx);
                title.setText(s.getTitle());
                title.setTextColor(ThemeEngine.getTextColor());
                artist.setText(s.getArtist());
                artist.setTextColor(ThemeEngine.getSecondaryTextColor());
                position.setText(App.getPlayer().getSeekPositionString());
                duration.setText(showDuration ? App.getPlayer().getDurationString() : App.getPlayer().getRemainingString());
                seekBar.setMax(App.getPlayer().getDuration() / progressDivider);
                seekBar.setProgress(App.getPlayer().getPosition() / progressDivider);
                break;

            case MusicService.FLAG_PLAY:
            case MusicService.FLAG_PAUSE:
                playButton.setPlayingState(App.getPlayer().isPlaying());
                break;

            // Nothing is loaded: the art goes back to the default picture, the backdrop tint is
            // cleared, the texts are emptied, and the bar is set to 0 of 1.
            case MusicService.FLAG_RESET: // no song
                albumArt.setImageBitmap(
                        BitmapManager.getDefaultPicture(ctx, 1, true, false, -1));
                background.setBackgroundColor(Color.TRANSPARENT);
                title.setText("");
                artist.setText("");
                position.setText("0:00");
                duration.setText("0:00");
                seekBar.setProgress(0);
                seekBar.setMax(1);
                playButton.setPlayingState(false);
                break;

            // Called with true so that the user also gets a Snackbar naming the new mode.
            case MusicService.FLAG_REPEAT:
                updateRepeatButton(true);
                break;

            case MusicService.FLAG_RANDOM:
                updateRandomButton(true);
                break;
        }
    }

    @Override
    public void refreshUI() {
        // While dragging, the bar and the elapsed time stay under the user's finger. Outside a
        // drag, remaining time is the only duration text that changes as the song plays.
        if (!seeking) {
            position.setText(App.getPlayer().getSeekPositionString());
            if (!showDuration) {
                duration.setText(App.getPlayer().getRemainingString());
            }
            seekBar.setProgress(App.getPlayer().getPosition() / progressDivider);
        }
    }

    @Override
    public void polling() {

    }

    /**
     * Shows the player's current repeat mode. The off state is drawn at half opacity, and the two
     * looping states are drawn at full opacity. With changed true, a Snackbar on layout also names
     * the mode. A mode that matches no case leaves the button as it was.
     */
    private void updateRepeatButton(boolean changed) {
        switch (App.getPlayer().getRepeatMode()) {
            case MusicPlayer.NORMAL: // off
                if (changed)
                    Snackbar.make(layout, R.string.repeat_off, Snackbar.LENGTH_SHORT).show();

                repeatButton.setImageResource(R.drawable.controls_no_repeat);
                repeatButton.setAlpha(0.5f);
                break;

            case MusicPlayer.LOOP_ONCE:
                if (changed)
                    Snackbar.make(layout, R.string.repeat_song, Snackbar.LENGTH_SHORT).show();

                repeatButton.setImageResource(R.drawable.controls_repeat_one);
                repeatButton.setAlpha(1f);
                break;

            case MusicPlayer.LOOP_ALL:
                if (changed)
                    Snackbar.make(layout, R.string.repeat_all, Snackbar.LENGTH_SHORT).show();

                repeatButton.setImageResource(R.drawable.controls_repeat);
                repeatButton.setAlpha(1f);
                break;
        }
    }

    /**
     * Does the same as updateRepeatButton for the shuffle mode: linear order is shown dimmed,
     * while random and auto-DJ each have their own full-opacity icon and message.
     */
    private void updateRandomButton(boolean changed) {
        switch (App.getPlayer().getRandomMode()) {
            case MusicPlayer.LINEAR: // off
                if (changed)
                    Snackbar.make(layout, R.string.shuffle_off, Snackbar.LENGTH_SHORT).show();

                randomButton.setImageResource(R.drawable.controls_no_shuffle);
                randomButton.setAlpha(0.5f);
                break;

            case MusicPlayer.RANDOM:
                if (changed)
                    Snackbar.make(layout, R.string.shuffle_all, Snackbar.LENGTH_SHORT).show();

                randomButton.setImageResource(R.drawable.controls_shuffle);
                randomButton.setAlpha(1f);
                break;

            case MusicPlayer.AUTO_DJ:
                if (changed)
                    Snackbar.make(layout, R.string.autoDJ, Snackbar.LENGTH_SHORT).show();

                randomButton.setImageResource(R.drawable.auto_dj);
                randomButton.setAlpha(1f);
                break;
        }
    }

    /**
     * Loads the song's art and a blurred copy of it on a background thread, then places both on
     * the main thread. The blurred bitmap travels in a field because doInBackground can return
     * only one value.
     */
    private class ArtLoader extends AsyncTask<Context, Void, Bitmap> {
        /**
         * Fixed when the task is created, so a later song change starts a new task rather than
         * altering this one.
         */
        private final Song currentSong;
        private Bitmap blurred;

        private ArtLoader(Song currentSong) {
            this.currentSong = currentSong;
        }

        @Override
        protected Bitmap doInBackground(Context... args) {
            // Expects the context as the first and only argument, as passed by execute(ctx) or
            // execute(inflater.getContext()).
            Bitmap bitmap = BitmapManager.getAlbumArt(args[0], currentSong, true, -1);

            // The context passed in, as the fragment may be detached by the time this runs
            blurred = BitmapTools.blurBitmap(args[0], bitmap, args[0].getResources().getInteger(R.integer.player_blur_radius));
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);


            albumArt.setImageBitmap(bitmap);
            background.setImageBitmap(blurred);
            // DARKEN with the fixed colour dims the blurred backdrop so that the theme's text
            // stays readable over it.
            background.getDrawable().setColorFilter(0xC0000000, PorterDuff.Mode.DARKEN);
        }
    }
}
