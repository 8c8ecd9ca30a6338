/*
 * Shows the player's queue as a list, marks the song now playing, and lets the user tap a row to
 * play it, drag rows to reorder, and swipe a row away with an undo action. Rows are bound from the
 * queue list taken in onCreateView. Every change goes through MusicService.getMusicPlayer() first,
 * and the adapter is then notified. Two values track the current song: its id, which decides which
 * rows get the marker when bound, and its queue position, which the floating button scrolls to and
 * which is re-read after each queue change. onCreateView must run before updateUI or onResume,
 * since it sets every field they use.
 */
package com.norrora.leplayer.players;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrora.leplayer.App;
import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.Song;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.tools.ThemeEngine;

import static android.support.v7.widget.helper.ItemTouchHelper.ACTION_STATE_DRAG;
import static android.support.v7.widget.helper.ItemTouchHelper.ACTION_STATE_SWIPE;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayerNewList extends Fragment {

    /**
     * Song id of the current song. onBindViewHolder compares each row's songId with it, so if the
     * queue holds the same song twice, both rows are marked.
     */
    private long currentSongLongId;

    private Context ctx;
    private RecyclerView playlistView;
    private PlayerAdapter playerAdapter;
    private FloatingActionButton fab;

    private ArrayList<Song> playlist;
    /**
     * Gets one entry for each holder that onCreateViewHolder creates. updateUI walks it to change
     * markers on holders directly.
     */
    private ArrayList<PlayerAdapter.PlayerViewHolder> views;

    private View blank;

    /**
     * Queue position of the current song, as reported by getCurrentSecretSongId. It is re-read
     * after each move, removal or reinsertion, since any of these can shift it.
     */
    private int currentSongListId;

    private ConstraintLayout root;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.player_ui_new_list, container, false);

        ctx = inflater.getContext();

        blank = rootView.findViewById(R.id.player_empty);

        // Rows are bound straight from this list. After each queue change the adapter gets a
        // matching notify call, and the list is not reloaded.
        playlist = App.getPlayer().getPlayList();
        playerAdapter = new PlayerAdapter();

        playlistView = rootView.findViewById(R.id.player_upcoming);
        playlistView.addItemDecoration(new DividerItemDecoration(inflater.getContext(), DividerItemDecoration.VERTICAL));
        playlistView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        playlistView.setItemAnimator(new DefaultItemAnimator());
        playlistView.setAdapter(playerAdapter);
        // ithCallback is a field initialised when the fragment is constructed, so it already
        // exists here.
        new ItemTouchHelper(ithCallback).attachToRecyclerView(playlistView);

        fab = rootView.findViewById(R.id.player_new_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the current song sits at queue position 12, this brings row 12 into view.
                playlistView.scrollToPosition(currentSongListId);
            }
        });

        // getCurrentSong() must be non-null here, because getId() is called on its result.
        currentSongLongId = App.getPlayer().getCurrentSong().getId();
        currentSongListId = App.getPlayer().getCurrentSecretSongId();

        root = rootView.findViewById(R.id.player_new_list_root);

        // Only a capacity hint. The list starts empty and is filled as holders are created.
        views = new ArrayList<>(playlist.size());

        return rootView;
    }

    /**
     * Moves the now-playing marker to the given song; a reset is ignored.
     */
    public void updateUI(final Song song, final int updateType) {
        // FLAG_RESET is the only flag handled here, and it returns early. Every other flag
        // continues below.
        switch (updateType) {
            case MusicService.FLAG_RESET:
                return;
        }
        // A stop that a reset sends arrives once the queue is empty: nothing is left to mark.
        if (App.getPlayer().getCurrentSong() == null)
            return;

        // Stored before the rebinds below, because onBindViewHolder decides the marker from this
        // id.
        currentSongLongId = song.getId();
        boolean found = false;

        // Remove the nowPlaying box at the previous list position
        if (currentSongListId < views.size()) {
            views.get(currentSongListId).nowPlaying.setVisibility(View.GONE);
            views.get(currentSongListId).title.setTextColor(ThemeEngine.getTextColor());
        }
        // Rebinds the previous row, wherever it is, without its marker
        playerAdapter.notifyItemChanged(currentSongListId);
        // Re-read only after the notifyItemChanged above, so that call still uses the previous
        // position.
        currentSongListId = App.getPlayer().getCurrentSecretSongId();

        // Add the new nowPlaying box
        for (int i = 0; !found && i < views.size(); i++) {
            if (views.get(i).songId == currentSongLongId) {
                views.get(i).nowPlaying.setVisibility(View.VISIBLE);
                views.get(i).title.setTextColor(ThemeEngine.accentColor());
                found = true;
            }
        }
        // Full rebind; onBindViewHolder recomputes marker and colour from currentSongLongId, which
        // is what the rows end up showing, the previous one included wherever it is bound.
        playerAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing. Theme colours are applied again in onResume instead.
     */
    public void refreshUI() {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds every row, so marker and colours are read again from currentSongLongId and
        // ThemeEngine on return.
        playerAdapter.notifyDataSetChanged();

        blank.setBackgroundColor(ThemeEngine.actionColor());
        playlistView.setBackgroundColor(ThemeEngine.actionColor());
        fab.setBackgroundTintList(ColorStateList.valueOf(ThemeEngine.accentColor()));
    }

    /**
     * Maps queue positions to rows. Each bind records the row's song id in its holder.
     */
    private class PlayerAdapter extends RecyclerView.Adapter<PlayerAdapter.PlayerViewHolder> {

        /**
         * Never read or written.
         */
        final HashMap<String, Bitmap> buffer = new HashMap<>();

        @NonNull
        @Override
        public PlayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            PlayerViewHolder holder = new PlayerViewHolder(getLayoutInflater().inflate(R.layout.item_player_list, parent, false));
            views.add(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull PlayerViewHolder holder, int position) {
            // position is below playlist.size(), because getItemCount returns that size.
            final Song song = playlist.get(position);

            holder.imageView.getDrawable().setColorFilter(ThemeEngine.getIconTint(), PorterDuff.Mode.SRC_IN);
            holder.title.setText(song.getTitle());
            holder.subtitle.setText(song.getArtist());
            holder.time.setText(song.getDurationString());
            holder.songId = song.getId();

            // Replaced on each bind, so the click always plays the song now bound to the row. The
            // song is chosen by its id, not its position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MusicService.getMusicPlayer().setSong(song.getId());
                }
            });

            // With currentSongLongId 42, the row whose songId is 42 gets the accent title and a
            // visible marker, and every other row gets normal text and a hidden marker. Both
            // branches set both values, so a recycled holder never keeps an old marker.
            if (holder.songId == currentSongLongId) {
                holder.title.setTextColor(ThemeEngine.accentColor());
                holder.nowPlaying.setVisibility(View.VISIBLE);
            } else {
                holder.title.setTextColor(ThemeEngine.getTextColor());
                holder.nowPlaying.setVisibility(View.GONE);
            }
            holder.subtitle.setTextColor(ThemeEngine.getSecondaryTextColor());
            holder.time.setTextColor(ThemeEngine.getSecondaryTextColor());
        }

        @Override
        public int getItemCount() {
            return playlist.size();
        }

        /**
         * Looks up the row's views once. songId is only meaningful after onBindViewHolder has run.
         */
        class PlayerViewHolder extends RecyclerView.ViewHolder {
            private final ImageView imageView;
            private final TextView title;
            private final TextView subtitle;
            private final TextView time;
            private final ImageView nowPlaying;
            private final LinearLayout foregroundLayout;
            private long songId;

            PlayerViewHolder(View v) {
                super(v);
                imageView = v.findViewById(R.id.listIcon);
                title = v.findViewById(R.id.listTitle);
                subtitle = v.findViewById(R.id.listSubTitle);
                time = v.findViewById(R.id.listTime);
                nowPlaying = v.findViewById(R.id.list_now_playing);
                foregroundLayout = v.findViewById(R.id.item_player_layout);
                // Painted once, when the holder is created. During a swipe only this layout is
                // moved, as onChildDraw shows.
                foregroundLayout.setBackgroundColor(ThemeEngine.backgroundColor());
            }

            @Override
            @NonNull
            public String toString() {
                // Produces "artist - title" for the Snackbar shown after a swipe.
                return subtitle.getText() + " - " + title.getText();
            }
        }

    }

    private final ItemTouchHelper.Callback ithCallback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Rows can be dragged up and down. They can be swiped only toward the start edge, and
            // a swipe ends in onSwiped.
            int dragFlag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            int swipeFlag = ItemTouchHelper.START;
            return makeFlag(ACTION_STATE_DRAG, dragFlag) | makeFlag(ACTION_STATE_SWIPE, swipeFlag);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Both positions are read before anything changes. The service swaps first, and the
            // adapter is told afterwards, so the list matches the queue.
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();
            MusicService.getMusicPlayer().swapSongs(from, to);
            playerAdapter.notifyItemMoved(from, to);
            currentSongListId = App.getPlayer().getCurrentSecretSongId();
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int swipeDir) {
            // Removing the last song would leave the queue empty. Instead the screen is closed and
            // the player is reset.
            if (playlist.size() == 1) {
                getActivity().onBackPressed();
                MusicService.getMusicPlayer().resetPlayer();
            } else {
                final int position = viewHolder.getAdapterPosition();
                // Song and position are kept so the undo action can put the same song back at the
                // same index.
                final Song deletedSong = App.getPlayer().getPlayList().get(position);

                MusicService.getMusicPlayer().removeSong(position);
                playerAdapter.notifyItemRemoved(position);
                currentSongListId = App.getPlayer().getCurrentSecretSongId();

                PlayerAdapter.PlayerViewHolder holder = ((PlayerAdapter.PlayerViewHolder) viewHolder);

                // The undo inserts through the service first and then notifies the adapter. It
                // uses the same order as removal.
                Snackbar.make(root, "Removed \"" + holder.toString() + "\"", Snackbar.LENGTH_LONG).setAction(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MusicService.getMusicPlayer().insertSong(deletedSong, position);
                        playerAdapter.notifyItemInserted(position);
                        currentSongListId = App.getPlayer().getCurrentSecretSongId();
                    }
                }).show();
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Resets only the foreground layout, the same view that onChildDraw moved during a
            // swipe.
            LinearLayout foregroundLayout = ((PlayerAdapter.PlayerViewHolder) viewHolder).foregroundLayout;
            getDefaultUIUtil().clearView(foregroundLayout);
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // During a swipe only the foreground layout follows the finger, and the rest of the
            // item stays in place. A drag uses the default drawing, which moves the whole item.
            if (actionState == ACTION_STATE_SWIPE) {
                LinearLayout foregroundLayout = ((PlayerAdapter.PlayerViewHolder) viewHolder).foregroundLayout;
                getDefaultUIUtil().onDraw(c, recyclerView, foregroundLayout, dX, dY, actionState, isCurrentlyActive);
            } else
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void onChildDrawOver(@NonNull Canvas c, @NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Same split as onChildDraw: a swipe draws only the foreground layout, and anything
            // else gets the default behaviour.
            if (actionState == ACTION_STATE_SWIPE) {
                LinearLayout foregroundLayout = ((PlayerAdapter.PlayerViewHolder) viewHolder).foregroundLayout;
                getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundLayout, dX, dY, actionState, isCurrentlyActive);
            } else
                super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    };
}
