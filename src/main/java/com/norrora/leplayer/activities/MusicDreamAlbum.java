/*
 * Shows the current song's album art, title, artist and battery level as a screensaver view, and
 * moves the art block to limit burn-in. It either fades the block out and back in at a random
 * spot, or bounces it off the screen edges. initView builds the view and picks the mode from
 * settings; update gets the elapsed time and advances a state machine kept in the inherited state
 * and timer fields; updateView fills the widgets. Taps and player events only set forceAnimation,
 * showControls or timer, and the next update call and the animation end callbacks act on those
 * flags.
 */
package com.norrora.leplayer.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrora.leplayer.App;
import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.tools.BitmapManager;
import com.norrora.leplayer.tools.Dream;

import java.util.Locale;
import java.util.Random;

public class MusicDreamAlbum extends Dream implements View.OnClickListener {
    private final int ANIMATION_FADE = 0;
    private final int ANIMATION_BOUNCE = 1;
    /**
     * Chosen once in initView from the artBounce setting; update uses it to choose between
     * standardAnimation and bouncingAnimation.
     */
    private int animationId;

    private ConstraintLayout layout;

    /**
     * Set by a tap or a player event so the next transition happens at once and uses the
     * ANIMATION_FAST duration. It is cleared again once that transition has been set up or has
     * finished.
     */
    private boolean forceAnimation;
    /**
     * Set together with forceAnimation by a tap when the controls setting is on. The next
     * transition then centres the block and shows the previous/play/next row instead of moving the
     * block elsewhere.
     */
    private boolean showControls;
    /**
     * Captured only in bounce mode, where they are the far edges the block bounces off.
     */
    private int screenWidth;
    private int screenHeight;


    /**
     * 0 blurs the album art into the background, 2 turns the background off, and any other value
     * blurs the artist picture.
     */
    private int backgroundMode;
    private boolean backgroundEnabled;


    /**
     * Kept as floats so that small per-frame steps add up; bouncingAnimation truncates them to
     * whole pixels when it places the layout.
     */
    private float posX;
    private float posY;

    /**
     * Velocity in pixels per second. A bounce only changes the signs; the sizes stay as initView
     * set them.
     */
    private float vectorX;
    private float vectorY;

    /** The song shown; MusicDream requests the art of the song it last handed over. */
    private Song song;

    MusicDreamAlbum(Context context, DreamInterface dreamInterface) {
        super(context, dreamInterface);
    }

    @Override
    public View initView(Context context) {
        dreamView = View.inflate(context, R.layout.dream_art_layout, null);
        ConstraintLayout rootLayout = dreamView.findViewById(R.id.dream_root_layout);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In fade mode a tap sets timer to TRANSITION_DELAY, so the next update adds
                // deltaTime and passes the timer > TRANSITION_DELAY check at once. In bounce mode
                // the tap is honoured only while the block is moving in state 0, so a tap during a
                // transition is ignored.
                if (dreamInterface.getSettings().showControls) {
                    if (animationId == ANIMATION_FADE) {
                        forceAnimation = true;
                        showControls = true;
                        timer = TRANSITION_DELAY;
                    } else if (animationId == ANIMATION_BOUNCE && state == 0) {
                        forceAnimation = true;
                        showControls = true;
                    }
                }
            }
        });

        dreamView.findViewById(R.id.dream_previous).setOnClickListener(this);
        dreamView.findViewById(R.id.dream_play).setOnClickListener(this);
        dreamView.findViewById(R.id.dream_next).setOnClickListener(this);

        layout = dreamView.findViewById(R.id.dream_layout);

        // Start centred; the same formula centres the block whenever the controls are shown.
        posX = (dreamInterface.getScreenWidth() - layout.getWidth()) / 2f;
        posY = (dreamInterface.getScreenHeight() - layout.getHeight()) / 2f;
        layout.setX(posX);
        layout.setY(posY);

        backgroundMode = dreamInterface.getSettings().backgroundMode;
        backgroundEnabled = backgroundMode != 2;
        animationId = (dreamInterface.getSettings().artBounce) ? ANIMATION_BOUNCE : ANIMATION_FADE;
        if (animationId == ANIMATION_BOUNCE) {
            // The speed resource is in dp and is turned into pixels per second. Each component
            // gets speed / 1.41 (close to dividing by the square root of two) with a random sign
            // from 1 - nextInt(2) * 2, so the block moves diagonally at about the set speed. For
            // 100 px both components are ±70.9, and the combined speed is about 100.
            float speed = App.dpToPx(context.getResources().getInteger(R.integer.dream_album_speed_dp));
            Random random = new Random();
            vectorX = (1 - random.nextInt(2) * 2) * speed / 1.41f;
            vectorY = (1 - random.nextInt(2) * 2) * speed / 1.41f;

            screenWidth = dreamInterface.getScreenWidth();
            screenHeight = dreamInterface.getScreenHeight();
        }
        return dreamView;
    }

    @Override
    public void update(long deltaTime) {
        // deltaTime is divided by 1000 for the bounce step, which works in seconds.
        timer += deltaTime;
        if (animationId == ANIMATION_FADE) {
            standardAnimation();
        } else if (animationId == ANIMATION_BOUNCE) {
            bouncingAnimation(deltaTime / 1000f);
        }

    }

    @Override
    public void updateView(Song song) {
        this.song = song;
        boolean isDark = dreamInterface.getSettings().dark;
        // Dark mode draws the text in half-transparent white (alpha 0x80) and dims the art to
        // 0.67.
        int titleColor = (isDark) ? 0x80FFFFFF : 0xFFFFFFFF;

        // The art view and, in background mode 0, the blurred background both start from this one
        // rounded bitmap.
        Bitmap artBitmap = BitmapManager.roundCorners(dreamInterface.requestAlbumArt());
        if (backgroundEnabled) {
            ImageView imageView = dreamView.findViewById(R.id.dream_background);
            Bitmap backgroundBitmap = (backgroundMode == 0) ? artBitmap : dreamInterface.requestArtistPicture();
            imageView.setImageBitmap(dreamInterface.requestBlurryArt(backgroundBitmap));
            imageView.setAlpha(0.15f);
        }

        ImageView imageView = dreamView.findViewById(R.id.dream_art);
        imageView.setImageBitmap(artBitmap);
        imageView.setAlpha((isDark) ? 0.67f : 1f);

        TextView titleTextView = dreamView.findViewById(R.id.dream_title);
        TextView artistTextView = dreamView.findViewById(R.id.dream_artist);
        // A null song shows the app name and a placeholder line in place of the title and artist.
        if (song != null) {
            titleTextView.setText(song.getTitle());
            artistTextView.setText(song.getArtist());
        } else {
            titleTextView.setText(R.string.app_name);
            artistTextView.setText("No song loaded\n¯\\_(ツ)_/¯");
        }
        titleTextView.setTextColor(titleColor);
        artistTextView.setTextColor(titleColor);


        int batteryStatus = dreamInterface.requestBatteryLevel();
        TextView battery = dreamView.findViewById(R.id.dream_battery);
        // %% prints a literal percent sign, so a level of 85 shows as "85 %".
        battery.setText(String.format(Locale.getDefault(), "%d %%", batteryStatus));
        battery.setTextColor(titleColor);

    }

    /**
     * Fade mode cycle: state 0 waits out TRANSITION_DELAY, then state 1 fades the block (and the
     * background, if enabled) out. Its end callback sets 2, where the block is placed and faded
     * back in during state 3. That end callback returns to 0 with timer reset.
     */
    private void standardAnimation() {
        if (state == 0 && timer > TRANSITION_DELAY) {
            ImageView backgroundImageView = dreamView.findViewById(R.id.dream_background);
            AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeAnimation.setInterpolator(new AccelerateInterpolator());
            fadeAnimation.setDuration((forceAnimation) ? ANIMATION_FAST : ANIMATION);
            // Kept at its end so a background left out of a timed fade-in stays faded out.
            fadeAnimation.setFillAfter(true);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    state = 2;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            layout.startAnimation(fadeAnimation);
            if (backgroundEnabled) {
                // The background shares the fade-out, but it only fades back in on forced cycles.
                // A timed cycle therefore leaves it hidden until a tap or a player event comes.
                backgroundImageView.startAnimation(fadeAnimation);
            }
            state = 1;
        } else if (state == 2) {
            Random random = new Random();
            ImageView backgroundImageView = dreamView.findViewById(R.id.dream_background);
            LinearLayout controlsLayout = dreamView.findViewById(R.id.dream_controls);
            if (forceAnimation) {
                // Forced cycles come from taps or player events, so the art and text are refreshed
                // while the block is invisible.
                updateView(song);
            }
            if (showControls) {
                controlsLayout.setVisibility(View.VISIBLE);
                layout.setX((dreamInterface.getScreenWidth() - layout.getWidth()) / 2f);
                layout.setY((dreamInterface.getScreenHeight() - layout.getHeight()) / 2f);
            } else {
                controlsLayout.setVisibility(View.GONE);
                // A random top-left corner keeps the whole block on screen. nextInt throws on a
                // bound of zero or less, so this needs the screen to be wider and taller than the
                // block.
                layout.setX((random.nextInt(dreamInterface.getScreenWidth() - layout.getWidth())));
                layout.setY((random.nextInt(dreamInterface.getScreenHeight() - layout.getHeight())));
            }


            AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeAnimation.setInterpolator(new AccelerateInterpolator());
            fadeAnimation.setDuration((forceAnimation) ? ANIMATION_FAST : ANIMATION);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    state = 0;
                    timer = 0;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            layout.startAnimation(fadeAnimation);
            if (backgroundEnabled) {
                if (forceAnimation) {
                    backgroundImageView.startAnimation(fadeAnimation);
                }
            }
            // Cleared only after the fade-in has taken the fast duration, so the following cycle
            // is a timed one again.
            forceAnimation = false;
            showControls = false;

            state = 3;
        }
    }

    /**
     * Bounce mode states: 0 moves the block, and 1 keeps it moving while a forced fade-out runs.
     * After that, either the controls path runs (2 shows them centred, 3 fades in, 4 holds still,
     * 5 fades out) or the view is refreshed at once. Both paths reach 6, which fades the block in
     * during 7 and then returns to 0. The jumps to 2, 4 and 6 happen in end callbacks, so each of
     * those blocks runs on a later update.
     */
    private void bouncingAnimation(float deltaSeconds) {
        if (state == 0 && forceAnimation) {
            AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeAnimation.setInterpolator(new AccelerateInterpolator());
            fadeAnimation.setDuration(ANIMATION_FAST);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // With showControls set, the block is centred while invisible and the song
                    // shown is left unchanged.
                    if (showControls) {
                        showControls = false;
                        posX = (dreamInterface.getScreenWidth() - layout.getWidth()) / 2f;
                        posY = (dreamInterface.getScreenHeight() - layout.getHeight()) / 2f;
                        layout.setX(posX);
                        layout.setY(posY);
                        state = 2;
                    } else {
                        // Refreshed while invisible so the new song appears with the fade-in.
                        updateView(song);
                        forceAnimation = false;
                        state = 6;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            layout.startAnimation(fadeAnimation);
            state = 1;
        }

        if (state == 2) {
            LinearLayout controlsLayout = dreamView.findViewById(R.id.dream_controls);
            controlsLayout.setVisibility(View.VISIBLE);

            AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeAnimation.setInterpolator(new AccelerateInterpolator());
            fadeAnimation.setDuration(ANIMATION_FAST);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    state = 4;
                    timer = 0;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            layout.startAnimation(fadeAnimation);
            state = 3;
        }

        // The controls stay up for half of TRANSITION_DELAY, counted from their fade-in or from
        // the last button tap, because onClick resets timer.
        if (state == 4 && timer > TRANSITION_DELAY / 2) {
            AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeAnimation.setInterpolator(new AccelerateInterpolator());
            fadeAnimation.setDuration(ANIMATION);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LinearLayout controlsLayout = dreamView.findViewById(R.id.dream_controls);
                    controlsLayout.setVisibility(View.GONE);
                    state = 6;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            layout.startAnimation(fadeAnimation);
            forceAnimation = false;
            state = 5;
        }

        if (state == 6) {
            AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeAnimation.setInterpolator(new AccelerateInterpolator());
            fadeAnimation.setDuration(ANIMATION);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    state = 0;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            layout.startAnimation(fadeAnimation);
            state = 7;
        }

        // Movement runs only in states 0, 1 and 7, so the block stands still from state 2 through
        // 6 while the controls come and go.
        if (state < 2 || state > 6) {
            posX += vectorX * deltaSeconds;
            posY += vectorY * deltaSeconds;

            int x = (int) posX;
            int y = (int) posY;

            // abs sets the sign instead of flipping it. A block that is still past an edge on the
            // next frame keeps heading back instead of turning around again. For example, at x =
            // -2 with vectorX = -70, vectorX becomes +70 and stays positive until the far edge.
            if (x <= 0) {
                vectorX = Math.abs(vectorX);
            } else if (x >= screenWidth - layout.getWidth()) {
                vectorX = -Math.abs(vectorX);
            }

            if (y <= 0) {
                vectorY = Math.abs(vectorY);
            } else if (y >= screenHeight - layout.getHeight()) {
                vectorY = -Math.abs(vectorY);
            }

            // The block is placed at the truncated position even past an edge; the corrected
            // velocity brings it back on the following frames.
            layout.setX(x);
            layout.setY(y);
        }

    }

    @Override
    public void onPlayerEvent(Song song, int eventType) {
        this.song = song;
        if (animationId == ANIMATION_FADE) {
            forceAnimation = true;
            timer = TRANSITION_DELAY;
        } else if (animationId == ANIMATION_BOUNCE && state == 0) {
            forceAnimation = true;
        } else if (animationId == ANIMATION_BOUNCE && state == 4) {
            updateView(song);
        }
    }

    @Override
    public void onClick(View view) {
        // Restarts the controls' visible period, so the controls stay up while the user keeps
        // pressing buttons.
        if (animationId == ANIMATION_BOUNCE)
            timer = 0;
        // Each button sends the matching media key through dreamInterface; other ids do nothing.
        switch (view.getId()) {
            case R.id.dream_previous:
                dreamInterface.sendButtonBroadcast(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                break;
            case R.id.dream_play:
                dreamInterface.sendButtonBroadcast(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                break;
            case R.id.dream_next:
                dreamInterface.sendButtonBroadcast(KeyEvent.KEYCODE_MEDIA_NEXT);
                break;
        }
    }

    @Override
    public void dreamStarted() {

    }

    @Override
    public void disposeDream() {
        super.disposeDream();
    }
}
