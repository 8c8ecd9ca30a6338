/*
 * Shows a coloured ribbon with the clock, title and artist, and can move it between the top and
 * bottom of the screen to limit burn-in. update drives a four-state cycle kept in the inherited
 * state and timer fields and starts each fade. onAnimationEnd, shared by both fades, either
 * re-anchors the ribbon or restarts the wait. dreamStarted must run before update and updateView,
 * because it looks up the ribbon layout that both of them use.
 */
package com.norrora.leplayer.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.tools.Dream;
import com.norrora.leplayer.tools.ThemeEngine;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MusicDreamRibbon extends Dream implements Animation.AnimationListener {


    private LinearLayout layout;

    private boolean animate;

    private long clockTimer;
    /**
     * Flipped each time the ribbon fades in. At the end of a fade-out the ribbon is anchored to
     * the bottom when this is true and to the top when it is false, and the next fade-in flips the
     * flag to match that edge.
     */
    private boolean layoutOnTop;

    MusicDreamRibbon(Context context, DreamInterface dreamInterface) {
        super(context, dreamInterface);
    }



    @Override
    public View initView(Context context) {
        dreamView = View.inflate(context, R.layout.dream_ribbon_layout, null);
        return dreamView;
    }

    @Override
    public void dreamStarted() {
        animate = dreamInterface.getSettings().preventRibbonBurn;
        layout = dreamView.findViewById(R.id.dream_linear_layout);
        // Starting invisible in state 2 makes the first update flip the flag to false and fade the
        // ribbon in where the layout file puts it, with no re-anchoring.
        layout.setAlpha(0);
        layoutOnTop = true;
        state = 2;

    }

    @Override
    public void update(long deltaTime) {
        // Without the burn-in setting, timer never grows, so state 0 never passes TRANSITION_DELAY
        // and the ribbon stays where it first appeared; the clock still refreshes.
        if (animate) {
            timer += deltaTime;
        }

        clockTimer += deltaTime;
        if (clockTimer > REFRESH_DELAY) {
            clockTimer = 0;
            TextView clockTextView = dreamView.findViewById(R.id.dream_clock);
            String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(Calendar.getInstance().getTime());
            SpannableString hourSpan = new SpannableString(time);
            hourSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, 0);
            clockTextView.setText(hourSpan);
        }

        // Trace from the start: 2 flips the flag to false and fades in (3), then 0 waits. After
        // the delay, 1 fades out and is anchored to the top, then 2 flips the flag to true and
        // fades in. The next fade-out anchors it to the bottom, and so on.
        if (state == 0 && timer > TRANSITION_DELAY) {
            state = 1;
            setUpAnimation(new AlphaAnimation(1.0f, 0.0f));
        } else if (state == 2) {
            state = 3;
            layoutOnTop = !layoutOnTop;
            setUpAnimation(new AlphaAnimation(0.0f, 1.0f));
        }
    }

    @Override
    public void updateView(Song song) {
        boolean isDark = dreamInterface.getSettings().dark;

        //Clock view set:
        TextView clockTextView = dreamView.findViewById(R.id.dream_clock);
        TextView titleTextView = dreamView.findViewById(R.id.dream_ribbon_title);
        TextView artistTextView = dreamView.findViewById(R.id.dream_ribbon_artist);

        int[] ribbonPresets = dreamView.getContext().getResources().getIntArray(R.array.ribbon_colors);
        int chosenRibbon = dreamInterface.getSettings().ribbonColor;
        int ribbonColor;
        // -1 takes the theme accent colour; any other value indexes ribbon_colors and must lie
        // within that array.
        if (chosenRibbon == -1) {
            //Ribbon color from Theme Engine
            ribbonColor = ThemeEngine.accentColor();
        } else {
            ribbonColor = ribbonPresets[chosenRibbon];
        }
        // The text colour follows the ribbon colour so it stays readable on it.
        int whiteOrBlack = getContrastColor(ribbonColor);
        layout.setBackgroundColor(ribbonColor);
        // This alpha replaces the 0 set in dreamStarted; dark mode halves it.
        layout.setAlpha((isDark) ? 0.5f : 1f);


        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(Calendar.getInstance().getTime());
        SpannableString hourSpan = new SpannableString(time);
        hourSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, 0);
        clockTextView.setText(hourSpan);

        // A null song hides the title and artist; the clock stays.
        if (song != null) {
            titleTextView.setText(song.getTitle());
            artistTextView.setText(song.getArtist());
            titleTextView.setVisibility(View.VISIBLE);
            artistTextView.setVisibility(View.VISIBLE);
        } else {
            titleTextView.setVisibility(View.GONE);
            artistTextView.setVisibility(View.GONE);
        }
        clockTextView.setTextColor(whiteOrBlack);
        titleTextView.setTextColor(whiteOrBlack);
        artistTextView.setTextColor(whiteOrBlack);
    }

    @Override
    public void onPlayerEvent(Song song, int eventType) {
        updateView(song);
    }


    @Override
    public void disposeDream() {
        super.disposeDream();
    }

    private void setUpAnimation(Animation fadeAnimation) {
        fadeAnimation.setInterpolator(new AccelerateInterpolator());
        fadeAnimation.setDuration(ANIMATION);
        fadeAnimation.setAnimationListener(this);
        layout.startAnimation(fadeAnimation);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (state == 1) {
            ConstraintLayout rootLayout = dreamView.findViewById(R.id.dream_root_layout);
            ConstraintSet set = new ConstraintSet();
            set.clone(rootLayout);

            if (layoutOnTop) {
                set.clear(layout.getId(), ConstraintSet.TOP);
                set.connect(layout.getId(), ConstraintSet.BOTTOM, rootLayout.getId(), ConstraintSet.BOTTOM);
            } else {
                set.clear(layout.getId(), ConstraintSet.BOTTOM);
                set.connect(layout.getId(), ConstraintSet.TOP, rootLayout.getId(), ConstraintSet.TOP);
            }
            set.applyTo(rootLayout);
            state = 2;
            timer = 0;
        } else if (state == 3) {
            state = 0;
            timer = 0;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    private int getContrastColor(int c) {
        // Weighted brightness of the RGB bytes, 0 to 255, with alpha ignored. Ribbons darker than
        // half get white text, and the others get dark text at alpha 0xDE. For example, 0xFF2196F3
        // gives 33*0.299 + 150*0.587 + 243*0.114 ≈ 125.6, and 1 - 125.6/255 ≈ 0.51, so white.
        // 0xFFFFEB3B gives about 220.9, so dark text.
        float luminance = ((c >> 16) & 0xFF) * 0.299f + ((c >> 8) & 0xFF) * 0.587f + (c & 0xFF) * 0.114f;
        return ((1f - luminance / 255f) < 0.5) ? 0xDE000000 : 0xFFFFFFFF;
    }
}
