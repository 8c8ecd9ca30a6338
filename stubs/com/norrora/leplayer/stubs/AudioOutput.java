/*
 * Stand-in for the device's audio output as android.media.audiofx.Visualizer captures it, which
 * Robolectric lacks (its Visualizer has no capture source, no capture size range and no capture
 * rate). The test songs are silent frames, so what playing music sounds like is set with play():
 * tones, each a frequency in Hz and a level from 0 to 1. While a MediaPlayer plays, the output
 * carries their sum, else silence. A capture samples it at 44.1 kHz over the capture size into the
 * Visualizer's 8-bit waveform, and into its FFT by a discrete Fourier transform (the real and
 * imaginary parts of each bin, as Visualizer.getFft gives them). Every enabled Visualizer with a
 * listener gets a capture on each capture() (Device calls it every 50 ms: 20 captures a second,
 * the rate the device reports). Registered as Visualizer's shadow in robolectric.properties.
 */
package com.norrora.leplayer.stubs;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@Implements(Visualizer.class)
public class AudioOutput extends ShadowVisualizer implements ShadowVisualizer.VisualizerSource
{
    private static final int SAMPLES_PER_SECOND = 44100;
    private static final List<AudioOutput> visualizers = new ArrayList<>();
    private static final List<MediaPlayer> players = new ArrayList<>();
    private static double[] tones = new double[0];

    /**
     * Starts a device's output (Device calls it): silent, no player known yet, the media volume at
     * Android's default step (5 of 15; Robolectric starts it at 0).
     */
    public static void install(Context context)
    {
        visualizers.clear();
        players.clear();
        tones = new double[0];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    /** The sound of the music being played: pairs of frequency (Hz) and level (0 to 1). */
    public static void play(double... hertzAndLevel)
    {
        tones = hertzAndLevel.clone();
    }

    /** One capture for each enabled Visualizer with a listener. */
    public static void capture()
    {
        for (AudioOutput visualizer : new ArrayList<>(visualizers))
            if (visualizer.native_getEnabled())
                visualizer.triggerDataCapture();
    }

    @Implementation
    protected static int[] getCaptureSizeRange()
    {
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate()
    {
        return 20000; // in millihertz
    }

    @Override
    @Implementation
    protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform, boolean fft)
    {
        setSource(this);
        if (!visualizers.contains(this))
            visualizers.add(this);
        return super.setDataCaptureListener(listener, rate, waveform, fft);
    }

    @Override
    @Implementation
    protected void native_release()
    {
        visualizers.remove(this);
        super.native_release();
    }

    @Override
    public int getSamplingRate()
    {
        return SAMPLES_PER_SECOND * 1000; // in millihertz
    }

    @Override
    public int getWaveForm(byte[] waveform)
    {
        int[] samples = samples(waveform.length);
        for (int i = 0; i < samples.length; i++)
            waveform[i] = (byte) (samples[i] + 128); // unsigned 8-bit, 128 is silence
        return Visualizer.SUCCESS;
    }

    @Override
    public int getFft(byte[] fft)
    {
        int n = fft.length;
        int[] samples = samples(n);
        for (int k = 0; k <= n / 2; k++)
        {
            double re = 0;
            double im = 0;
            for (int j = 0; j < n; j++)
            {
                re += samples[j] * Math.cos(2 * Math.PI * j * k / n);
                im -= samples[j] * Math.sin(2 * Math.PI * j * k / n);
            }
            // Scaled so that a sine's amplitude comes out in its bin; DC and Nyquist share fft[0..1].
            double scale = (k == 0 || k == n / 2) ? 1.0 / n : 2.0 / n;
            if (k == 0)
                fft[0] = clamp(re * scale);
            else if (k == n / 2)
                fft[1] = clamp(re * scale);
            else
            {
                fft[2 * k] = clamp(re * scale);
                fft[2 * k + 1] = clamp(im * scale);
            }
        }
        return Visualizer.SUCCESS;
    }

    /** n signed 8-bit samples of the output from now on. */
    private static int[] samples(int n)
    {
        int[] samples = new int[n];
        if (!playing())
            return samples;
        double start = SystemClock.uptimeMillis() / 1000.0;
        for (int j = 0; j < n; j++)
        {
            double t = start + (double) j / SAMPLES_PER_SECOND;
            double value = 0;
            for (int i = 0; i + 1 < tones.length; i += 2)
                value += tones[i + 1] * Math.sin(2 * Math.PI * tones[i] * t);
            samples[j] = (int) Math.round(127 * Math.max(-1, Math.min(1, value)));
        }
        return samples;
    }

    private static boolean playing()
    {
        for (MediaPlayer player : players)
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED)
                return true;
        return false;
    }

    private static byte clamp(double value)
    {
        return (byte) Math.max(-128, Math.min(127, Math.round(value)));
    }
}
