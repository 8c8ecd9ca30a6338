/*
 * Builds the top-level settings list, opens the matching settings screen when a row is tapped, and
 * on Android O and later creates the notification channel "le_player_task_channel". Each row gets
 * a numeric id that onItemClick maps to an activity class. The channel is created here, on the
 * entry screen, ahead of the progress notifications that SettingsApp builds for the same channel
 * id.
 */
package com.norrora.leplayer.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.norrora.leplayer.R;
import com.norrora.leplayer.tools.SettingActivity;
import com.norrora.leplayer.tools.SettingList;

/**
 * Top-level settings screen listing the setting categories
 */
public class SettingState extends SettingActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        actionBar.setTitle(R.string.settings);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Unlike SettingsApp, no second argument is passed here, since this screen has only plain
        // navigation rows.
        adapter = new SettingList(this, null);
        // The first number is the row's setting id, the key onItemClick switches on; it is not the
        // row's position.
        adapter.addItem(this, 100, R.string.app, R.string.app_subtitle, R.drawable.leplayer_white);
        adapter.addItem(this, 101, R.string.theme, R.string.theme_subtitle, R.drawable.theme);
        adapter.addItem(this, 103, R.string.autoDJ, R.string.autoDJ_subtitle, R.drawable.auto_dj);
        adapter.addItem(this, 104, R.string.audio, R.string.audio_subtitle, R.drawable.music);
        adapter.addItem(this, 105, R.string.info, R.string.info_subtitle, R.drawable.info);

        adapter.useSuperTitles(true);
        listView.setAdapter(adapter);

        // NotificationChannel exists only from API 26, so older devices skip this block and post
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            CharSequence name = getString(R.string.notification_task);
            String description = getString(R.string.notification_task_descr);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("le_player_task_channel", name, importance);

            mChannel.setDescription(description);
            // Badge, sound, vibration and lights are all turned off because the task notifications
            // are refreshed once per item and would otherwise alert on every update.
            mChannel.setShowBadge(false);
            mChannel.setSound(null, null);
            mChannel.setVibrationPattern(null);
            mChannel.enableLights(false);

            mNotificationManager.createNotificationChannel(mChannel);
        }

        // The content view is set only after the adapter is attached to listView.
        setContentView(layout);
    }

    /**
     * React to user clicks on the list items
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id)
    {
        Intent i;
        Class myclass;
        // The setting id is looked up from the position. For example, the row added with id 103
        // opens SettingsAutoDJ. The default branch catches 105 (info) and any other id.
        switch (adapter.getSettingViewId(position))
        {
            case 100:
                myclass = SettingsApp.class;
                break;
            case 101:
                myclass = SettingsTheme.class;
                break;
            case 102:
                myclass = SettingsPlayer.class;
                break;
            case 103:
                myclass = SettingsAutoDJ.class;
                break;
            case 104:
                myclass = SettingsAudio.class;
                break;
            default:
                myclass = SettingsInfo.class;
        }
        i = new Intent(this, myclass);
        startActivity(i);
    }

}
