/*
 * Shows a small music icon with an "artist - title" line and an optional clock, and can slowly
 * sway them to limit burn-in. initView reads the resting guide positions and the sway size from
 * resources. dreamStarted applies the colours and settings. Each update then refreshes the clock
 * and moves two ConstraintLayout guidelines along a shared triangle wave. updateView and
 * onPlayerEvent only change the song text and icon.
 */
package com.norrora.leplayer.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.tools.Dream;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MusicDreamMinimalist extends Dream {
    private boolean animate;
    private boolean clockEnabled;
    private Guideline guide;
    private Guideline clockGuide;
    /**
     * Resting guide percents; the sway is added to these values each frame, not to the current
     * position, so the guides never drift away from them.
     */
    private float guidePercent;
    private float clockGuidePercent;
    private float maxBiasOffset;

    /**
     * Time since the last clock redraw; the inherited timer drives the sway instead.
     */
    private long clockTimer;


    MusicDreamMinimalist(Context context, DreamInterface dreamInterface) {
        super(context, dreamInterface);
    }

    @Override
    public View initView(Context context) {
        dreamView = View.inflate(context, R.layout.dream_minimalist_layout, null);
        TypedValue typedValue = new TypedValue();
        // All three values are read as floats through TypedValue; the sway keeps each guide within
        // maxBiasOffset of its resting percent.
        context.getResources().getValue(R.integer.dream_mini_music_bias, typedValue, true);
        guidePercent = typedValue.getFloat();
        context.getResources().getValue(R.integer.dream_mini_clock_bias, typedValue, true);
        clockGuidePercent = typedValue.getFloat();
        context.getResources().getValue(R.integer.dream_bias_multiplier, typedValue, true);
        maxBiasOffset = typedValue.getFloat();
        return dreamView;
    }

    @Override
    public void dreamStarted() {
        ImageView imageView = dreamView.findViewById(R.id.dream_mini_icon);
        TextView titleTextView = dreamView.findViewById(R.id.dream_mini_title);
        TextView clockTextView = dreamView.findViewById(R.id.dream_mini_clock);
        guide = dreamView.findViewById(R.id.dream_mini_guide);
        clockGuide = dreamView.findViewById(R.id.dream_mini_clock_guide);
        if (dreamInterface.getSettings().dark) {
            imageView.setAlpha(0.4f);
            titleTextView.setTextColor(0x60FFFFFF);
            clockTextView.setTextColor(0x60FFFFFF);
        } else {
            imageView.setAlpha(1f);
            titleTextView.setTextColor(0xFFFFFFFF);
            clockTextView.setTextColor(0xFFFFFFFF);
        }

        // Both flags stay false until this runs, so update touches neither the clock nor the
        // guides before dreamStarted has looked them up.
        animate = dreamInterface.getSettings().preventMiniBurn;
        clockEnabled = dreamInterface.getSettings().showClock;

        if (clockEnabled) {
            //Time formating:
            String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(Calendar.getInstance().getTime());
            SpannableString hourSpan = new SpannableString(time);
            // Bolds the first two characters, the hours of HH:mm; for example, in "09:41" the "09"
            // is bold.
            hourSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, 0);
            clockTextView.setText(hourSpan);
        } else {
            clockTextView.setVisibility(View.GONE);
        }

    }


    @Override
    public void update(long deltaTime) {
        clockTimer += deltaTime;
        // Redraws once more than REFRESH_DELAY has passed; clockTimer restarts at zero, so any
        // time past the delay is dropped.
        if (clockEnabled && clockTimer > REFRESH_DELAY) {
            clockTimer = 0;
            TextView clockTextView = dreamView.findViewById(R.id.dream_mini_clock);
            String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(Calendar.getInstance().getTime());
            SpannableString hourSpan = new SpannableString(time);
            hourSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, 0);
            clockTextView.setText(hourSpan);
        }
        if (animate) {
            timer += deltaTime;
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) guide.getLayoutParams();
            // Dividing by 100000 moves the wave one unit per 100000 of timer, so a full swing
            // takes 400000. For example, timer 150000 gives 1.5, triangleFunc gives 0.5, and the
            // guide sits at guidePercent + 0.5 * maxBiasOffset.
            params.guidePercent = guidePercent + (maxBiasOffset * triangleFunc(timer / 100000f)); // value from 0.0 to 1.0

            guide.setLayoutParams(params);
            if (clockEnabled) {
                params = (ConstraintLayout.LayoutParams) clockGuide.getLayoutParams();
                // Uses the same wave value as the title guide, so the clock and the title move as
                // one.
                params.guidePercent = clockGuidePercent + (maxBiasOffset * triangleFunc(timer / 100000f)); // value from 0.0 to 1.0
                clockGuide.setLayoutParams(params);
            }
        }
    }

    @Override
    public void updateView(Song song) {
        TextView textView = dreamView.findViewById(R.id.dream_mini_title);
        ImageView imageView = dreamView.findViewById(R.id.dream_mini_icon);

        if (song != null) {
            // A null song hides the text and swaps the note icon for the no_music one.
            textView.setText(song.getArtist() + " - " + song.getTitle());
            textView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.note);
        } else {
            textView.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.no_music);
        }

    }

    @Override
    public void onPlayerEvent(Song song, int eventType) {
        updateView(song);
    }

    @Override
    public void disposeDream() {
        super.disposeDream();
    }

    // Triangle wave with period 4, ranging from -1 to 1
    private float triangleFunc(float x) {
        // Trace: 1.5 gives 0.5, 2.5 gives -0.5, 3.5 gives -0.5, and 4.5 wraps to 0.5.
        x = x % 4;
        if (x < 1) {
            return x;
        } else if (x < 3) {
            return 2f - x;
        } else {
            return x - 4;
        }
    }
}
