/*
 * Builds the screensaver settings screen as a tabbed pager: a Common tab plus one tab for each
 * name in the dream layout string array, each backed by a PlaceholderFragment that fills a
 * SettingList with that tab's rows. All fragments share static state that onCreate sets up: the
 * PreferenceTool holding the screensaver preferences, the layout names, a cache of inflated page
 * views, the popup width and the selected tab index. onCreate must therefore run before any
 * fragment builds its view. Row taps open choice dialogs and switch changes write straight into
 * PreferenceTool fields, which are saved to the private preferences each time the activity pauses.
 */
package com.norrora.leplayer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.norrora.leplayer.App;
import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.SmartSwitch;
import com.norrora.leplayer.tools.AppData;
import com.norrora.leplayer.tools.PreferenceTool;
import com.norrora.leplayer.tools.SettingList;
import com.norrora.leplayer.tools.ThemeEngine;

public class SettingsDream extends AppCompatActivity {
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    /**
     * Static so the static fragment class can read and change the same values; it is created in
     * onCreate and written back in onPause.
     */
    private static PreferenceTool userData;
    private SharedPreferences preferences;
    /**
     * Width in pixels that the ribbon color picker uses to size its squares; it is set once in
     * onCreate from the screen width.
     */
    private static int popupWidth;

    /**
     * Points at the list built by the most recent onCreateView call, because every fragment
     * replaces it; item clicks read rows through the clicked list's own adapter.
     */
    private static SettingList currentAdapter;
    /**
     * Position of the selected tab, where 0 is Common. Click and switch handlers read this, not
     * their own section number, to decide which setting a row position means.
     */
    private static int activeTab;

    private static String[] dreamLayouts;
    /**
     * Cache of page views indexed by section number minus one: slot 0 is the Common page and slot
     * k is the page for layout k-1. It is sized as the layout count plus one.
     */
    private static View[] views;

    /**
     * Row ids passed to addItem; the tens digit groups them by tab (0 Common, 10 album art, 20
     * ribbon, 30 mini).
     */
    private static final int DREAM_COMMON_STYLE = 0;
    private static final int DREAM_COMMON_DARK = 1;
    private static final int DREAM_ALBUM_CONTROL = 10;
    private static final int DREAM_ALBUM_BOUNCE = 11;
    private static final int DREAM_ALBUM_BACKGROUND = 12;
    private static final int DREAM_RIBBON_COLOR = 20;
    private static final int DREAM_RIBBON_BURN = 21;
    private static final int DREAM_MINI_CLOCK = 30;
    private static final int DREAM_MINI_BURN = 31;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_settings);
        AppData.initNewInstance(this);

        ThemeEngine.setTheme(this);
        ThemeEngine.paintWindow(this);

        dreamLayouts = getResources().getStringArray(R.array.dream_layout_names);
        // One extra slot for the Common page, which has no entry in dreamLayouts.
        views = new View[dreamLayouts.length + 1];

        Toolbar toolbar = findViewById(R.id.dream_toolbar);
        toolbar.setBackgroundColor(ThemeEngine.actionColor());
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Create the adapter that will return a fragment for each section:
        // the common settings plus one per dream layout.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.dream_container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabs = findViewById(R.id.dream_tabs);
        tabs.setBackgroundColor(ThemeEngine.actionColor());
        tabs.setSelectedTabIndicatorColor(ThemeEngine.accentColor());

        // Tab 0 is always labelled Common, and tab i shows layout i-1, matching the pager's page
        // order.
        for (int i = 0; i < dreamLayouts.length + 1; i++) {
            String name = i == 0 ? "Common" : dreamLayouts[i-1];
            tabs.addTab(tabs.newTab().setText(name));
        }

        // Reset on every create because the field is static and could still hold the tab from an
        // earlier instance.
        activeTab =  0;
        // The two listeners below keep swiping and tab taps in sync in both directions; the third
        // only records the selected position.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                activeTab = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        preferences = getSharedPreferences("screensaver_settings", MODE_PRIVATE);
        userData = new PreferenceTool(preferences);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Leaves a 26dp margin on each side. For example, on a 1080px screen where dpToPx(26)
        // returns 78, the result is 1080 - 156 = 924.
        popupWidth = metrics.widthPixels - App.dpToPx(26) * 2;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every change made through the dialogs and switches is stored only in userData until this
        // point.
        userData.save(preferences);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    public static class PlaceholderFragment extends Fragment
            implements AdapterView.OnItemClickListener, SmartSwitch.OnCheckedChangeListener {

        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }

        /**
         * Section numbers start at 1 because SectionsPagerAdapter passes position + 1;
         * onCreateView subtracts 1 to index views.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView;
            int index = getArguments().getInt(ARG_SECTION_NUMBER);

            // Reuses the page inflated earlier for this section, so the info banners that the
            // layout dialog toggles through views stay the ones on screen.
            if(views[index - 1] != null) {
                rootView = views[index - 1];
            }
            else {
                rootView = inflater.inflate(R.layout.fragment_dream_settings, container, false);
                views[index - 1] = rootView;
            }

            TextView dreamInfo = rootView.findViewById(R.id.fragment_dream_info);
            ListView list = rootView.findViewById(R.id.fragment_list);
            list.setOnItemClickListener(this);

            // A new adapter is built on every call and becomes the shared currentAdapter, even
            // when the root view came from the cache.
            currentAdapter = new SettingList(getContext(), this);

            int layoutId = userData.layoutId;
            String layoutName = dreamLayouts[layoutId];

            // The banner shows only on the tab of the chosen layout, which is section layoutId +
            // 2. For example, layoutId 1 shows it on section 3, the second layout tab. Section 1
            // (Common) never shows it.
            if (index == 1 || layoutId != index - 2) {
                dreamInfo.setVisibility(View.GONE);
            } else {
                dreamInfo.setVisibility(View.VISIBLE);
            }

            dreamInfo.setBackgroundColor(ThemeEngine.accentColor());

            int backgroundMode = userData.backgroundMode;
            String bgModeString = getResources().getStringArray(R.array.dream_art_background)[backgroundMode];

            // The rows added here fix the positions that onItemClick and onUserCheckedChanged
            // interpret. Switch rows pass their stored boolean as the initial state.
            switch (index) {
                case 1:
                    // Common settings
                    currentAdapter.addItem(getContext(), DREAM_COMMON_STYLE, R.string.dream_layout, layoutName, R.drawable.theme);
                    currentAdapter.addItem(getContext(), DREAM_COMMON_DARK, R.string.dark_mode, R.string.dark_mode_subtitle, R.drawable.dark, false, userData.dark);
                    break;
                case 2:
                    // Album art
                    currentAdapter.addItem(getContext(), DREAM_ALBUM_CONTROL, R.string.dream_art_controls, R.string.dream_art_controls_subtitle, R.drawable.theme, false, userData.showControls);
                    currentAdapter.addItem(getContext(), DREAM_ALBUM_BOUNCE, R.string.dream_art_bounce, R.string.dream_art_bounce_subtitle, R.drawable.ratio, false, userData.artBounce);
                    currentAdapter.addItem(getContext(), DREAM_ALBUM_BACKGROUND, R.string.dream_art_background, bgModeString, R.drawable.artist_picture);
                    break;
                case 3:
                    // Ribbon
                    String ribbonColorDetail = ribbonColorDetail();
                    currentAdapter.addItem(getContext(), DREAM_RIBBON_COLOR, R.string.dream_ribbon_color, ribbonColorDetail, R.drawable.theme);
                    currentAdapter.addItem(getContext(), DREAM_RIBBON_BURN, R.string.dream_ribbon_burn, R.string.dream_ribbon_burn_subtitle, R.drawable.theme, false, userData.preventRibbonBurn);
                    break;
                case 4:
                    // Mini
                    currentAdapter.addItem(getContext(), DREAM_MINI_CLOCK, R.string.dream_mini_clock, R.string.dream_mini_clock_subtitle, R.drawable.time, false, userData.showClock);
                    currentAdapter.addItem(getContext(), DREAM_MINI_BURN, R.string.dream_mini_burn, R.string.dream_mini_burn_subtitle, R.drawable.theme, false, userData.preventMiniBurn);
                    break;
            }

            list.setAdapter(currentAdapter);

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Captured for the dialog callbacks, which update this row's subtitle text after a
            // choice.
            final TextView subtitle = view.findViewById(R.id.listSubTitle);
            AlertDialog.Builder builder =
					new AlertDialog.Builder(getContext(), ThemeEngine.getDialogTheme());

			// Tapping anywhere on a switch row flips its switch, not just tapping the switch
			// itself.
			if (((SettingList) adapterView.getAdapter()).getSettingItem(position).isUseSwitch()) {
				Switch s = view.findViewById(R.id.listSwitch);
				s.toggle();
			}

            // The meaning of a position depends on activeTab. Position 0 is the layout picker on
            // Common and the color picker on the ribbon tab; position 2 is the background picker
            // on the album art tab. Other combinations are switch rows handled above.
            switch (position) {
                case 0:
                    if(activeTab == 0) {
                        // Pick layout
                        builder.setTitle("Pick layout");
                        builder.setSingleChoiceItems(R.array.dream_layout_names, userData.layoutId, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int choice) {
                                // The choice is stored as the index into dream_layout_names, the
                                // same array that fills dreamLayouts, so the subtitle lookup below
                                // matches the dialog list.
                                userData.layoutId = choice;
                                subtitle.setText(dreamLayouts[choice]);
                                // Starts at 1 to skip the Common page. Cached page i belongs to
                                // layout i-1, so only the chosen layout's page shows its banner;
                                // pages not yet inflated pick this up in onCreateView.
                                for(int i = 1; i < views.length; i++) {
                                    if(views[i] != null) {
                                        TextView info = (TextView) views[i].findViewById(R.id.fragment_dream_info);
                                        info.setVisibility(choice == i - 1 ? View.VISIBLE : View.GONE);
                                    }
                                }
                                dialogInterface.dismiss();
                            }
                        });
						builder.show();
                    }
                    else if(activeTab == 2) {
                        // Ribbon color
                        View inflatableColorPicker = LayoutInflater.from(getLayoutInflater().getContext()).inflate(R.layout.popup_color_picker, null);
                        LinearLayout row1 = inflatableColorPicker.findViewById(R.id.popup_color_row1);
                        LinearLayout row2 = inflatableColorPicker.findViewById(R.id.popup_color_row2);
                        CheckBox themeColor = inflatableColorPicker.findViewById(R.id.popup_color_theme);

                        int[] colors = getResources().getIntArray(R.array.ribbon_colors);
						// Local array of the color squares, hiding the static views cache inside
						// this block; the click handlers below refer to this local array.
						final ImageView[] views = new ImageView[8];
						// Kept so that Cancel can restore the color held before the dialog opened,
						// since square taps change userData right away.
						int defaultColor = userData.ribbonColor;
                        int padding = App.dpToPx(20) * 2;
                        int margin = App.dpToPx(0);
                        // Four squares per row. With popupWidth 924, a margin of 0 and padding 120
                        // (if dpToPx(20) returns 60), each square is (924 - 0 - 120) / 4 = 201
                        // pixels wide.
                        int width = ((popupWidth - ((8) * margin)) - padding) / 4;

                        for(int i = 0; i < colors.length; i++) {
                            int color = colors[i];

                            final ImageView colorSquare = new ImageView(getContext());
                            colorSquare.setBackgroundColor(color);
                            // The tag holds the square's index, which becomes the stored
                            // ribbonColor when the square is tapped.
                            colorSquare.setTag(i);

                            if(i == userData.ribbonColor) {
                                colorSquare.setImageResource(R.drawable.check);
                            }

							colorSquare.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                            params.setMargins(margin, margin, margin, margin);
                            colorSquare.setLayoutParams(params);
							views[i] = colorSquare;

                            colorSquare.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Stores the tapped index, clears the theme-color box, then
                                    // shows the check mark only on the matching square. The square
                                    // at index 7 gets its check tinted black.
                                    for(int j = 0; j < views.length; j++) {
                                        userData.ribbonColor = (int) view.getTag();
                                        themeColor.setChecked(false);

                                        if(j == userData.ribbonColor) {
                                            views[j].setImageResource(R.drawable.check);
                                        }
                                        else {
                                            views[j].setImageDrawable(null);
                                        }

                                        if(userData.ribbonColor == 7) {
                                            views[7].setImageTintList(ColorStateList.valueOf(Color.BLACK));
                                        }
                                    }
                                }
                            });

                            if(userData.ribbonColor == 7) {
                                // The starting tint for square 7 is applied through post, so it
                                // runs later on the UI thread rather than during this setup.
                                colorSquare.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        colorSquare.setImageTintList(ColorStateList.valueOf(Color.BLACK));
                                    }
                                });
                            }

                            // Indices 0 to 3 fill the first row and the rest fill the second.
                            if(i < 4) {
                                row1.addView(colorSquare);
                            }
                            else {
                                row2.addView(colorSquare);
                            }
                        }

                        // A ribbonColor of -1 means the theme accent color is used, and the
                        // checkbox reflects that.
                        themeColor.setChecked(userData.ribbonColor == -1);
                        themeColor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                                row1.setEnabled(!selected);
                                row2.setEnabled(!selected);

                                if(selected) {
                                    // Selecting the theme color stores -1 and removes every check
                                    // mark. Unchecking the box alone picks the first square and
                                    // puts the mark back on it.
                                    userData.ribbonColor = -1;

                                    for(ImageView view : views) {
                                        view.setImageDrawable(null);
                                    }
                                }
                                else if (userData.ribbonColor == -1) {
                                    userData.ribbonColor = 0;
                                    views[0].setImageResource(R.drawable.check);
                                }
                            }
                        });

                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                subtitle.setText(ribbonColorDetail());
                            }
                        });
                        builder.setTitle("Pick a color");
                        builder.setView(inflatableColorPicker);
						// OK needs no handler because every pick has already been written to
						// userData.
						builder.setPositiveButton("OK", null);
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                userData.ribbonColor = defaultColor;
                            }
                        });
                        builder.show();
                    }
                    break;
                case 2:
                    // Background options
                    if(activeTab == 1) {
						builder.setTitle(R.string.dream_art_background);
						// The choice is an index into dream_art_background and is stored straight
						// away; the dialog closes on the first pick.
						builder.setSingleChoiceItems(R.array.dream_art_background, userData.backgroundMode, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								userData.backgroundMode = i;
								String newTitle = getResources().getStringArray(R.array.dream_art_background)[i];
								subtitle.setText(newTitle);
								dialogInterface.dismiss();
							}
						});
						builder.show();
                    }
                    break;
            }
        }

        /** The row subtitle naming the stored ribbon colour. */
        private String ribbonColorDetail() {
            String name = userData.ribbonColor == -1 ? "Theme accent" : getResources().getStringArray(R.array.ribbon_color_names)[userData.ribbonColor];
            return getString(R.string.dream_ribbon_color_subtitle, name);
        }

        @Override
        public void onUserCheckedChanged(SmartSwitch smartSwitch, boolean newState) {
            // The switch's tag is its row id, whose units digit is the row's position in its tab.
            int position = (int) smartSwitch.getTag() % 10;

            // Maps each position and tab pair to one preference. For example, position 1 on tab 3
            // (Mini) sets preventMiniBurn. Pairs with no switch row are ignored.
            switch (position) {
				case 0:
					if (activeTab == 1) {
						userData.showControls = newState;
					}

					if (activeTab == 3) {
						userData.showClock = newState;
					}
					break;
                case 1:
                    if(activeTab == 0) {
                        userData.dark = newState;
                    }

					if (activeTab == 1) {
						userData.artBounce = newState;
					}

                    if(activeTab == 2) {
                        userData.preventRibbonBurn = newState;
                    }

					if (activeTab == 3) {
						userData.preventMiniBurn = newState;
					}
            }
        }
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are 0-based here, and fragments receive position + 1.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // One page per layout name plus the Common page, matching the tabs added in onCreate.
            return dreamLayouts.length + 1;
        }
    }
}
