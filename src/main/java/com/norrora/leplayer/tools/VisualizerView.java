/*
 * Draws a row of vertical level bars, one per channel, each a stack of colored step views, driven
 * by FFT captures from the player's Visualizer. Each capture is reduced to one dB value per
 * channel and written into a circular buffer of `samples` entries. The average of that buffer sets
 * how many steps of each bar show, counted from the bottom. The capture listener also reads the
 * music stream volume, which the next capture uses to scale power. Two Handler-driven animations
 * turn capture off and shrink or sweep the bars; only waveAnimation turns capture back on when it
 * ends.
 */
package com.norrora.leplayer.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norrora.leplayer.App;
import com.norrora.leplayer.R;

@SuppressLint("ViewConstructor")
public class VisualizerView extends LinearLayout {

    private final Visualizer visualizer;
    private final BarLayout[] layouts;
    /**
     * Per channel, a ring of the last `samples` dB values; computePower writes the slot at cursor
     * and updateViews averages the whole ring.
     */
    private final int[][] amplitudes;
    private final int samples;
    private final int floor;
    private final int ceiling;
    private int channelCount;
    private int steps;
    /**
     * Music stream volume and its maximum, refreshed in updateViews after each capture and read by
     * the following computePower call.
     */
    private int volume;
    private int volumeMax;
    private int localMax;
    /**
     * Ring slot for the next write, shared by all channels and wrapped to 0 when it reaches
     * samples.
     */
    private int cursor;
    private boolean enabled;

    public VisualizerView(final Context context, int channelCount, int steps, int minWidth, int height, int stepColor,
                          int topColor) {
        super(context);
        samples = context.getResources().getInteger(R.integer.visualizer_average_filter_samples);
        floor = context.getResources().getInteger(R.integer.visualizer_noise_threshold_db);
        ceiling = context.getResources().getInteger(R.integer.visualizer_saturation_threshold_db);
        int goalRate = context.getResources().getInteger(R.integer.visualizer_goal_fft_per_second);
        // Visualizer.getMaxCaptureRate is in milliHertz, so the per-second goal is multiplied by
        // 1000 and the smaller rate is kept; with a goal of 20 and a higher maximum, 20000 is
        // used.
        int captureRate = Visualizer.getMaxCaptureRate();
        if (captureRate >= goalRate * 1000)
            captureRate = goalRate * 1000;
        else
            captureRate = Visualizer.getMaxCaptureRate();
        amplitudes = new int[channelCount][samples];
        layouts = new BarLayout[channelCount];
        this.channelCount = channelCount;
        this.steps = steps;
        this.enabled = true;
        // When the player gives no Visualizer, no listener is set and the bars keep their initial
        // state.
        visualizer = App.getPlayer().initVisualizer();
        if (visualizer != null) {
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {

                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    computePower(bytes);
                    updateViews(context);
                }
            }, captureRate, false, true);
            visualizer.setEnabled(enabled);
        }
        setOrientation(HORIZONTAL);
        setLayoutParams(new LayoutParams(minWidth, height));
        int[] actualStepColor = new int[steps];
        for (int i = 0; i < steps; i++) {
            // Index 0 is the top step and keeps topColor; the others AND an alpha of
            // 255*(i+1)/steps into stepColor, so with 10 steps index 4 gets 127 and the bottom
            // index 9 gets 255.
            actualStepColor[i] = (i == 0) ?
                    topColor :
                    stepColor & (((int) (255 * (i + 1) / (float) steps) << 24) + 0x00FFFFFF);
        }
        // Each step has 3 px top and bottom margins, so 6 px per step is removed before dividing;
        // height 200 with 10 steps gives 14 px. A negative height, such as a WRAP_CONTENT
        // constant, gives 10 px.
        int stepHeight = height >= 0 ? (height - 3 * 2 * steps) / steps : 10;
        // Each bar has 5 px side margins, so 10 px per channel is removed before dividing; with no
        // width given the steps match the bar's width.
        int stepWidth = minWidth > 0 ? (minWidth - 5 * 2 * channelCount) / channelCount : LayoutParams.MATCH_PARENT;
        for (int ch = 0; ch < channelCount; ch++) {
            BarLayout view = new BarLayout(getContext());
            view.setOrientation(VERTICAL);
            // Weight 1 shares the row's width equally among the bars.
            view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
            for (int st = 0; st < steps; st++){
                final ImageView step = new ImageView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(stepWidth, stepHeight);
                params.setMargins(5, 3, 5, 3);
                step.setLayoutParams(params);
                step.setBackgroundColor(actualStepColor[st]);
                // Only the bottom step, the last child, starts visible.
                if (st != steps - 1) step.setVisibility(View.INVISIBLE);
                view.addView(step, st);
            }
            layouts[ch] = view;
            addView(view);
        }
    }

    /**
     * MATCH_PARENT width and WRAP_CONTENT height make the step size fall back to 10 px high and
     * full bar width.
     */
    public VisualizerView(Context context, int channelCount, int steps, int stepColor, int topColor) {
        this(context, channelCount, steps, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, stepColor, topColor);
    }

    /**
     * Skips the first byte pair, then sums the scaled magnitude of each real/imaginary pair. The
     * pairs are split into channelCount equal slices and converted to dB at the last index of each
     * slice: 1024 bytes and 2 channels give 256 pairs per slice, closing at i=255 and i=511. The
     * volume scale is 1 at volume 1 and falls as volume rises; at 15 of 15 it is 1 - 14/15/1.41,
     * about 0.34. Zero power stores floor.
     */
    private void computePower(byte[] bytes) {
        float volumeScale = volume == 0 ? 0 : 1f - (volume - 1f) / volumeMax / 1.41f;
        int bytesPerChannel = bytes.length / channelCount / 2;
        double rfk;
        double ifk;
        float power = 0;
        for(int i = 1; i < bytes.length / 2; ++i) {
            rfk = bytes[2 * i];
            ifk = bytes[2 * i + 1];
            power += 2 *Math.sqrt(rfk * rfk + ifk * ifk) / bytes.length;
            if ((i % bytesPerChannel) >= (bytesPerChannel - 1)) {
                int value = power == 0 ? floor : (int) (20f * Math.log10(power * volumeScale));
                amplitudes[i / bytesPerChannel][cursor] = value;
                power = 0;
            }
        }
        // Advanced once per capture, after every channel has written its slot.
        cursor++;
        if (cursor == samples) cursor = 0;
    }

    /**
     * Reads the volume for the next capture, then sets each bar from the average of its ring.
     */
    private void updateViews(Context context) {
        int actualHeight;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } else {
            volume = 1;
            volumeMax = 1;
        }
        for (int ch = 0; ch < channelCount; ch++) {
            float value = 0;
            for (int i = 0; i < samples; i++) {
                value += amplitudes[ch][i];
            }
            // Maps the average dB linearly from floor..ceiling onto 0..steps; values outside that
            // range give counts below 0 or above steps, which setVisibleCount clamps to 0..steps.
            actualHeight = (int) (steps * ((value / samples) - floor) / (-floor + ceiling));
            layouts[ch].setVisibleCount(actualHeight);
        }
    }

    /**
     * Turns capture off and removes one step from every bar each 100 ms. Rescheduling stops once
     * tick reaches steps, so the steps+1 runs empty even a full bar.
     */
    public void runAnimation() {
        enabled = false;
        if (visualizer != null) visualizer.setEnabled(enabled);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int tick = 0;
            @Override
            public void run() {
                for (BarLayout layout : layouts)
                    layout.removeOne();
                if (tick < steps)
                    handler.postDelayed(this, 100);
                tick++;
            }
        }, 100);
    }

    /**
     * Every 30 ms, bar i adds a step for steps-1 ticks starting at tick i, then removes one for
     * the next steps-1 ticks. Each bar lags the one before it by a tick; with 10 steps, bar 0
     * rises on ticks 0–8 and falls on 9–17, and bar 1 on 1–9 and 10–18. After finalStep, capture
     * is turned back on.
     */
    public void waveAnimation() {
        setEnabled(false);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int step = 0;
            int finalStep = (steps * 2) + channelCount;
            @Override
            public void run() {
                for (int i = 0; i < layouts.length; i++) {
                    if(step >= i && step < steps + i - 1) layouts[i].addOne();
                    else if (step >= steps + i - 1 && step < 2*steps + i - 2) layouts[i].removeOne();
                }
                if (step < finalStep)
                    handler.postDelayed(this, 30);
                else {
                    setEnabled(true);
                }
                step++;
            }
        }, 30);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (visualizer != null) visualizer.setEnabled(enabled);
    }

    private class BarLayout extends LinearLayout {

        private int visibleCount;

        private BarLayout(Context context) {
            super(context);
        }

        /**
         * Stores the count clamped to 0..steps, then walks children from the last upward, showing
         * the first `height` of them from the bottom and hiding the rest.
         */
        private void setVisibleCount(int height) {
            visibleCount = Math.max(0, Math.min(steps, height));
            for (int i = 0; i < steps; i++) {
                final int bottomOffset = steps - 1 - i;
                ImageView step = (ImageView) getChildAt(bottomOffset);
                if (i < height)
                    step.setVisibility(View.VISIBLE);
                else
                    step.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Both single-step helpers keep visibleCount within 0..steps, so calls past either end do
         * nothing.
         */
        private void removeOne() {
            if (visibleCount > 0) {
                visibleCount--;
                setVisibleCount(visibleCount);
            }
        }

        private void addOne() {
            if (visibleCount < steps) {
                visibleCount++;
                setVisibleCount(visibleCount);
            }
        }
    }

}
