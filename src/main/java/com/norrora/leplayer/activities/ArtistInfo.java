package com.norrora.leplayer.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrora.leplayer.R;
import com.norrora.leplayer.tools.APIHelper;
import com.norrora.leplayer.tools.BitmapManager;
import com.norrora.leplayer.tools.DatabaseUtilities;
import com.norrora.leplayer.tools.MusicHandlerActivity;
import com.norrora.leplayer.tools.ThemeEngine;

import java.util.Locale;

/**
 * Shows one artist, named by the "artistName" extra: its picture and name, its bio and up to three
 * tags. Those come from the info cached in the database while it is fresh, else from Last.fm
 * (cached again when it answers); an artist Last.fm does not know keeps them empty.
 */
public class ArtistInfo extends MusicHandlerActivity implements APIHelper.TaskComplete {

    /**
     * Cached info older than a week is fetched again.
     */
    private static final long INFO_MAX_AGE = 7L * 24 * 60 * 60 * 1000;

    private String artistName;
    private String lang;
    private TextView tags;
    private TextView bio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeEngine.paintWindow(this);
        setContentView(R.layout.activity_artist_info);

        artistName = getIntent().getStringExtra("artistName");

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

        tags = findViewById(R.id.artist_info_tags);
        tags.setTextColor(ThemeEngine.getSecondaryTextColor());

        bio = findViewById(R.id.artist_info_bio);
        bio.setTextColor(ThemeEngine.getTextColor());

        // The info is cached per language, the one Last.fm is asked for.
        lang = Locale.getDefault().getLanguage();
        String[] info = DatabaseUtilities.readInfo(this, artistName, lang);
        if (info != null)
            showInfo(info);
        long age = DatabaseUtilities.getInfoFreshness(this, artistName, lang);
        if (info == null || age < 0 || age > INFO_MAX_AGE)
            new APIHelper(this, APIHelper.MODE_INFO, artistName, lang).execute();
    }

    /**
     * The bio at index 0 and the tags after it, as APIHelper gives them and readInfo returns them.
     * Null when Last.fm does not know the artist or cannot be reached: what is shown stays.
     */
    @Override
    public void onTaskComplete(int mode, Object[] result) {
        if (result == null)
            return;
        showInfo(result);
        DatabaseUtilities.writeInfo(this, artistName, lang, result);
    }

    private void showInfo(Object[] info) {
        bio.setText((String) info[0]);
        StringBuilder list = new StringBuilder();
        for (int i = 1; i < info.length; i++)
            list.append(i > 1 ? ", " : "").append(info[i]);
        tags.setText(list);
    }
}
