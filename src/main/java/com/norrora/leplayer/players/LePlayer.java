package com.norrora.leplayer.players;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.norrora.leplayer.R;
import com.norrora.leplayer.entities.AutoDJ;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.tools.MusicHandlerActivity;

/**
 * Base of the full screen players: starts an Auto DJ queue when opened with the "autoPlay" extra
 * and handles the previous and next buttons; the subclass handles the other buttons.
 */
public abstract class LePlayer extends MusicHandlerActivity implements View.OnClickListener {

    /**
     * Length of the Auto DJ queue, also for the service's own Auto DJ requests.
     */
    public static final int AUTO_DJ_LENGTH = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set by App for the "autoDJ" shortcut. The queue is built here, before the subclass sets
        // its content, so the player pages find a current song; it is not built again when the
        // activity is recreated.
        if (savedInstanceState == null && getIntent().getBooleanExtra("autoPlay", false)) {
            AutoDJ.init(getContentResolver());
            MusicService.getMusicPlayer().setPlaylist(this, AUTO_DJ_LENGTH);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.player_prev:
                sendMediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                break;

            case R.id.player_next:
                sendMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
                break;
        }
    }

    /**
     * Sends the key as an ACTION_MEDIA_BUTTON broadcast limited to this package, as the mini
     * player does.
     */
    private void sendMediaButton(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        sendBroadcast(intent);
    }

    /**
     * Opens the player, sliding it up over the calling screen when that is an activity.
     */
    public static void startPlayerActivity(Context context) {
        context.startActivity(new Intent(context, PlayerNewRoot.class));
        if (context instanceof Activity)
            ((Activity) context).overridePendingTransition(R.anim.slide_up, R.anim.no_move);
    }
}
