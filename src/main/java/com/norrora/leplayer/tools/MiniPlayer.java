/*
 * Compound view for a compact player bar that shows the current song's art, title, artist,
 * progress and play/pause state, read from App.getPlayer(). init inflates the layout, finds the
 * child views, applies the theme and sends all five clickable children to onClick. updateFull
 * redraws everything for a song, while update only advances the progress bar during playback,
 * relying on the maximum that updateFull set. Pause and next taps become media-button broadcasts
 * limited to this app's package; taps on the art or text only raise a one-shot flag that checkFlag
 * hands back once.
 */
package com.norrora.leplayer.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrora.leplayer.App;
import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.Song;

/**
 * La barra del mini player.
 */

public class MiniPlayer extends RelativeLayout implements View.OnClickListener {

    /**
     * Whether the last updateFull had a song; while it is false, onClick ignores every tap.
     */
    private boolean songSet;
    /**
     * Set by a tap on the art, title or artist and cleared the first time checkFlag reads it.
     */
    private boolean fullScreenRequest;

    private TextView title, artist;
    private ImageView art, pause, next;
    private ProgressBar progress;

    public MiniPlayer(Context context) {
        super(context);
        init(context);
    }

    public MiniPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MiniPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        View main = inflate(context, R.layout.mini_player_ui, this);

        progress = main.findViewById(R.id.miniPlayerProgress);
        title = main.findViewById(R.id.miniPlayerTitle);
        artist = main.findViewById(R.id.miniPlayerArtist);
        pause = main.findViewById(R.id.miniPlayerPause);
        next = main.findViewById(R.id.miniPlayerNext);
        art = main.findViewById(R.id.miniPlayerAlbum);

        // Must come after the findViewById calls, since applyTheme uses progress, title, artist,
        // pause and next.
        applyTheme();

        pause.setOnClickListener(this);
        next.setOnClickListener(this);
        art.setOnClickListener(this);
        title.setOnClickListener(this);
        artist.setOnClickListener(this);

        setElevation(App.dpToPx(context.getResources().getDimension(R.dimen.mini_player_elevation)));
        setOutlineProvider(ViewOutlineProvider.BOUNDS);
    }

    public void updateFull(Context context) {
        updateFull(context, App.getPlayer() != null ? App.getPlayer().getCurrentSong() : null);
    }

    /**
     * s may be null; this hides the miniPlayerLL section, shows a fixed title and hides the artist
     * line, and album art is still requested either way.
     */
    public void updateFull(Context context, Song s) {
        songSet = (s != null);

        if (!songSet) {
            findViewById(R.id.miniPlayerLL).setVisibility(View.GONE);
        } else {
            findViewById(R.id.miniPlayerLL).setVisibility(View.VISIBLE);
        }

        int size = (int) context.getResources().getDimension(R.dimen.mini_player_views);
        art.setImageBitmap(BitmapManager.getAlbumArt(context, s, false, size));

        if (s != null) {
            title.setText(s.getTitle());
            artist.setText(s.getArtist());
            artist.setVisibility(View.VISIBLE);
        } else {
            title.setText("No song loaded");
            artist.setVisibility(View.GONE);
        }

        if (App.getPlayer() != null) {
            // Progress is counted in units of 100 ms: a 180000 ms song gives a maximum of 1800,
            // and 45000 ms played gives 450. With no player, the bar shows 0 out of 1, which is
            // empty.
            progress.setMax(App.getPlayer().getDuration() / 100);
            progress.setProgress(App.getPlayer().getPosition() / 100);
        } else {
            progress.setProgress(0);
            progress.setMax(1);
        }

        if (App.getPlayer() != null && App.getPlayer().isPlaying()) {
            pause.setImageResource(R.drawable.theater_pause);
        } else {
            pause.setImageResource(R.drawable.theater_play);
        }
    }

    /**
     * Only the progress moves; the maximum, texts and play/pause icon stay as updateFull last set
     * them.
     */
    public void update() {
        if (App.getPlayer() != null && App.getPlayer().isPlaying()) {
            progress.setProgress(App.getPlayer().getPosition() / 100);
        }
    }

    /**
     * Reads the current ThemeEngine colours each time it runs, so calling it again repaints the
     * bar.
     */
    public void applyTheme() {
        findViewById(R.id.miniPlayerLayout).setBackgroundColor(ThemeEngine.actionColor());
        progress.getProgressDrawable().setTint(ThemeEngine.accentColor());
        title.setTextAppearance(R.style.DefaultTextTitle);
        artist.setTextAppearance(R.style.DefaultTextSubTitle);
        pause.setColorFilter(ThemeEngine.getIconTint(), PorterDuff.Mode.SRC_IN);
        next.setColorFilter(ThemeEngine.getIconTint(), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Returns true at most once per tap on the art, title or artist, clearing the request as it
     * reads it.
     */
    public boolean checkFlag() {
        if (fullScreenRequest) {
            fullScreenRequest = false;
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (!songSet) return;
        // The broadcast reaches only receivers in this app's package, and each one carries just a
        // key-down event.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(getContext().getPackageName());
        KeyEvent ke;

        switch (v.getId()) {
            case R.id.miniPlayerPause:
                ke = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, ke);
                getContext().sendBroadcast(intent);
                break;
            case R.id.miniPlayerNext:
                ke = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, ke);
                getContext().sendBroadcast(intent);
                break;
            // Reached by the art, title and artist, the only other views init listens to.
            default:
                fullScreenRequest = true;
        }
    }
}
