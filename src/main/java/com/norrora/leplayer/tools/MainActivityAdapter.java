package com.norrora.leplayer.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.norrora.leplayer.R;
import com.norrora.leplayer.activities.ArtistInfo;
import com.norrora.leplayer.players.PlayerNewRoot;

import java.util.ArrayList;

/**
 * Adapter per la lista di MainActivity, con filtro e indice per sezioni.
 */

public class MainActivityAdapter extends BaseAdapter implements Filterable, SectionIndexer {
    
    public static final int MODE_ARTIST = 0;
    public static final int MODE_ALBUM = 1;
    public static final int MODE_SONG = 2;
    
    private final Bitmap[] buffer;
    private final LayoutInflater layoutInflater;
    private final MainAdapterInterface adapterInterface;
    private int mode;
    private final int size;
    private Object[] sections;
    private int[] sectionsId;

    private final ArrayList<AdapterItem> items;
    private ArrayList<AdapterItem> filteredItems;
    private Bitmap defaultArtist;
    private Bitmap defaultAlbum;
    
    public MainActivityAdapter(Context context, String[] title, String[] subtitle, long[][] trueId, MainAdapterInterface adapterInterface) {
        size = (int) context.getResources().getDimension(R.dimen.item_main_thumb);
        this.adapterInterface = adapterInterface;
        if (defaultArtist == null) defaultArtist = BitmapTools.optimizedDecode(context.getResources(), R.drawable.default_picture_full, size);
        if (defaultAlbum == null) defaultAlbum = BitmapTools.optimizedDecode(context.getResources(), R.drawable.default_music_full, size);

        int len = title.length;

        items = new ArrayList<>();
        filteredItems = new ArrayList<>();

        buffer = new Bitmap[title.length];
        
        for (int i=0; i < len; i++) {
            String myTitle = title[i];
            String mySubTitle = subtitle != null ? subtitle[i] : "";
            AdapterItem item = new AdapterItem(myTitle, mySubTitle, i, trueId[i]);
            items.add(item);
            filteredItems.add(item);
        }
        
        layoutInflater = LayoutInflater.from(context);
        initSections(title);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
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
        return i;
    }
    
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        final AdapterItem myItem = filteredItems.get(i);
        int itemIndex = myItem.position;
        if (convertView == null) convertView = layoutInflater.inflate(R.layout.item_main_list, viewGroup, false);
            
        TextView listTitle = convertView.findViewById(R.id.listTitle);
        TextView listSubTitle = convertView.findViewById(R.id.listSubTitle);
        ImageView listIcon = convertView.findViewById(R.id.listIcon);
        final ImageView menuButton = convertView.findViewById(R.id.item_button);
        // The row's artist, which the menu acts on: an artist row's title, a song row's subtitle and
        // the part of an album row's subtitle before " -".
        final String rowArtist = mode == MODE_ARTIST ? myItem.title : mode == MODE_ALBUM ?
                myItem.subTitle.substring(0, myItem.subTitle.indexOf(" -")) : myItem.subTitle;

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(layoutInflater.getContext(), menuButton);
                popupMenu.getMenuInflater().inflate(R.menu.menu_info, popupMenu.getMenu());
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_info_more:
                                Intent more = new Intent(layoutInflater.getContext(), ArtistInfo.class);
                                more.putExtra("artistName", rowArtist);
                                adapterInterface.startNewActivity(more);
                                break;
                            case R.id.menu_play_all:
                                Intent all_art = new Intent(layoutInflater.getContext(), PlayerNewRoot.class);
                                all_art.putExtra("artistName", rowArtist);
                                all_art.putExtra("playMode", "all");
                                adapterInterface.startActivityWithTransition(all_art);
                                break;
                            case R.id.menu_play_last:
                                Intent last_art = new Intent(layoutInflater.getContext(), PlayerNewRoot.class);
                                last_art.putExtra("artistName", rowArtist);
                                last_art.putExtra("playMode", "last");
                                adapterInterface.startActivityWithTransition(last_art);
                                break;
                            case R.id.menu_play_next:
                                Intent next_art = new Intent(layoutInflater.getContext(), PlayerNewRoot.class);
                                next_art.putExtra("artistName", rowArtist);
                                next_art.putExtra("playMode", "next");
                                adapterInterface.startActivityWithTransition(next_art);
                                break;
                            case R.id.menu_play_random:
                                Intent random_art = new Intent(layoutInflater.getContext(), PlayerNewRoot.class);
                                random_art.putExtra("artistName", rowArtist);
                                random_art.putExtra("playMode", "player_random");
                                adapterInterface.startActivityWithTransition(random_art);
                                break;
                        }
                        return true;
                    }
                });
            }
        });

        listTitle.setText(myItem.title);
        if (!myItem.subTitle.equals("")) {
            listSubTitle.setText(myItem.subTitle);
            listSubTitle.setVisibility(View.VISIBLE);
        } else {
            listSubTitle.setVisibility(View.GONE);
        }

        if (itemIndex >= buffer.length || buffer[itemIndex] == null) {
            switch (mode) {
                case MODE_ARTIST:
                    Bitmap artistPicture = BitmapManager.getArtistPicture(layoutInflater.getContext(), myItem.title, false, true, size);
                    buffer[itemIndex] = artistPicture;
                    if (artistPicture != null) listIcon.setImageBitmap(artistPicture);
                    break;
                case MODE_ALBUM:
                    String artistName = myItem.subTitle.substring(0, myItem.subTitle.indexOf(" -"));

                    Bitmap albumArt = BitmapManager.getAlbumArt(layoutInflater.getContext(), artistName, myItem.title, false, size);

                    buffer[itemIndex] = albumArt;
                    if (albumArt != null) listIcon.setImageBitmap(albumArt);
                    break;
                default:
                    listIcon.setImageResource(R.drawable.note);
                    listIcon.setScaleType(ImageView.ScaleType.CENTER);
                    break;
            }

        } else {
            listIcon.setImageBitmap(buffer[itemIndex]);
        }
       
        listTitle.setTextColor(ThemeEngine.getTextColor());
        listSubTitle.setTextColor(ThemeEngine.getSecondaryTextColor());
        
        return convertView;
    }

    public long[] getTrueId(int position) {
        return filteredItems.get(position).ids;
    }

    private void initSections(String[] titles) {
        ArrayList<Character> letters = new ArrayList<>();
        ArrayList<Integer> positions = new ArrayList<>();
        char lastLetter = '\u0000';
        int n = 0;
        for (int i = 0; i < titles.length; i++) {
            char nextLetter = titles[i].charAt(0);
            if (nextLetter > lastLetter) {
                letters.add(nextLetter);
                positions.add(i);
                lastLetter = nextLetter;
                n++;
            }
        }
        sections = new Object[n];
        sectionsId = new int[n];
        for (int i = 0; i < n; i++) {
            sections[i] = letters.get(i);
            sectionsId[i] = positions.get(i);
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                String text = charSequence.toString().toLowerCase();
                ArrayList<AdapterItem> tempFilteredItem = new ArrayList<>();
                for (AdapterItem item : items) {
                    if (item.title.toLowerCase().contains(text)) {
                        tempFilteredItem.add(item);
                    }
                }
                results.count = tempFilteredItem.size();
                results.values = tempFilteredItem;
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                if (charSequence.equals("")) {
                    filteredItems = items;
                    notifyDataSetInvalidated();
                } else {
                    if (filterResults.count == 0) {
                        filteredItems = new ArrayList<>();
                        notifyDataSetInvalidated();
                    } else {
                        filteredItems = (ArrayList<AdapterItem>) filterResults.values;
                        notifyDataSetChanged();
                    }
                }
            }
        };
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int i) {
        return sectionsId[i];
    }

    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }

    public interface MainAdapterInterface {
        void startNewActivity(Intent intent);
        void startActivityWithTransition(Intent intent);
    }

    private class AdapterItem {
        private final long[] ids;
        private final String title;
        private final String subTitle;
        private final int position;

        private AdapterItem(String title, String subTitle, int pos, long[] id) {
            this.title = title;
            this.subTitle = subTitle;
            this.position = pos;
            this.ids = id;
        }

        @Override
        @NonNull
        public String toString() {
            return title;
        }
    }
}
