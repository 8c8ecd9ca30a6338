/*
 * The start command: runs the app under Robolectric as a device would, from the launcher, on the
 * folder of .mp3 files given as -Dmusic (and a launcher shortcut's data as -Dshortcut), waits out
 * the splash, then prints the screen it landed on with its visible texts and writes a PNG of it
 * (-Dscreenshot, target/screen.png by default). With -Dlastfm=FOLDER the Last.fm stand-in answers
 * from that folder (see LastFmStub); without it Last.fm is unreachable. Run it with the README's
 * start command.
 */
package com.norrora.leplayer.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrora.leplayer.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws IOException
    {
        Device device = new Device(new File(System.getProperty("music", "music")));
        if (System.getProperty("lastfm") != null)
            LastFmStub.start(new File(System.getProperty("lastfm")));
        device.launch(App.class, System.getProperty("shortcut"));
        device.run(device.application.getResources().getInteger(com.norrora.leplayer.R.integer.splash_on_screen) + 1000);
        Activity screen = device.top();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : visibleTexts(screen.getWindow().getDecorView()))
            System.out.println("  " + text);
        File png = new File(System.getProperty("screenshot", "target/screen.png"));
        screenshot(screen, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** The texts a person sees on the view's tree, in layout order. */
    public static List<String> visibleTexts(View view)
    {
        List<String> texts = new ArrayList<>();
        if (!view.isShown())
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    public static void screenshot(Activity activity, File png) throws IOException
    {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
