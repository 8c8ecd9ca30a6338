/*
 * Launches the app over a temporary library, opens the equalizer screen from the main menu, and
 * drives its preset row, band seek bars, on/off switch and bass knob with clicks and synthetic
 * touches. Each action is checked in two places: the MusicFX held by MusicService, which shapes
 * the sound, and AppData, which persists it. Persistence is proved either by reloading AppData
 * with initNewInstance, or by exiting and relaunching so that a new MusicFX must load the stored
 * preset. Every test begins with launch, which sets device; relaunch reuses that device.
 */
package com.norrora.leplayer;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.media.audiofx.Equalizer;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.norrora.leplayer.activities.EqualizerState;
import com.norrora.leplayer.music.MusicFX;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.stubs.Device;
import com.norrora.leplayer.stubs.Start;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.RoundKnobButton;
import com.norrora.leplayer.tools.ThemeEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest
{
    /** The stand-in equalizer's Rock and Jazz presets, in millibels on a ±1500 range. */
    private static final float[] ROCK = {500 / 1500f, 300 / 1500f, -100 / 1500f, 300 / 1500f, 500 / 1500f};
    private static final float[] JAZZ = {400 / 1500f, 200 / 1500f, -200 / 1500f, 200 / 1500f, 500 / 1500f};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Device device;

    private Activity launch() throws Exception
    {
        // newFolder fails if the folder exists, so launch serves only the first start; later
        // starts go through relaunch on the same device.
        device = new Device(Music.library(temp.newFolder("music")));
        return relaunch();
    }

    private Activity relaunch()
    {
        device.launch(App.class, null);
        // Waits the splash's on-screen time plus 500 ms so that the main screen is on top when it
        // is returned.
        device.run(device.application.getResources().getInteger(R.integer.splash_on_screen) + 500);
        return device.top();
    }

    /** The main screen's menu, Equalizer. */
    private Activity openEqualizer()
    {
        // Picks Equalizer from the main screen's options menu and returns the screen it opens.
        shadowOf(device.top()).clickMenuItem(R.id.equalizer);
        device.run(200);
        return device.top();
    }

    private <T extends View> List<T> views(Class<T> type)
    {
        // Collects every view of that type in the top window's tree and casts each one, so callers
        // can index them by type.
        List<View> found = new ArrayList<>();
        SettingsTest.find(device.top().getWindow().getDecorView(), type, found);
        List<T> typed = new ArrayList<>();
        for (View view : found)
            typed.add(type.cast(view));
        return typed;
    }

    private TextView preset(String name)
    {
        // Matches text only among the direct children of eq_presets, so a band label or title with
        // the same words is never taken; if nothing matches, the test fails.
        for (TextView view : views(TextView.class))
            if (view.getText().toString().equals(name) && view.getParent() == device.top().findViewById(R.id.eq_presets))
                return view;
        throw new AssertionError("No preset " + name);
    }

    private boolean highlighted(String preset)
    {
        // A preset counts as chosen when its background ColorDrawable has the theme accent colour.
        return ((ColorDrawable) preset(preset).getBackground()).getColor() == ThemeEngine.accentColor();
    }

    private void tapPreset(String name)
    {
        preset(name).performClick();
        device.run(100);
    }

    private List<SeekBar> bars()
    {
        return views(SeekBar.class);
    }

    private static float[] live()
    {
        // Levels are fractions of the band range: Rock's band 0 is 500/1500, a dragged-to-the-top
        // band reads 1, and a reset band reads 0.
        return MusicService.getMusicFX().getEQSettings();
    }

    private static boolean liveEnabled()
    {
        // Reads MusicFX's private equalizer field by reflection, so the platform Equalizer itself
        // is asked whether it is on.
        return ((Equalizer) ReflectionHelpers.getField(MusicService.getMusicFX(), "equalizer")).getEnabled();
    }

    /** A finger put down at (x0, y0), moved to (x1, y1) and lifted; a tap when both are the same. */
    private void touch(View view, float x0, float y0, float x1, float y1)
    {
        // Every event shares t as its down time; the moves at +10 and +20 ms pass the midpoint and
        // then the end, and the up lands at +30 ms, so the view sees a drag rather than a jump.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        if (x0 != x1 || y0 != y1)
        {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
        // Lets the handlers' posted work run before anything is checked.
        device.run(100);
    }

    @Test
    public void bandsPresetsSwitchAndKnobsReachTheLiveEqualizerAndAreSavedOnLeaving() throws Exception
    {
        launch();
        openEqualizer();
        List<String> texts = Start.visibleTexts(device.top().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("60 Hz", "230 Hz", "910 Hz", "3600 Hz", "14 kHz")));
        assertEquals(5, bars().size());
        // Presets are laid out left to right as Manual, Normal, then the named ones, and Manual is
        // chosen at the start.
        assertTrue(preset("Manual").getLeft() < preset("Normal").getLeft());
        assertTrue(preset("Normal").getLeft() < preset("Rock").getLeft());
        assertTrue(highlighted("Manual"));

        tapPreset("Rock");
        assertArrayEquals(ROCK, live(), 0.001f);
        // Progress is (level + 1) * 10 truncated to an int: Rock's band 0 is 500/1500 ≈ 0.333,
        // which gives 13.33, so 13.
        assertEquals(13, bars().get(0).getProgress());
        assertTrue(highlighted("Rock"));
        // The chosen preset's index is stored at once, and Rock's index is 9.
        assertEquals(9, AppData.getEqPreset());

        SeekBar band = bars().get(0);
        // Dragging band 0 from its centre to its right edge sets the top level, 1, in both the
        // live equalizer and AppData, and moves the highlight back to Manual.
        touch(band, band.getWidth() / 2f, band.getHeight() / 2f, band.getWidth(), band.getHeight() / 2f);
        assertEquals(1f, live()[0], 0.001f);
        assertEquals(1f, AppData.getEqSettings()[0], 0.001f);
        assertTrue(highlighted("Manual"));

        views(Switch.class).get(0).performClick();
        assertTrue(liveEnabled());

        RoundKnobButton knob = views(RoundKnobButton.class).get(0);
        // A tap on the knob's centre turns bass boost on; dragging from the top centre to the
        // right edge then sets strength 800, shown as 80%.
        touch(knob, knob.getWidth() / 2f, knob.getHeight() / 2f, knob.getWidth() / 2f, knob.getHeight() / 2f);
        assertTrue(MusicService.getMusicFX().isBassBoostEnabled());
        touch(knob, knob.getWidth() / 2f, 0, knob.getWidth(), knob.getHeight() / 2f);
        assertEquals(800, MusicService.getMusicFX().getBassBoostStrength());
        assertTrue(Start.visibleTexts(device.top().getWindow().getDecorView()).contains("Bass boost: 80%"));

        device.top().onBackPressed();
        device.run(100);
        // Back saves, and initNewInstance rereads storage, so the asserts below see the stored
        // values, with strength 800 kept as 0.8.
        AppData.initNewInstance(device.application);
        assertEquals(EqualizerState.MANUAL_PRESET, AppData.getEqPreset());
        assertEquals(1f, AppData.getEqSettings()[0], 0.001f);
        assertTrue(AppData.isEqEnabled());
        assertTrue(AppData.isBassBoosterEnabled());
        assertEquals(0.8f, AppData.getBassBoosterStrength(), 0.001f);
    }

    @Test
    public void resetFlattensEveryBandTurnsTheEqualizerOnAndSelectsManual() throws Exception
    {
        launch();
        openEqualizer();
        tapPreset("Rock");
        // Reset asks for confirmation first; the positive button confirms it.
        shadowOf(device.top()).clickMenuItem(R.id.eq_reset);
        device.run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(100);

        // Every band back at 0 shows progress (0 + 1) * 10 = 10.
        assertArrayEquals(new float[5], live(), 0f);
        assertTrue(liveEnabled());
        assertTrue(highlighted("Manual"));
        for (SeekBar bar : bars())
            assertEquals(10, bar.getProgress());
    }

    @Test
    public void chosenPresetPlaysAgainAfterTheMusicServiceRestartsAndTheScreenShowsIt() throws Exception
    {
        launch();
        openEqualizer();
        // Leaving with Back and then confirming Exit stops MusicService, so the relaunch builds a
        // new MusicFX that has to load Jazz from storage.
        tapPreset("Jazz");
        device.top().onBackPressed();
        device.run(100);

        shadowOf(device.top()).clickMenuItem(R.id.exit);
        device.run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(100);
        MusicFX before = MusicService.getMusicFX();
        relaunch();
        assertTrue(before != MusicService.getMusicFX());
        assertArrayEquals(JAZZ, live(), 0.001f);

        openEqualizer();
        assertTrue(highlighted("Jazz"));
        // Jazz's band 2 is -200/1500 ≈ -0.133, so (1 - 0.133) * 10 = 8.67, which the bar shows as
        // 8.
        assertEquals((int) ((JAZZ[2] + 1) * 10), bars().get(2).getProgress());
    }

    @Test
    public void audioSettingsEqualizerSwitchDrivesTheLiveEqualizerAndItsIconOpensTheScreen() throws Exception
    {
        launch();
        // The header's settings entry opens the settings list; its row 3 opens the audio list,
        // whose row 0 is the equalizer switch row.
        device.top().findViewById(R.id.nav_header_settings).performClick();
        device.run(100);
        ListView list = views(ListView.class).get(0);
        list.performItemClick(list.getChildAt(3), 3, 3);
        device.run(100);

        list = views(ListView.class).get(0);
        View row = list.getChildAt(0);
        list.performItemClick(row, 0, 0);
        device.run(100);
        assertTrue(liveEnabled());
        assertEquals("Equalizer is on", ((TextView) row.findViewById(R.id.listSubTitle)).getText().toString());

        // The row's option icon opens EqualizerState, whose switch mirrors the live state; one
        // click turns the equalizer off.
        row.findViewById(R.id.listOption).performClick();
        device.run(200);
        assertTrue(device.top() instanceof EqualizerState);
        Switch onOff = views(Switch.class).get(0);
        assertTrue(onOff.isChecked());
        onOff.performClick();
        assertFalse(liveEnabled());

        // Back on the audio list, the row is redrawn with its switch off and the subtitle updated.
        device.top().onBackPressed();
        device.run(200);
        row = views(ListView.class).get(0).getChildAt(0);
        assertFalse(((Switch) row.findViewById(R.id.listSwitch)).isChecked());
        assertEquals("Equalizer is off", ((TextView) row.findViewById(R.id.listSubTitle)).getText().toString());
    }

    @Test
    public void levelsOfMoreThanFiveBandsAreReadBackOnTheNextStart() throws Exception
    {
        launch();
        // Six levels, one more than the five bands used here, survive a save and a reload
        // unchanged.
        float[] six = {0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f};
        AppData.setEqSettings(six);
        AppData.saveData(device.application);
        AppData.initNewInstance(device.application);
        assertArrayEquals(six, AppData.getEqSettings(), 0.001f);
    }
}
