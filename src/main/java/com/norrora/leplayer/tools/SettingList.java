/*
 * List adapter for settings rows. Callers add Items through the addItem overloads; each Item
 * carries a setting id, its texts, an icon, an optional options button and an optional switch.
 * getView fills the item_setting row layout for a position, wires the switch to the shared change
 * listener with the item id as its tag, and keeps each returned view in viewList. updateTheme
 * walks those kept views and recolors them from ThemeEngine, so the current colors must already be
 * loaded there before it runs.
 */
package com.norrora.leplayer.tools;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.SmartSwitch;

import java.util.ArrayList;

public class SettingList extends BaseAdapter {

    /* VARIABLES */

    private final ArrayList<Item> items;
    private final LayoutInflater layoutInflater;
    /**
     * One handler shared by every options button. It is null when the two-argument constructor was
     * used, and then the buttons get no click handler.
     */
    private View.OnClickListener onClickListener;
    /**
     * One change listener shared by every switch row. The item id is stored in each switch's tag,
     * so this single listener can tell the rows apart.
     */
    private SmartSwitch.OnCheckedChangeListener listener;
    /**
     * Holds each view returned by getView, in call order; updateTheme recolors them all.
     */
    private final ArrayList<View> viewList;
    /**
     * When true, titles get the super-title style, the accent color and bold, both in getView and
     * in updateTheme.
     */
    private boolean useSuperTitles;


    /* CLASS_CONSTRUCTOR */

    public SettingList (Context context, SmartSwitch.OnCheckedChangeListener l) {
        listener = l;
        items = new ArrayList<>();
        viewList = new ArrayList<>();
        layoutInflater = LayoutInflater.from(context);
    }

    public SettingList (Context context, View.OnClickListener ol, SmartSwitch.OnCheckedChangeListener l) {
        onClickListener = ol;
        listener = l;
        items = new ArrayList<>();
        viewList = new ArrayList<>();
        layoutInflater = LayoutInflater.from(context);
    }


    /* CLASS_GETTERS_&_SETTERS */

    public Item getSettingItem(int position) {
        // Returns the live Item from the list, so calling setState or setSubtitle on it changes
        // what the next getView draws.
        return items.get(position);
    }

    public View getSettingView(int position) {
        return viewList.get(position);
    }


    /* CLASS_UTILITIES */

    public void useSuperTitles(boolean use) {
        useSuperTitles = use;
    }

    public int getSettingViewId(int position) {
        // Returns the id the caller passed to addItem, not the list position. getItemId is the one
        // that returns the position.
        return items.get(position).id;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * Every field is set again on each call, so a recycled view keeps nothing of its earlier row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row view is inflated only when no recycled view is offered; the same row layout serves
        // every item.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_setting, parent, false);
        }

        TextView title = convertView.findViewById(R.id.listTitle);
        TextView subtitle = convertView.findViewById(R.id.listSubTitle);
        ImageView icon = convertView.findViewById(R.id.listIcon);
        ImageView option = convertView.findViewById(R.id.listOption);
        SmartSwitch smartSwitch = convertView.findViewById(R.id.listSwitch);

        Item item = items.get(position);

        title.setText(item.title);
        if (useSuperTitles) {
            title.setTextAppearance(R.style.DefaultTextSuperTitle);
            title.setTextColor(ThemeEngine.accentColor());
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
        } else {
            title.setTextAppearance(R.style.DefaultTextTitle);
            title.setTextColor(ThemeEngine.getTextColor());
        }

        subtitle.setTextAppearance(R.style.DefaultTextSubTitle);
        subtitle.setTextColor(ThemeEngine.getSecondaryTextColor());

        // A null or empty subtitle hides the subtitle view entirely. Otherwise the title loses its
        // bottom margin so the two lines sit close together.
        if (item.subtitle == null || item.subtitle.equals("")) {
            subtitle.setText("");
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setText(item.subtitle);
            subtitle.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams p = ((LinearLayout.LayoutParams)title.getLayoutParams());
            p.setMargins(p.getMarginStart(), p.topMargin, p.getMarginEnd(), 0);
            title.setLayoutParams(p);
        }

        icon.setImageResource(item.icon);
        // SRC_IN keeps the icon's shape and replaces its colors with the tint, so one drawable
        // serves every theme.
        icon.setColorFilter(ThemeEngine.getIconTint(), PorterDuff.Mode.SRC_IN);

        if (item.useOptions) {
            option.setVisibility(View.VISIBLE);
            option.setOnClickListener(onClickListener);
        } else {
            option.setVisibility(View.GONE);
        }

        // State -1 shows the switch but disables it, and states 0 and 1 mean unchecked and
        // checked. For example, the addItem overload with hasCheck set to true stores state 1, so
        // that switch starts checked.
        if (item.useSwitch) {
            smartSwitch.setVisibility(View.VISIBLE);
            smartSwitch.setOnCheckedChangeListener(listener);
            // The tag carries the setting id to the shared listener, since one listener serves all
            // rows.
            smartSwitch.setTag(item.id);

            if (item.state == -1) {
                smartSwitch.setEnabled(false);
            } else {
                smartSwitch.setEnabled(true);
                smartSwitch.setCheckedForInit(item.state == 1);
            }
        } else {
            smartSwitch.setVisibility(View.GONE);
        }

        viewList.add(convertView);

        return convertView;
    }

    /**
     * Returns the kept view at that index, or null once the index reaches the number of kept
     * views. For example, with 3 views kept, index 3 gives null.
     */
    public View getView(int position) {
        if (position < viewList.size()) {
            return viewList.get(position);
        } else {
            return null;
        }
    }

    public void updateTheme() {
        TextView title;
        TextView subtitle;
        ImageView icon;
        ImageView option;
        Switch smartSwitch;

        for (View v : viewList) {
            // Each kept view gets the colors ThemeEngine holds right now; styles and texts are
            // left as they are.
            if (v != null) {
                title = (v.findViewById(R.id.listTitle));
                subtitle = (v.findViewById(R.id.listSubTitle));
                icon = (v.findViewById(R.id.listIcon));
                option = (v.findViewById(R.id.listOption));
                smartSwitch = (v.findViewById(R.id.listSwitch));

                if (useSuperTitles) {
                    title.setTextColor(ThemeEngine.accentColor());
                } else {
                    title.setTextColor(ThemeEngine.getTextColor());
                }
                subtitle.setTextColor(ThemeEngine.getSecondaryTextColor());
                icon.setColorFilter(ThemeEngine.getIconTint(), PorterDuff.Mode.SRC_IN);
                option.setColorFilter(ThemeEngine.getIconTint(), PorterDuff.Mode.SRC_IN);
                // Thumb and track both take the accent color whether the switch is checked or not.
                smartSwitch.getThumbDrawable().setTintList(ColorStateList.valueOf(ThemeEngine.accentColor()));
                smartSwitch.getTrackDrawable().setTintList(ColorStateList.valueOf(ThemeEngine.accentColor()));
            }
        }
    }

    /**
     * Switch row with an explicit state, so passing -1 gives a disabled switch. Title and subtitle
     * here are string resource ids.
     */
    public void addItem (Context context, int id, int title, int subtitle, int icon, boolean hasOptions, int hasCheck) {
        items.add(new Item(id, context.getString(title),
            context.getString(subtitle), icon, hasOptions, hasCheck));
    }
    /**
     * Switch row whose boolean becomes state 1 for true and state 0 for false.
     */
    public void addItem (Context context, int id, int title, int subtitle, int icon, boolean hasOptions, boolean hasCheck) {
        items.add(new Item(id, context.getString(title),
            context.getString(subtitle), icon, hasOptions, hasCheck?1:0));
    }

    /**
     * Plain row with no switch and no options button; the subtitle is a string resource id.
     */
    public void addItem (Context context, int id, int title, int subtitle, int icon) {
        items.add(new Item(id, context.getString(title), context.getString(subtitle), icon, false));
    }

    /**
     * The subtitle string is stored as given; null or empty hides it in getView.
     */
    public void addItem(Context context, int id, int title, String subtitle, int icon, boolean hasOptions) {
        items.add(new Item(id, context.getString(title), subtitle, icon, hasOptions));
    }

    public void addItem(Context context, int id, int title, String subtitle, int icon) {
        items.add(new Item(id, context.getString(title), subtitle, icon, false));
    }


    /* CLASS_UTILITIES */

    @Override
    public long getItemId(int position) {
        return position;
    }


    /* SUB_CLASSES */

    public class Item {

        private final int id;
        private String title;
        private String subtitle;
        private int icon;
        private boolean useSwitch;
        private int state;
        private boolean useOptions;

        /**
         * Switch constructor: useSwitch is true and the state is taken as given.
         */
        private Item( int id, String title, String subtitle, int icon, boolean options, int state) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.icon = icon;
            this.useOptions = options;
            this.useSwitch = true;
            this.state = state;
        }
        /**
         * Non-switch constructor: useSwitch is false and the state is fixed at -1, which getView
         * never reads for these rows.
         */
        private Item( int id, String title, String subtitle, int icon, boolean options) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.icon = icon;
            this.useOptions = options;
            this.useSwitch = false;
            this.state = -1;
        }

        public boolean isUseSwitch() {
            return useSwitch;
        }

        public void setState(boolean checked) {
            // Only 1 or 0 can be set here, so a disabled switch (-1) cannot be restored through
            // this method.
            state = checked?1:0;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }
    }
}
