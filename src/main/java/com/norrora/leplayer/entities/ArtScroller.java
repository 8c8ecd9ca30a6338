/*
 * Shows album covers from the player's playlist as a horizontal strip of 13 views centred on the
 * current song, which the user can drag to pick another song. init builds the views and a
 * constraint chain around the middle view. onScroll turns drag distance into an offset, and
 * setViewsSize walks outward from the middle, giving each view a position and a size that shrinks
 * with distance. After a drag, update60 sends a skip command when a side cover ends up near the
 * centre and eases the offset back toward zero. updateUI reloads the covers after a song change
 * and sets an offset from which the strip glides into place. Bitmaps come from a 17-entry buffer
 * looked up by album title.
 */
package com.norrora.leplayer.entities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import com.norrora.leplayer.App;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.tools.BitmapManager;

import java.util.ArrayList;

import static android.support.constraint.ConstraintSet.BOTTOM;
import static android.support.constraint.ConstraintSet.END;
import static android.support.constraint.ConstraintSet.START;
import static android.support.constraint.ConstraintSet.TOP;

public class ArtScroller extends ConstraintLayout implements GestureDetector.OnGestureListener {
    /**
     * Index IMAGE_COUNT / 2, which is 6, is the centre view and shows the current song.
     */
    private final int IMAGE_COUNT = 13;
    /**
     * The screen width is divided by this to get the smallest cover size.
     */
    private final int VISIBLE_IMAGE = 7;
    /**
     * Holds eight covers on each side of the current song, two more on each side than the views
     * show.
     */
    private final int BUFFER_SIZE = 17;

    private AlbumView[] imageViews;
    private GestureDetector gestureDetector;
    private ConstraintLayout constraintLayout;

    /**
     * onScroll sets userTouched; the first update60 call made while no scroll is in progress reads
     * it and then clears it. isScrolling lasts from the first onScroll until the finger lifts.
     */
    private boolean userTouched;
    private boolean isScrolling;
    /**
     * Set when update60 sends a skip command and cleared at the end of updateUI.
     */
    private boolean switchByScroll;

    private ArrayList<Song> playlist;
    private BitmapBuffer buffer;
    /**
     * Playlist index of the song in the centre view; updateUI compares it with the player's new
     * index to find how far to move.
     */
    private int currentSongId;

    /**
     * Horizontal shift of the strip in pixels. Drags add to it and update60 decays it; it drives
     * the centre view's margins and, through setViewsSize, every view's size.
     */
    private float offset;
    private int margin;
    private int sizeMax;
    private int sizeMin;
    private int screenWidth;
    /**
     * Distance from the centre beyond which a cover stays at sizeMin.
     */
    private int bound;

    public ArtScroller(Context context) {
        super(context);
        init(context);
    }

    public ArtScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ArtScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        this.playlist = App.getPlayer().getPlayList();
        this.imageViews = new AlbumView[IMAGE_COUNT];

        // The view has no parent during construction, so the root view is the scroller itself, and
        // the covers are added to and constrained inside it.
        this.constraintLayout = (ConstraintLayout) this.getRootView();
        ConstraintSet constraintSet = new ConstraintSet();

        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // For a 1080 px wide screen, sizeMin is 154, sizeMax is 270 and bound is 540; the 40 dp
        // margin is converted to pixels.
        this.sizeMin = screenWidth / VISIBLE_IMAGE;
        this.sizeMax = screenWidth / 4;
        this.bound = 2 * sizeMax;
        this.margin = App.dpToPx(40.0f);
        this.currentSongId = App.getPlayer().getCurrentSongId();

        // Start 6 songs before the current one, wrapping to the end as many times as a playlist
        // shorter than 6 songs needs.
        int i = currentSongId - IMAGE_COUNT / 2;
        int size = playlist.size();
        while (i < 0)
            i += size;

        // The buffer is filled before the views are created so that each view can take its cover
        // from it by album title.
        this.buffer = new BitmapBuffer(context, size);

        for (int j = 0; j < this.imageViews.length; j++) {
            this.imageViews[j] = new AlbumView(context);
            this.imageViews[j].setId(View.generateViewId());
            this.imageViews[j].setElevation(1.0f);
            this.imageViews[j].setOutlineProvider(ViewOutlineProvider.BOUNDS);

            // Only the centre view starts at full size; the others start at the minimum.
            int localSize = (j == IMAGE_COUNT / 2 ? sizeMax : sizeMin);
            this.imageViews[j].setImageBitmap(this.buffer.get(App.getPlayer().getSongAt(i).getAlbum()));
            this.imageViews[j].setLayoutParams(new LinearLayout.LayoutParams(localSize, localSize));

            this.constraintLayout.addView(this.imageViews[j], j);
            // Advances to the next playlist index, wrapping from the last song back to 0.
            i = (i != size - 1 ? i + 1 : 0);
        }

        // The existing constraints are cloned so the new connections add to them. The centre cover
        // is tied to all four parent edges, which centres it.
        constraintSet.clone(this.constraintLayout);
        constraintSet.connect(
                this.imageViews[IMAGE_COUNT / 2].getId(), TOP,
                this.constraintLayout.getId(), TOP
        );
        constraintSet.connect(
                this.imageViews[IMAGE_COUNT / 2].getId(), START,
                this.constraintLayout.getId(), START
        );
        constraintSet.connect(
                this.imageViews[IMAGE_COUNT / 2].getId(), BOTTOM,
                this.constraintLayout.getId(), BOTTOM
        );
        constraintSet.connect(
                this.imageViews[IMAGE_COUNT / 2].getId(), END,
                this.constraintLayout.getId(), END
        );
        // Each left-half cover is centred vertically, and its end is tied, with the margin, to the
        // start of its right neighbour, so the chain grows leftward from the centre.
        for (int j = 0; j < this.imageViews.length / 2; j++) {
            constraintSet.connect(
                    this.imageViews[j].getId(), TOP,
                    this.constraintLayout.getId(), TOP
            );
            constraintSet.connect(
                    this.imageViews[j].getId(), BOTTOM,
                    this.constraintLayout.getId(), BOTTOM
            );
            constraintSet.connect(
                    this.imageViews[j].getId(), END,
                    this.imageViews[j + 1].getId(), START,
                    margin
            );
        }
        // The right half mirrors the left: each cover's start is tied to the end of its left
        // neighbour.
        for (int j = this.imageViews.length / 2 + 1; j < IMAGE_COUNT; j++) {
            constraintSet.connect(
                    this.imageViews[j].getId(), TOP,
                    this.constraintLayout.getId(), TOP
            );
            constraintSet.connect(
                    this.imageViews[j].getId(), BOTTOM,
                    this.constraintLayout.getId(), BOTTOM
            );
            constraintSet.connect(
                    this.imageViews[j].getId(), START,
                    this.imageViews[j - 1].getId(), END,
                    margin
            );
        }

        constraintSet.applyTo(this.constraintLayout);

        // Consumes every touch on the strip and forwards it to the GestureDetector. Lifting the
        // finger clears isScrolling, which lets update60 act on the release.
        mGestureListener = (v, event) -> {
            gestureDetector.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_UP && isScrolling) {
                isScrolling = false;
            }
            return true;
        };
        this.gestureDetector = new GestureDetector(context, this);
        this.constraintLayout.setOnTouchListener(mGestureListener);
    }

    private View.OnTouchListener mGestureListener;

    /**
     * Does nothing while a drag is in progress. On the first call after a drag, any side cover
     * whose position lies within sizeMax of the centre asks MusicService to skip by its distance
     * from the middle; for example, cover 8 skips by 2. The offset then shrinks by 5% per call and
     * snaps to 0 once it is below 5 px, so 100 becomes 95 and then 90.25, and repeated calls ease
     * the strip back to rest.
     */
    public void update60(Context context) {
        if (!isScrolling) {
            for (int i = 0; userTouched && i < IMAGE_COUNT; i++) {
                if (i != IMAGE_COUNT / 2 && (Math.abs(this.imageViews[i].positionX) < sizeMax)) {
                    switchByScroll = true;
                    Intent intent = new Intent(context, MusicService.class);
                    intent.setAction("com.norrora.leplayer.MusicService.player_command");
                    intent.putExtra("skipBy", i - IMAGE_COUNT / 2);
                    context.startService(intent);
                }
            }

            if (this.offset != 0) {
                if (Math.abs(this.offset) < 5)
                    this.offset = 0;
                else
                    this.offset *= 0.95f;
                // Moves the centre cover first; setViewsSize then derives every other cover's size
                // and position from the same offset.
                this.imageViews[IMAGE_COUNT / 2].applyOffset();

                this.setViewsSize();
            }

            this.userTouched = false;
        }
    }

    public void updateUI(Context context, int songDirection) {
        // Only song changes move the scroller
        if (songDirection != MusicService.FLAG_NEXT && songDirection != MusicService.FLAG_PREV)
            return;

        // The raw delta ignores wrap-around, so it is corrected using the direction code: moving
        // forward across the end of the list, e.g. from song 9 to 0 in 10, gives -9 and is
        // corrected to +1, as from song 2 to 0 in 3 gives -2.
        int delta = App.getPlayer().getCurrentSongId() - currentSongId;
        currentSongId = App.getPlayer().getCurrentSongId();

        int size = playlist.size();

        if (delta < 0 && songDirection == MusicService.FLAG_NEXT)
            delta += size;
        else if (delta > 0 && songDirection == MusicService.FLAG_PREV)
            delta -= size;

        // currentSongId has already been updated at this point, so shift computes its playlist
        // indexes around the new song.
        this.buffer.shift(context, delta);

        // Each view shows the song at its distance from the new centre. The indexes are wrapped by
        // repeated addition or subtraction, so playlists shorter than 13 songs repeat across the
        // strip.
        for (int i = 0; i < IMAGE_COUNT; i++) {
            int rawIndex = currentSongId - IMAGE_COUNT / 2 + i;
            while (rawIndex < 0)
                rawIndex += size;
            while (rawIndex >= size)
                rawIndex -= size;
            this.imageViews[i].setImageBitmap(this.buffer.get(App.getPlayer().getSongAt(rawIndex).getAlbum()));
        }

        // Shifts the strip back by the distance the covers just jumped: for each song of delta, up
        // to six steps, it adds both neighbouring sizes plus two margins. update60 then decays
        // this offset, so the covers glide toward the centre instead of jumping.
        if (delta > 0) {
            for (int i = IMAGE_COUNT / 2; i < IMAGE_COUNT - 1 && i < delta + IMAGE_COUNT / 2; i++)
                this.offset -=
                        this.imageViews[i + 1].size + this.margin * 2 + this.imageViews[i].size;
        } else if (delta < 0) {
            for (int i = IMAGE_COUNT / 2; i >= 0 && i > delta + IMAGE_COUNT / 2; i--)
                this.offset +=
                        this.imageViews[i + 1].size + this.margin * 2 + this.imageViews[i].size;
        }

        this.setViewsSize();

        this.switchByScroll = false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // GestureDetector reports distanceX as the previous x minus the current x, so a 10 px
        // leftward drag adds 20 to the offset.
        this.offset += 2 * distanceX;
        this.imageViews[IMAGE_COUNT / 2].applyOffset();

        this.setViewsSize();

        isScrolling = true;
        userTouched = true;

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(
            MotionEvent e1,
            MotionEvent e2,
            float velocityX,
            float velocityY
    ) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Walks outward from the centre. Each left cover's offset is its right neighbour's offset plus
     * both covers' sizes and two margins, and each right cover's offset is its left neighbour's
     * minus the same sum. The size used for the cover being placed is the one from the previous
     * pass.
     */
    private void setViewsSize() {
        float tmpScroll = this.offset;
        this.imageViews[IMAGE_COUNT / 2].setSizeFromOffset(tmpScroll);
        for (int i = IMAGE_COUNT / 2 - 1; i >= 0; i--) {
            tmpScroll += (imageViews[i + 1].size + this.margin * 2 + imageViews[i].size);
            this.imageViews[i].setSizeFromOffset(tmpScroll);
        }
        tmpScroll = this.offset;
        for (int i = IMAGE_COUNT / 2 + 1; i < IMAGE_COUNT; i++) {
            tmpScroll -= (imageViews[i - 1].size + this.margin * 2 + imageViews[i].size);
            this.imageViews[i].setSizeFromOffset(tmpScroll);
        }
    }

    private class AlbumView extends AppCompatImageView {

        private int size;
        private int positionX;

        @Override
        @NonNull
        public String toString() {
            return "AlbumView{" +
                    "size=" + size +
                    ", positionX=" + positionX +
                    '}';
        }

        public AlbumView(Context context) {
            super(context);
        }

        private void setSizeFromOffset(float offset) {
            // The size falls linearly from sizeMax at the centre to sizeMin at bound. With bound
            // 540, sizeMax 270 and sizeMin 154, an offset of 270 gives 0.5 × 116 + 154 = 212.
            if (Math.abs(offset) > bound) {
                size = sizeMin;
            } else {
                size = (int) ((bound - Math.abs(offset)) / bound * (sizeMax - sizeMin) + sizeMin);
            }

            ConstraintLayout.LayoutParams params =
                    (ConstraintLayout.LayoutParams) this.getLayoutParams();
            // The offset is truncated to whole pixels and kept so update60 can test how close the
            // cover is to the centre.
            positionX = (int) offset;
            params.height = params.width = size;
            this.setLayoutParams(params);
        }

        /**
         * Both horizontal margins come from the scroller's shared offset, not from this view's own
         * position.
         */
        private void applyOffset() {
            ConstraintSet cs = new ConstraintSet();
            cs.clone(constraintLayout);
            cs.connect(this.getId(), START, constraintLayout.getId(), START, (int) -offset);
            cs.connect(this.getId(), END, constraintLayout.getId(), END, (int) offset);

            cs.applyTo(constraintLayout);
        }

    }

    private class BitmapBuffer {
        /**
         * Entries are kept in playlist order around the current song, so entry 8 is the centre.
         */
        private final ArrayList<Entry> buffer = new ArrayList<>(BUFFER_SIZE);

        private class Entry {
            private final String album;
            private final Bitmap bitmap;

            private Entry(String album, Bitmap bitmap) {
                this.album = album;
                this.bitmap = bitmap;
            }

            @Override
            @NonNull
            public String toString() {
                return album;
            }
        }

        /**
         * Loads covers for the songs from currentSongId - 8 to currentSongId + 8 at sizeMax,
         * wrapping the indexes around the playlist.
         */
        private BitmapBuffer(Context context, int size) {
            for (int i = 0; i < BUFFER_SIZE; i++) {
                int rawIndex = currentSongId - BUFFER_SIZE / 2 + i;
                while (rawIndex < 0)
                    rawIndex += size;
                while (rawIndex >= size)
                    rawIndex -= size;
                Bitmap bitmap = BitmapManager.getAlbumArt(
                        context,
                        App.getPlayer().getSongAt(rawIndex),
                        true,
                        sizeMax
                );
                this.buffer.add(new Entry(App.getPlayer().getSongAt(rawIndex).getAlbum(), bitmap));
            }
        }

        /**
         * Scans every entry and returns the bitmap of the last one whose album matches, or null
         * when none does. Songs that share an album therefore share its cover.
         */
        private Bitmap get(String albumTitle) {
            Bitmap bmp = null;
            for (Entry entry : buffer)
                if (entry.album.equals(albumTitle))
                    bmp = entry.bitmap;
            return bmp;
        }

        /**
         * A forward move slides the entries down by delta, walking from low to high so each source
         * is read before it is overwritten, and loads fresh covers into the last delta slots. For
         * example, delta 2 copies entry 2 into slot 0 and reloads slots 15 and 16. A backward move
         * walks from high to low and reloads the first -delta slots; with delta 0 every entry is
         * set to itself.
         */
        private void shift(Context context, int delta) {
            int rawIndex;
            if (delta > 0) {
                for (int i = 0; i < BUFFER_SIZE; i++) {
                    rawIndex = currentSongId - BUFFER_SIZE / 2 + i;
                    while (rawIndex < 0)
                        rawIndex += playlist.size();
                    while (rawIndex >= playlist.size())
                        rawIndex -= playlist.size();
                    if (i >= BUFFER_SIZE - delta) {
                        Bitmap bmp = BitmapManager.getAlbumArt(
                                context,
                                App.getPlayer().getSongAt(rawIndex),
                                true,
                                -1
                        );
                        this.buffer.set(
                                i,
                                new Entry(App.getPlayer().getSongAt(rawIndex).getAlbum(), bmp)
                        );
                    } else {
                        this.buffer.set(i, this.buffer.get(i + delta));
                    }
                }
            } else {
                for (int i = BUFFER_SIZE - 1; i >= 0; i--) {
                    rawIndex = currentSongId - BUFFER_SIZE / 2 + i;
                    while (rawIndex < 0)
                        rawIndex += playlist.size();
                    while (rawIndex >= playlist.size())
                        rawIndex -= playlist.size();
                    if (i < -delta) {
                        Bitmap bmp = BitmapManager.getAlbumArt(
                                context,
                                App.getPlayer().getSongAt(rawIndex),
                                true,
                                -1
                        );
                        this.buffer.set(
                                i,
                                new Entry(App.getPlayer().getSongAt(rawIndex).getAlbum(), bmp)
                        );
                    } else {
                        this.buffer.set(i, this.buffer.get(i + delta));
                    }
                }
            }
        }

    }

}
