/*
 * Stand-in for the device's equalizer effect (android.media.audiofx.Equalizer), which Robolectric
 * gives 5 bands but no centre frequencies, level range or presets. This one answers as the
 * platform's 5-band equalizer does: bands at 60 Hz, 230 Hz, 910 Hz, 3.6 kHz and 14 kHz, levels
 * from -15 to +15 dB, and its ten presets; using a preset sets the band levels to the preset's,
 * setting a band level leaves the preset (custom). Registered for the tests and the start command
 * in robolectric.properties (shadows=).
 */
package com.norrora.leplayer.stubs;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

@Implements(Equalizer.class)
public class EqualizerStub extends ShadowEqualizer
{
    // The effect's parameter code for all its settings at once (Equalizer.PARAM_PROPERTIES, private there)
    private static final int PROPERTIES = 9;
    private static final short CUSTOM = -1;
    private static final short MAX_LEVEL = 1500;
    private static final int[] CENTER_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};
    private static final String[] PRESET_NAMES = {"Normal", "Classical", "Dance", "Flat", "Folk",
            "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock"};
    private static final short[][] PRESET_LEVELS = {
            {300, 0, 0, 0, 300}, {500, 300, -200, 400, 400}, {600, 0, 200, 400, 100},
            {0, 0, 0, 0, 0}, {300, 0, 0, 200, -100}, {400, 100, 900, 300, 0},
            {500, 300, 0, 100, 300}, {400, 200, -200, 200, 500}, {-100, 200, 500, 100, -200},
            {500, 300, -100, 300, 500}};

    private final short[] levels = new short[CENTER_MILLIHERTZ.length];
    private short preset = CUSTOM;

    @Override
    @Implementation
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value)
    {
        ByteBuffer p = ByteBuffer.wrap(param, 0, psize).order(ByteOrder.nativeOrder());
        short v = ByteBuffer.wrap(value, 0, vsize).order(ByteOrder.nativeOrder()).getShort(0);
        switch (p.getInt(0))
        {
            case Equalizer.PARAM_BAND_LEVEL:
                levels[p.getInt(4)] = v;
                preset = CUSTOM;
                return Equalizer.SUCCESS;
            case Equalizer.PARAM_CURRENT_PRESET:
                preset = v;
                System.arraycopy(PRESET_LEVELS[v], 0, levels, 0, levels.length);
                return Equalizer.SUCCESS;
            default:
                return super.native_setParameter(psize, param, vsize, value);
        }
    }

    @Override
    @Implementation
    protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value)
    {
        ByteBuffer p = ByteBuffer.wrap(param, 0, psize).order(ByteOrder.nativeOrder());
        ByteBuffer out = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
        switch (p.getInt(0))
        {
            case Equalizer.PARAM_NUM_BANDS:
                out.putShort((short) levels.length);
                break;
            case Equalizer.PARAM_LEVEL_RANGE:
                out.putShort((short) -MAX_LEVEL).putShort(MAX_LEVEL);
                break;
            case Equalizer.PARAM_BAND_LEVEL:
                out.putShort(levels[p.getInt(4)]);
                break;
            case Equalizer.PARAM_CENTER_FREQ:
                out.putInt(CENTER_MILLIHERTZ[p.getInt(4)]);
                break;
            case Equalizer.PARAM_CURRENT_PRESET:
                out.putShort(preset);
                break;
            case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                out.putShort((short) PRESET_NAMES.length);
                break;
            case Equalizer.PARAM_GET_PRESET_NAME:
                out.put(PRESET_NAMES[p.getInt(4)].getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0);
                break;
            case PROPERTIES:
                out.putShort(preset).putShort((short) levels.length);
                for (short level : levels)
                    out.putShort(level);
                break;
            default:
                return super.native_getParameter(psize, param, vsize, value);
        }
        return out.position();
    }
}
