/*
 * Stand-in for the device's video path, which Robolectric lacks: its media framework knows the
 * app's .mp4 clips (raw resources) with their length, read from each clip's movie header, so that
 * Robolectric's MediaPlayer plays them; and its display renderer draws the window on screen at
 * each frame (Robolectric draws none, so view animations would never run) and gives each
 * TextureView on screen its surface once the view has been laid out (Robolectric's TextureView
 * never gets one).
 */
package com.norrora.leplayer.stubs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class VideoOutput
{
    /** Makes each .mp4 raw resource of the app playable under its android.resource URI. */
    public static void scanClips(Context context) throws IOException
    {
        Class<?> raw;
        try
        {
            raw = Class.forName(context.getPackageName() + ".R$raw");
        }
        catch (ClassNotFoundException e)
        {
            return; // an app without raw resources
        }
        for (Field field : raw.getFields())
        {
            if (!Modifier.isStatic(field.getModifiers()))
                continue;
            int id;
            try
            {
                id = field.getInt(null);
            }
            catch (IllegalAccessException e)
            {
                continue;
            }
            long millis;
            try (InputStream in = context.getResources().openRawResource(id))
            {
                millis = mp4Length(new DataInputStream(in));
            }
            if (millis < 0)
                continue;
            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri),
                    new ShadowMediaPlayer.MediaInfo((int) millis, 0));
        }
    }

    /** The length in ms from the movie header (moov/mvhd) of an ISO media file, or -1. */
    private static long mp4Length(DataInputStream in) throws IOException
    {
        while (true)
        {
            long size;
            int type;
            try
            {
                size = in.readInt() & 0xFFFFFFFFL;
                type = in.readInt();
            }
            catch (java.io.EOFException e)
            {
                return -1;
            }
            if (type == box("moov"))
                continue; // its boxes follow
            if (type == box("mvhd"))
            {
                int version = in.readUnsignedByte();
                in.skipBytes(3);
                in.skipBytes(version == 1 ? 16 : 8);
                long timescale = in.readInt() & 0xFFFFFFFFL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                return duration * 1000 / timescale;
            }
            if (size < 8)
                return -1;
            in.skipBytes((int) (size - 8));
        }
    }

    private static int box(String name)
    {
        return (name.charAt(0) << 24) | (name.charAt(1) << 16) | (name.charAt(2) << 8) | name.charAt(3);
    }

    private static Bitmap screen;

    /**
     * A frame of the activity's window: it is drawn at the frame's time, and each shown, laid out
     * TextureView without a surface gets its surface.
     */
    public static void frame(Activity activity)
    {
        View window = activity.getWindow().getDecorView();
        Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
        if (attachInfo == null || window.getWidth() == 0 || window.getHeight() == 0)
            return;
        if (screen == null || screen.getWidth() != window.getWidth() || screen.getHeight() != window.getHeight())
            screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        window.draw(new Canvas(screen));
        show(window);
    }

    private static void show(View view)
    {
        if (view instanceof TextureView)
        {
            TextureView texture = (TextureView) view;
            if (!texture.isAvailable() && texture.isShown() && texture.isAttachedToWindow() && texture.getWidth() > 0
                    && texture.getHeight() > 0)
            {
                SurfaceTexture surface = new SurfaceTexture(false);
                texture.setSurfaceTexture(surface);
                if (texture.getSurfaceTextureListener() != null)
                    texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
            }
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                show(((ViewGroup) view).getChildAt(i));
    }
}
