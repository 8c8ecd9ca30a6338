package com.norrora.leplayer.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrora.leplayer.R;
import com.norrora.leplayer.tools.BitmapManager;
import com.norrora.leplayer.tools.MusicHandlerActivity;
import com.norrora.leplayer.tools.ThemeEngine;

/**
 * Shows one artist, named by the "artistName" extra: its picture and name. The bio and tags views
 * stay empty here.
 */
public class ArtistInfo extends MusicHandlerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeEngine.paintWindow(this);
        setContentView(R.layout.activity_artist_info);

        String artistName = getIntent().getStringExtra("artistName");

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(ThemeEngine.actionColor()));
        miniPlayer = findViewById(R.id.mini_player);

        // The stored picture, or the default artist picture, decoded at the screen width.
        ImageView picture = findViewById(R.id.artist_info_picture);
        picture.setImageBitmap(BitmapManager.getArtistPicture(this, artistName, true, false,
                getResources().getDisplayMetrics().widthPixels));

        TextView name = findViewById(R.id.artist_info_name);
        name.setText(artistName);
        name.setTextColor(ThemeEngine.getTextColor());

        TextView tags = findViewById(R.id.artist_info_tags);
        tags.setTextColor(ThemeEngine.getSecondaryTextColor());

        TextView bio = findViewById(R.id.artist_info_bio);
        bio.setTextColor(ThemeEngine.getTextColor());
    }
}
