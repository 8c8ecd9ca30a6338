/*
 * Robolectric tests that run the screen saver end to end. Each test builds a device with a
 * temporary three-song library and the battery at 80. Most then launch the app and start Alpha's
 * album, save the settings to the screensaver preferences, and have the dream host start
 * MusicDream. The device clock is then advanced past the splash, and the tests read visible texts,
 * text colours, alphas and layout params from the dream window. library() must run first because
 * it creates the device that every other helper reads, and settings are saved before the dream is
 * started.
 */
package com.norrora.leplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BatteryManager;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrora.leplayer.activities.MusicDream;
import com.norrora.leplayer.entities.CollectionManager;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.stubs.Device;
import com.norrora.leplayer.stubs.DreamHost;
import com.norrora.leplayer.stubs.Start;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.PreferenceTool;
import com.norrora.leplayer.tools.ThemeEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen saver as the system runs it: MusicDream and its three layouts. */
@RunWith(RobolectricTestRunner.class)
public class ScreensaverTest
{
    /**
     * A fresh folder for each test, so each test gets its own copy of the music library.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set by library(); every helper dereferences it, so calling one before library() fails with a
     * null device.
     */
    private Device device;
    private MusicDream dream;

    /** A device with the three-song library, its battery at 80 %, and the screen saver settings as stored. */
    private PreferenceTool library() throws Exception
    {
        device = new Device(Music.library(temp.newFolder("music")));
        // The battery capacity appears in the dream as the trailing "80 %" text asserted in
        // several tests.
        shadowOf(device.application.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        // Tests change fields on this object and write them back through save(prefs()) before
        // starting the dream.
        return new PreferenceTool(prefs());
    }

    private SharedPreferences prefs()
    {
        return device.application.getSharedPreferences("screensaver_settings", Context.MODE_PRIVATE);
    }

    /**
     * Waits are built from these resource values, so the tests follow the real animation timings
     * instead of fixed numbers.
     */
    private int integer(int id)
    {
        return device.application.getResources().getInteger(id);
    }

    private Song song(String artist, String album, String title)
    {
        return CollectionManager.findSong(device.application.getContentResolver(), artist, album, title);
    }

    /** The app launched and its splash waited out, then Alpha's album playing from its first song. */
    private void playing()
    {
        device.launch(App.class, null);
        // Splash duration plus a 500 ms margin, so the app is past its splash before a playlist is
        // set.
        device.run(integer(R.integer.splash_on_screen) + 500);
        // Index 0 with false starts at the album's first song, which later assertions expect to be
        // "Morning", with "Noon" next.
        App.getPlayer().setPlaylist(CollectionManager.getArtist(device.application.getContentResolver(), "Alpha").getAlbums().get(0).getSongs(), 0, false);
        device.run(500);
    }

    /** The system starts the screen saver with these settings; returns once its splash has faded. */
    private void dream(PreferenceTool settings) throws Exception
    {
        settings.save(prefs());
        dream = DreamHost.dream(device, MusicDream.class);
        // The splash delay plus its duration plus a 200 ms margin, so the dream content is fully
        // shown when assertions run.
        device.run(integer(R.integer.dream_shared_splash_delay) + integer(R.integer.dream_shared_splash_duration) + 200);
    }

    private List<String> texts()
    {
        // The order of this list matters: tests take get(0) as the clock and get(1) as the
        // minimalist caption.
        return Start.visibleTexts(dream.getWindow().getDecorView());
    }

    private int color(int id)
    {
        return ((TextView) dream.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void withoutTheServiceTheDreamStartsItAndShowsTheLastPlayedSong() throws Exception
    {
        PreferenceTool settings = library();
        // No app is launched in this test, so AppData is initialised by hand before a last-played
        // song can be saved.
        AppData.initNewInstance(device.application);
        Song noon = song("Alpha", "First Light", "Noon");
        // The saved position of 3000 ms is checked after playback resumes.
        AppData.saveLastPlayedSong(device.application, CollectionManager.getArtist(device.application.getContentResolver(), "Alpha").getAlbums().get(0).getSongs(), noon.getId(), 3000);
        settings.layoutId = 0;
        settings.artBounce = false;
        settings.dark = false;
        settings.save(prefs());

        // The dream starts without the app having been launched, so there is no app label, and the
        // music service exists only because the dream started it.
        dream = DreamHost.dream(device, MusicDream.class);
        assertNull(dream.findViewById(R.id.app_label));
        assertNotNull(device.service(MusicService.class));

        device.run(integer(R.integer.dream_shared_splash_delay) + integer(R.integer.dream_shared_splash_duration) + 200);
        // Expected order is the title, then the artist, then the battery text.
        assertEquals("[Noon, Alpha, 80 %]", texts().toString());
        assertEquals(Color.WHITE, color(R.id.dream_title));
        assertEquals(1f, dream.findViewById(R.id.dream_art).getAlpha(), 0);
        assertNotNull(((ImageView) dream.findViewById(R.id.dream_background)).getDrawable());

        // A tap brings the controls, the art and title still of the song shown.
        dream.findViewById(R.id.dream_root_layout).performClick();
        // Two fast animations, presumably out and in, plus a 200 ms margin before checking the
        // controls.
        device.run(2 * integer(R.integer.dream_shared_animation_fast) + 200);
        assertTrue(dream.findViewById(R.id.dream_controls).isShown());
        assertEquals("[Noon, Alpha, 80 %]", texts().toString());
        dream.findViewById(R.id.dream_play).performClick();
        device.run(300);
        assertEquals("Noon", App.getPlayer().getCurrentSong().getTitle());
        assertTrue(App.getPlayer().isPlaying());
        // Playback resumes from the saved 3000 ms instead of from zero.
        assertTrue(App.getPlayer().getPosition() >= 3000);
        // Then the art fades out and back in at another spot, without the controls.
        View art = dream.findViewById(R.id.dream_layout);
        float x = art.getX();
        // One cycle is the transition delay, then a fade out and a fade in, plus a margin.
        device.run(integer(R.integer.dream_shared_transition_delay) + 2 * integer(R.integer.dream_shared_animation) + 200);
        assertFalse(dream.findViewById(R.id.dream_controls).isShown());
        assertNotEquals(x, art.getX(), 0);
    }

    @Test
    public void playerEventsReachTheRibbonInItsColourWithContrastingText() throws Exception
    {
        PreferenceTool settings = library();
        playing();
        settings.layoutId = 1;
        settings.ribbonColor = 7;
        settings.dark = false;
        dream(settings);

        assertTrue(texts().toString(), texts().containsAll(List.of("Morning", "Alpha")));
        assertTrue(texts().get(0).matches("\\d\\d:\\d\\d"));
        // 0xDE000000 is black at alpha 222 of 255, the dark text chosen against ribbon colour 7
        // with dark off.
        assertEquals(0xDE000000, color(R.id.dream_ribbon_title));
        assertEquals(1f, dream.findViewById(R.id.dream_linear_layout).getAlpha(), 0);

        // This moves playback from "Morning" to the album's next song, "Noon", which the ribbon
        // must then show.
        App.getPlayer().onSkipToNext();
        device.run(500);
        assertTrue(texts().toString(), texts().contains("Noon"));
    }

    @Test
    public void darkRibbonInTheAccentColourFadesAndMovesToTheBottom() throws Exception
    {
        PreferenceTool settings = library();
        playing();
        settings.layoutId = 1;
        dream(settings);

        View ribbon = dream.findViewById(R.id.dream_linear_layout);
        assertEquals(ThemeEngine.accentColor(), ((android.graphics.drawable.ColorDrawable) ribbon.getBackground()).getColor());
        // Dark is left as stored here, and the ribbon is expected at half opacity over the accent
        // colour.
        assertEquals(0.5f, ribbon.getAlpha(), 0);
        int top = ribbon.getTop();
        // Each cycle waits, fades out, re-anchors and fades in.
        device.run(2 * (integer(R.integer.dream_shared_transition_delay) + 2 * integer(R.integer.dream_shared_animation)) + 500);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) ribbon.getLayoutParams();
        // After two cycles the ribbon is constrained to the bottom of the root and sits lower than
        // at start.
        assertEquals(R.id.dream_root_layout, params.bottomToBottom);
        assertTrue(ribbon.getTop() > top);
    }

    @Test
    public void albumArtWithoutASongBouncesOverTheDefaultArtistPictureAndTapShowsTheControls() throws Exception
    {
        PreferenceTool settings = library();
        settings.layoutId = 0;
        settings.backgroundMode = 1;
        dream(settings);

        // With no song played, the placeholder title and message appear instead of track texts.
        assertEquals("[LePlayer, No song loaded\n¯\\_(ツ)_/¯, 80 %]", texts().toString());
        // Half-transparent white title, and art at 0.67 alpha, in the no-song state.
        assertEquals(0x80FFFFFF, color(R.id.dream_title));
        assertEquals(0.67f, dream.findViewById(R.id.dream_art).getAlpha(), 0);
        assertTrue(new File(dream.getFilesDir(), "default").isDirectory());
        View art = dream.findViewById(R.id.dream_layout);
        float x = art.getX();
        device.run(1000);
        // A one-pixel tolerance, so only real movement from the bounce counts.
        assertNotEquals(x, art.getX(), 1);

        dream.findViewById(R.id.dream_root_layout).performClick();
        // This wait allows three fast animations, one more than the tap waits in the other tests.
        device.run(3 * integer(R.integer.dream_shared_animation_fast) + 200);
        assertTrue(dream.findViewById(R.id.dream_controls).isShown());
    }

    @Test
    public void albumArtButtonsControlThePlayer() throws Exception
    {
        PreferenceTool settings = library();
        playing();
        settings.layoutId = 0;
        dream(settings);

        dream.findViewById(R.id.dream_root_layout).performClick();
        device.run(2 * integer(R.integer.dream_shared_animation_fast) + 200);
        dream.findViewById(R.id.dream_play).performClick();
        device.run(300);
        // playing() has already started playback, so the first tap on play pauses it.
        assertFalse(App.getPlayer().isPlaying());
        dream.findViewById(R.id.dream_next).performClick();
        device.run(300);
        assertTrue(texts().toString(), texts().contains("Noon"));
        dream.findViewById(R.id.dream_previous).performClick();
        device.run(300);
        // Previous returns from "Noon" to the first song.
        assertTrue(texts().toString(), texts().contains("Morning"));
    }

    @Test
    public void minimalistShowsArtistTitleAndClockAndDrifts() throws Exception
    {
        PreferenceTool settings = library();
        playing();
        settings.layoutId = 2;
        settings.showClock = true;
        dream(settings);

        assertTrue(texts().toString(), texts().get(0).matches("\\d\\d:\\d\\d"));
        assertEquals("Alpha - Morning", texts().get(1));
        assertEquals(0x60FFFFFF, color(R.id.dream_mini_title));
        assertNotNull(((ImageView) dream.findViewById(R.id.dream_mini_icon)).getDrawable());
        // The clock's guide starts where the layout puts it, then drifts.
        TypedValue bias = new TypedValue();
        device.application.getResources().getValue(R.integer.dream_mini_clock_bias, bias, true);
        // Inflating the layout again gives the guide's percent as declared, which is compared with
        // the resource bias before any drift.
        Guideline laidOut = View.inflate(dream, R.layout.dream_minimalist_layout, null).findViewById(R.id.dream_mini_clock_guide);
        assertEquals(bias.getFloat(), ((ConstraintLayout.LayoutParams) laidOut.getLayoutParams()).guidePercent, 0);
        ConstraintLayout.LayoutParams clock = (ConstraintLayout.LayoutParams) dream.findViewById(R.id.dream_mini_clock_guide).getLayoutParams();
        assertEquals(bias.getFloat(), clock.guidePercent, 0.002);
        device.run(5000);
        // After 5000 ms the guide percent is expected to have grown by 0.005, within 0.002.
        assertEquals(bias.getFloat() + 0.005f, clock.guidePercent, 0.002);
    }
}
