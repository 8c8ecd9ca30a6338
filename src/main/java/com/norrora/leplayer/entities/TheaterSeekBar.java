/*
 * Wraps a SeekBar with time and duration labels and a themed floating label that shows the dragged
 * position as minutes and seconds. It registers itself as the seek bar's listener. Each callback
 * is passed on to an optional outside listener first, then drives the floating label: shown on
 * touch start, moved and updated on user changes, and hidden on release.
 */
package com.norrora.leplayer.entities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norrora.leplayer.R;
import com.norrora.leplayer.tools.ThemeEngine;

import java.util.Locale;

public class TheaterSeekBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;

    private SeekBar.OnSeekBarChangeListener listener;

    private TextView valueText;
    /**
     * A single params object is reused on every drag update; its RelativeLayout type requires the
     * label's parent in the layout to be a RelativeLayout.
     */
    private RelativeLayout.LayoutParams valueParams;
    /**
     * Width reserved for the bar's ends, twice the themed height dimension; it is subtracted
     * before placing the label.
     */
    private float sides;

    public TheaterSeekBar(Context context) {
        super(context);
        init(context);
    }

    public TheaterSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TheaterSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflated without attaching, so the lookups below search the layout and not this view,
        // which shares the seek bar's id; the layout's root is then added in.
        View inflatedView = LayoutInflater.from(context).inflate(R.layout.theater_seekbar, this, false);

        seekBar = inflatedView.findViewById(R.id.theater_progress);
        valueText = inflatedView.findViewById(R.id.seekbar_value);
        valueText.getBackground().setColorFilter(ThemeEngine.accentColor(), PorterDuff.Mode.SRC_IN);

        valueParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        seekBar.setOnSeekBarChangeListener(this);

        sides = getResources().getDimension(R.dimen.theater_seekbar_height) * 2;

        removeAllViews();
        addView(inflatedView);
    }

    public void setTime(String time) {
        // Looks up the label by id on every call instead of keeping a field.
        TextView timeText = findViewById(R.id.theater_time);
        timeText.setText(time);
    }

    public void setDuration(String duration) {
        TextView durationText = findViewById(R.id.theater_duration);
        durationText.setText(duration);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (listener != null) {
            listener.onProgressChanged(seekBar, progress, fromUser);
        }
        if (fromUser) {
            // Places the label at the progress fraction of the usable width, plus a quarter of the
            // thumb width. For example, with progress 30 of 120, a width of 500, sides of 40 and a
            // 32-pixel thumb, the margin is 0.25 × 460 + 8 = 123.
            valueParams.leftMargin = (int) (((float) seekBar.getProgress() / seekBar.getMax()) * (seekBar.getWidth() - sides))
                    + (seekBar.getThumb().getIntrinsicWidth() / 4);
            valueText.setLayoutParams(valueParams);
            // Reads progress as seconds: 125 shows as 2:05.
            valueText.setText(String.format(Locale.ENGLISH, "%01d:%02d", progress / 60, progress % 60));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onStartTrackingTouch(seekBar);
        }
        valueText.setVisibility(VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onStopTrackingTouch(seekBar);
        }
        // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift at the
        // end of each drag.
        valueText.setVisibility(INVISIBLE);
    }
}
