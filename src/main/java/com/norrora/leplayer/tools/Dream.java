/*
 * Abstract base for a display built by subclasses. They supply the view from initView and react to
 * dreamStarted, to periodic update calls carrying a countdown, to player events and to song
 * changes. Through their DreamInterface they pull settings, bitmaps, battery level, screen size
 * and button broadcasts. The constructor reads the four timing constants once from integer
 * resources.
 */
package com.norrora.leplayer.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.Song;

public abstract class Dream {

    protected DreamInterface dreamInterface;
    protected View dreamView;
    protected long timer;
    protected int state;
    protected final int TRANSITION_DELAY, ANIMATION, ANIMATION_FAST, REFRESH_DELAY;

    public Dream(Context context, DreamInterface dreamInterface) {
        TRANSITION_DELAY = context.getResources().getInteger(R.integer.dream_shared_transition_delay);
        ANIMATION = context.getResources().getInteger(R.integer.dream_shared_animation);
        ANIMATION_FAST = context.getResources().getInteger(R.integer.dream_shared_animation_fast);
        REFRESH_DELAY = context.getResources().getInteger(R.integer.dream_shared_refresh);
        this.dreamInterface = dreamInterface;
    }

    public abstract View initView(Context context);

    public abstract void dreamStarted();

    public abstract void update(long timeTillDream);

    public abstract void onPlayerEvent(Song song, int event);

    public abstract void updateView(Song song);

    /**
     * After this call, subclass code that touches dreamInterface or dreamView sees null.
     */
    public void disposeDream() {
        dreamView = null;
        dreamInterface = null;
    }

    public interface DreamInterface {
        PreferenceTool getSettings();

        Bitmap requestAlbumArt();

        Bitmap requestArtistPicture();

        Bitmap requestBlurryArt(Bitmap input);

        int requestBatteryLevel();

        void sendButtonBroadcast(int button);

        int getScreenWidth();

        int getScreenHeight();
    }
}
