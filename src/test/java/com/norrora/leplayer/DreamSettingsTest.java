/*
 * Opens SettingsDream with an explicit intent over a temporary music library and drives its tabbed
 * lists through row taps and the dialogs they show. It checks the rows' subtitles and switches,
 * and then what lands in the screensaver_settings preferences. Each test calls open first, because
 * device and screen are only set there. The saved values are read only after the screen is left by
 * Up or Back and the device has settled. The first test then starts MusicDream to check that it
 * draws the layout that was saved.
 */
package com.norrora.leplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.norrora.leplayer.activities.MusicDream;
import com.norrora.leplayer.activities.SettingsDream;
import com.norrora.leplayer.stubs.Device;
import com.norrora.leplayer.stubs.DreamHost;
import com.norrora.leplayer.tools.PreferenceTool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen saver's settings, opened as the system's screen saver settings open them. */
@RunWith(RobolectricTestRunner.class)
public class DreamSettingsTest
{
    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so no library or
     * preference files carry over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Device device;
    /**
     * The settings activity under test; it is null until open runs, and every helper reads it.
     */
    private SettingsDream screen;

    /**
     * newFolder fails if "music" already exists, so open can run only once per test; the 200 ms
     * run lets the first layout and tab pages appear.
     */
    private void open() throws Exception
    {
        device = new Device(Music.library(temp.newFolder("music")));
        screen = (SettingsDream) device.start(new Intent(device.application, SettingsDream.class));
        device.run(200);
    }

    /** Taps tab index and returns its list of rows. */
    private ListView tab(int index)
    {
        ((TabLayout) screen.findViewById(R.id.dream_tabs)).getTabAt(index).select();
        // The 600 ms run lets the selected page's fragment be created before the fragment manager
        // is searched.
        device.run(600);
        // Pages carry a section_number counted from 1, so tab(2) matches section 3; if no page has
        // been created yet, the result is null.
        for (Fragment page : screen.getSupportFragmentManager().getFragments())
            if (page.getArguments().getInt("section_number") == index + 1)
                return page.getView().findViewById(R.id.fragment_list);
        return null;
    }

    private void tap(ListView list, int row)
    {
        // Row is used as the child index, the adapter position and the id alike, which holds only
        // while every row is on screen and unscrolled.
        list.performItemClick(list.getChildAt(row), row, row);
        // Lets the dialog or redraw that the click posts come through before the next check.
        device.run(200);
    }

    private String subtitle(ListView list, int row)
    {
        return ((TextView) list.getChildAt(row).findViewById(R.id.listSubTitle)).getText().toString();
    }

    private boolean switched(ListView list, int row)
    {
        return ((Switch) list.getChildAt(row).findViewById(R.id.listSwitch)).isChecked();
    }

    private AlertDialog dialog()
    {
        // Returns the newest framework AlertDialog shown in this test, or null if none has been
        // shown, which the second test relies on after tapping switch rows.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private PreferenceTool saved()
    {
        // A new PreferenceTool on each call, so it reflects whatever had been written to the file
        // at that moment.
        return new PreferenceTool(device.application.getSharedPreferences("screensaver_settings", Context.MODE_PRIVATE));
    }

    @Test
    public void commonTabPicksTheLayoutAndDarkSavedOnUpAndReadByTheDream() throws Exception
    {
        open();
        ListView common = tab(0);
        assertEquals("Album art", subtitle(common, 0));
        tap(common, 0);
        // Item 1 of the layout dialog is Ribbon, which the subtitle then shows and which is saved
        // as layoutId 1.
        shadowOf(dialog()).clickOnItem(1);
        device.run(200);
        assertEquals("Ribbon", subtitle(common, 0));
        // Row 1 is the dark switch; it is on by default, as saved.dark is true in the second test,
        // which leaves it alone, so one tap turns it off.
        tap(common, 1);
        assertFalse(switched(common, 1));

        ListView album = tab(1);
        assertTrue(switched(album, 0));
        assertTrue(switched(album, 1));
        // With Ribbon chosen, the info view shows on the ribbon tab and not on the album tab.
        assertFalse(((View) album.getParent()).findViewById(R.id.fragment_dream_info).isShown());
        assertTrue(((View) tab(2).getParent()).findViewById(R.id.fragment_dream_info).isShown());

        Toolbar toolbar = screen.findViewById(R.id.dream_toolbar);
        // Clicks every ImageButton in the toolbar, which includes its Up button, so the screen is
        // left the way the toolbar leaves it.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        device.settle();
        assertTrue(screen.isFinishing());
        PreferenceTool saved = saved();
        assertEquals(1, saved.layoutId);
        assertFalse(saved.dark);
        assertTrue(saved.showControls && saved.artBounce);

        // Starts the dream as a host would, then waits past the splash delay plus the splash
        // duration, with 200 ms to spare, before reading its views.
        MusicDream dream = DreamHost.dream(device, MusicDream.class);
        device.run(device.application.getResources().getInteger(R.integer.dream_shared_splash_delay)
                + device.application.getResources().getInteger(R.integer.dream_shared_splash_duration) + 200);
        assertNotNull(dream.findViewById(R.id.dream_ribbon_title));
        // With dark saved as false, the layout is drawn at full alpha.
        assertEquals(1f, dream.findViewById(R.id.dream_linear_layout).getAlpha(), 0);
    }

    @Test
    public void eachLayoutTabRowWritesItsOwnSetting() throws Exception
    {
        open();
        ListView album = tab(1);
        // These taps turn the first two album switches off; switch rows open no dialog, hence the
        // null that follows.
        tap(album, 0);
        tap(album, 1);
        assertNull(dialog());
        assertEquals("Blurred album art", subtitle(album, 2));
        tap(album, 2);
        // Item 1 of the background dialog is the artist picture, saved as backgroundMode 1.
        shadowOf(dialog()).clickOnItem(1);
        device.run(200);
        assertEquals("Blurred artist picture", subtitle(album, 2));
        // Row 1 of the ribbon tab, then both rows of the mini tab, each flip one setting away from
        // its default.
        tap(tab(2), 1);
        ListView mini = tab(3);
        tap(mini, 0);
        tap(mini, 1);

        // Back saves as Up does; dark and layoutId are never touched here, so they keep their
        // defaults.
        screen.onBackPressed();
        device.settle();
        PreferenceTool saved = saved();
        assertFalse(saved.showControls);
        assertFalse(saved.artBounce);
        assertEquals(1, saved.backgroundMode);
        assertFalse(saved.preventRibbonBurn);
        assertTrue(saved.showClock);
        assertFalse(saved.preventMiniBurn);
        assertTrue(saved.dark);
        assertEquals(0, saved.layoutId);
    }

    @Test
    public void ribbonColourDialogStoresTheChoiceAndCancelRestoresIt() throws Exception
    {
        open();
        ListView ribbon = tab(2);
        assertEquals("Color: Theme accent", subtitle(ribbon, 0));
        tap(ribbon, 0);
        // Eight swatches are split over two rows, and the theme box stays checked while the theme
        // accent is the choice.
        ViewGroup first = dialog().findViewById(R.id.popup_color_row1);
        ViewGroup second = dialog().findViewById(R.id.popup_color_row2);
        assertEquals(8, first.getChildCount() + second.getChildCount());
        assertTrue(((CheckBox) dialog().findViewById(R.id.popup_color_theme)).isChecked());
        // Swatch 2 of the first row is Green.
        first.getChildAt(2).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Color: Green", subtitle(ribbon, 0));

        tap(ribbon, 0);
        // On reopening, the chosen swatch carries a drawable as its mark.
        assertNotNull(((ImageView) ((ViewGroup) dialog().findViewById(R.id.popup_color_row1)).getChildAt(2)).getDrawable());
        // Checking the theme box and then cancelling leaves Green as the choice.
        dialog().findViewById(R.id.popup_color_theme).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Color: Green", subtitle(ribbon, 0));

        // Unchecking the theme colour alone picks the first colour.
        tap(ribbon, 0);
        dialog().findViewById(R.id.popup_color_theme).performClick();
        dialog().findViewById(R.id.popup_color_theme).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Color: Red", subtitle(ribbon, 0));
        screen.onBackPressed();
        device.settle();
        // Red is stored as ribbonColor 0.
        assertEquals(0, saved().ribbonColor);
    }

    /**
     * Runs the clock before the click so the dialog's buttons exist, and after it so the row's
     * subtitle has been redrawn.
     */
    private void press(int button)
    {
        device.run(200);
        dialog().getButton(button).performClick();
        device.run(200);
    }
}
