/*
 * Turns parallel arrays of titles, subtitles, durations, icons and ids into ListView rows with a
 * case-insensitive title filter. The constructor builds one ListItem per title and keeps it in
 * both items and filteredItems. getCount, getItem, getItemId and getView all read filteredItems,
 * so a row position is a position in the current filtered view. The Filter builds a new match list
 * from items, and publishResults swaps it into filteredItems. An optional listener receives popup
 * menu clicks together with the shown row's position.
 */
package com.norrora.leplayer.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.ListItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Base adapter per riempire le liste.
 */

public class ListAdapter extends BaseAdapter implements Filterable {

    /**
     * Full, unfiltered list built once in the constructor; the filter searches this list, and an
     * empty query restores it.
     */
    private final ArrayList <ListItem> items;
    /**
     * Rows currently shown. publishResults and removeFilter replace it rather than editing it, so
     * it may be the very same object as items.
     */
    private ArrayList <ListItem> filteredItems;
    /**
     * Menu resource for each row's popup; it is -1 when there is no listener, and then it is never
     * inflated because the button is hidden and its click does nothing.
     */
    private final int menuLayoutId;
    /**
     * Icons looked up by item id in getView; a null array hides every icon.
     */
    private final Bitmap[] bitmaps;
    private final LayoutInflater layoutInflater;
    /**
     * When null, the row button is hidden and icons keep their own colours.
     */
    private final ListItem.ListItemInterface menuListener;

    public ListAdapter(Context context, String[] titles, String[] subTitles, int[] durations, Bitmap[] bitmaps) {
        this(context, titles, subTitles, durations, bitmaps, null, null, -1);
    }

    public ListAdapter(Context context, String[] titles, String[] subTitles, int[] durations, Bitmap[] bitmaps, ListItem.ListItemInterface menuListener, int menuLayoutId) {
        this(context, titles, subTitles, durations, bitmaps, null, menuListener, menuLayoutId);
    }

    /**
     * titles sets the row count; subTitles, durations and ids may be null, but otherwise each
     * needs at least titles.length entries.
     */
    public ListAdapter(Context context, String[] titles, String[] subTitles, int[] durations, Bitmap[] bitmaps, int[] ids, ListItem.ListItemInterface menuListener, int menuLayoutId) {
        items = new ArrayList<>(titles.length);
        filteredItems = new ArrayList<>(titles.length);

        this.bitmaps = bitmaps;
        this.menuListener = menuListener;
        this.menuLayoutId = menuLayoutId;

        for (int i = 0; i < titles.length; i++) {
            String subTitle = null;
            int id = -1;
            String time;
            if (subTitles != null) subTitle = subTitles[i];
            if (ids != null) id = ids[i];
            // Durations are milliseconds shown as m:ss, and minutes do not wrap into hours: 125000
            // gives "2:05" and 3725000 gives "62:05". A zero or negative duration gives an empty
            // string.
            if (durations != null && durations[i] > 0) {
                int min = durations[i] / 60000;
                int sec = (durations[i] / 1000) % 60;
                time = String.format(Locale.ENGLISH, "%d:%02d", min, sec);
            } else {
                time = "";
            }
            // The same object goes into both lists, so a change to it shows whether or not a
            // filter is active.
            ListItem item = new ListItem(titles[i], subTitle, time, i, id);
            items.add(item);
            filteredItems.add(item);
        }

        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Object getItem(int i) {
        return filteredItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns the item's id from ids, or -1 when none were given, not the row position.
        return filteredItems.get(i).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ListItem item;
        // A recycled row still holds the last item's text, visibility and listener, so every view
        // below is set again for this item.
        if (convertView == null) convertView = layoutInflater.inflate(R.layout.item_list, parent, false);

        item = filteredItems.get(position);

        final boolean useMenu = menuListener != null;
        TextView itemTitle = convertView.findViewById(R.id.item_title);
        itemTitle.setTextColor(ThemeEngine.getTextColor());
        itemTitle.setText(item.getTitle());

        TextView itemSubTitle = convertView.findViewById(R.id.item_subtitle);
        itemSubTitle.setVisibility(item.getSubTitle() != null ? View.VISIBLE : View.GONE);
        itemSubTitle.setTextColor(ThemeEngine.getSecondaryTextColor());
        itemSubTitle.setText(item.getSubTitle());

        TextView itemTime = convertView.findViewById(R.id.item_time);
        itemTime.setVisibility(item.getTime() != null ? View.VISIBLE : View.GONE);
        itemTime.setTextColor(ThemeEngine.getSecondaryTextColor());
        itemTime.setText(item.getTime());

        final ImageView button = convertView.findViewById(R.id.item_button);
        button.setVisibility(useMenu ? View.VISIBLE : View.GONE);
        // The listener is replaced on each bind and captures position, so the menu reports the
        // row's shown position, not its index in items.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (useMenu) {
                    PopupMenu popupMenu = new PopupMenu(layoutInflater.getContext(), button);
                    popupMenu.getMenuInflater().inflate(menuLayoutId, popupMenu.getMenu());
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // The listener's return value becomes the popup's consumed flag.
                            return menuListener.onMenuItemClicked(position, menuItem.getItemId());
                        }
                    });
                }
            }
        });

        ImageView imageView = convertView.findViewById(R.id.item_icon);
        // The pickers' icons (rows with a menu) take the theme's tint; song covers show as they are.
        if (menuListener != null)
            imageView.setColorFilter(ThemeEngine.getIconTint(), PorterDuff.Mode.SRC_IN);
        // bitmaps is indexed like items, so the item's own index picks its icon after filtering.
        if (bitmaps == null || bitmaps[item.getId()] == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageBitmap(bitmaps[item.getId()]);
            imageView.setVisibility(View.VISIBLE);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        return convertView;
    }

    /**
     * position is the shown row's, as in getItem; items holds the same object, so the full list
     * keeps the subtitle once the filter is removed.
     */
    public void setSubTitle(int position, String subtitle) {
        filteredItems.get(position).setSubTitle(subtitle);
    }

    /**
     * Returns the live full list, not a copy, so changes to it affect what the filter searches.
     */
    public ArrayList<ListItem> getItems() {
        return items;
    }

    /**
     * Shares the items object itself and sends no change notification of its own.
     */
    public void removeFilter() {
        filteredItems = items;
    }

    @Override
    public Filter getFilter() {
        // performFiltering runs on a worker thread and publishResults on the UI thread, which is
        // where filteredItems is swapped.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                String text = charSequence.toString().toLowerCase();
                ArrayList<ListItem> tempFilteredItem = new ArrayList<>();
                // This searches all items, so a shorter query widens the result again.
                for (ListItem item : items) {
                    // Substring match on the title only; for example, "lo" matches both "Hello"
                    // and "Lonely".
                    if (item.getTitle().toLowerCase().contains(text)) {
                        tempFilteredItem.add(item);
                    }
                }
                results.count = tempFilteredItem.size();
                results.values = tempFilteredItem;
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // An empty query shows the full list and a query with no match shows an empty
                // list, and both of these invalidate the data; otherwise the match list replaces
                // the shown one and only a change is notified.
                if (charSequence.equals("")) {
                    filteredItems = items;
                    notifyDataSetInvalidated();
                } else {
                    if (filterResults.count == 0) {
                        filteredItems = new ArrayList<>();
                        notifyDataSetInvalidated();
                    } else {
                        filteredItems = (ArrayList<ListItem>) filterResults.values;
                        notifyDataSetChanged();
                    }
                }
            }
        };
    }
}
