/*
 * Turns a square, themed play/pause button with a ring-shaped progress bar into the player's
 * playback control. A single tap broadcasts a media play/pause key to the app's own package.
 * Dragging a finger around the ring turns the touch point into a clockwise angle from the top,
 * which moves the ring as the finger moves. On release, that angle is sent to MusicService as a
 * 0–1 seek fraction. The gesture callbacks and the touch listener share the angle and the
 * isScrolling flag, so a seek goes out only when a scroll came before the release.
 */
package com.norrora.leplayer.entities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.norrora.leplayer.R;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.tools.ThemeEngine;

public class PlayButton extends ConstraintLayout implements GestureDetector.OnGestureListener {

    private ProgressBar progressBar;
    private ImageView imageView;
    private boolean isScrolling;
    private GestureDetector gestureDetector;
    /**
     * Last drag position in degrees clockwise from the top, from 0 up to 360; it is kept after
     * release so setProgress() and getAngle() can read it.
     */
    private float angle;
    /**
     * Starts true and only setProgressEnabled(false) changes it; while false, drags neither move
     * the ring nor send a seek.
     */
    private boolean progressEnabled;

    public PlayButton(Context context) {
        super(context);
        init(context);
    }

    public PlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflated without a parent and added as the only child at the end of init, so both child
        // lookups below search this layout.
        View inflatedView = View.inflate(context, R.layout.play_button, null);
        progressBar = inflatedView.findViewById(R.id.playButtonProgress);
        imageView = inflatedView.findViewById(R.id.playButton);
        progressEnabled = true;

        // The casts below need the layout's ring background and progress drawable to be
        // GradientDrawables, or init throws ClassCastException.
        progressBar.getProgressDrawable().setTint(ThemeEngine.accentColor());
        ((GradientDrawable)progressBar.getBackground()).setColor(ThemeEngine.accentColor());
        ((GradientDrawable)progressBar.getProgressDrawable()).setColor(ThemeEngine.actionColor());

        final View.OnTouchListener seekbarTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector consumes down, scroll and tap events. A release after a scroll is
                // not consumed, because onFling returns false, so it reaches the branch below.
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP && progressEnabled) {
                    // Clearing the flag first makes each drag send exactly one seek, and it makes
                    // getAngle() report -1 again.
                    if (isScrolling) {
                        isScrolling = false;
                        setMusicProgress(context);
                    }
                }
                return false;
            }
        };
        gestureDetector = new GestureDetector(context, this);

        inflatedView.setOnTouchListener(seekbarTouchListener);

        addView(inflatedView);
    }

    public void setProgressEnabled(boolean enabled) {
        if (!enabled) {
            progressEnabled = false;
            // Looks the bar up by id rather than through the field; both refer to the ring in the
            // inflated layout.
            ProgressBar progress = findViewById(R.id.playButtonProgress);
            progress.setEnabled(false);
            progress.setVisibility(GONE);
        }
    }

    /**
     * Resize the PlayButton same as the width
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Forces the height to equal the measured width, which keeps the ring circular whatever
        // height the parent offers.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Toggle play/pause
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(getContext().getPackageName());
        // Sends only a key-down event; the package restriction keeps the broadcast inside this
        // app.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        getContext().sendBroadcast(intent);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the gesture at its down event; without it the detector would not
        // deliver the scroll or tap that follows.
        return true;
    }

    /**
     * Seek the music
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (progressEnabled) {
            isScrolling = true;

            // Both coordinates are flipped into 0–1 fractions of the view, so the centre is (0.5,
            // 0.5) for cartesianToPolar.
            float relativeX = 1 - (e2.getX() / getWidth());
            float relativeY = 1 - (e2.getY() / getHeight());

            angle = cartesianToPolar(relativeX, relativeY);

            setProgress();
        }
        return true;
    }

    private float cartesianToPolar(float x, float y) {
        // atan2 of (x, y) offsets from the centre, negated, measures clockwise from the top. At
        // the right edge's middle the fractions are (0, 0.5), atan2(-0.5, 0) is -90°, so the
        // result is 90. At the left edge it is atan2(0.5, 0) = 90°, so -90 wraps to 270.
        float angle = (float) -Math.toDegrees(Math.atan2(x - 0.5f, y - 0.5f));
        return angle < 0 ? angle + 360f : angle;
    }

    private void setMusicProgress(Context context) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("com.norrora.leplayer.MusicService.player_command");
        // The service receives a fraction: an angle of 270 sends 0.75.
        intent.putExtra("progress", angle / 360f);
        context.startService(intent);
    }

    public float getAngle() {
        // Returns the 0–1 fraction only while a drag is in progress, and -1 otherwise.
        return isScrolling ? angle/360 : -1;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public void setMax(int max) {
        progressBar.setMax(max);
    }

    public void setProgress() {
        // Scales the angle to the bar's range: with a maximum of 1000 and an angle of 90, the
        // progress is 250.
        int progress = (int) (progressBar.getMax() * angle / 360);
        progressBar.setProgress(progress);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setPlayingState(boolean playing) {
        imageView.setImageResource(playing ? R.drawable.theater_pause : R.drawable.theater_play);
    }
}
