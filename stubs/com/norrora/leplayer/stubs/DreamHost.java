/*
 * Stand-in for the system's dream manager, which Robolectric lacks: it binds a DreamService, asks
 * it to attach as the system does (IDreamService.attach), opens the DreamActivity that the dream
 * asks for (the window the dream's views live in) and shows it, so that the dream's own
 * onAttachedToWindow and onDreamingStarted run as on a device. While the window is attached it is
 * redrawn on each frame where it changed, as the system's renderer does (Robolectric draws no
 * window, so view animations would never move on). The player's events reach the dream as the
 * broadcasts that Device.run delivers.
 */
package com.norrora.leplayer.stubs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.Choreographer;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class DreamHost
{
    /** Starts dreaming with the dream service dreamClass, as the system does when the screen saver starts. */
    public static <T extends DreamService> T dream(Device device, Class<T> dreamClass) throws Exception
    {
        Intent bind = new Intent(DreamService.SERVICE_INTERFACE).setClassName(device.application, dreamClass.getName());
        T dream = Robolectric.buildService(dreamClass, bind).create().get();
        // The dream asks the dream manager to open its window (startDreamActivity).
        List<Intent> windows = new ArrayList<>();
        ReflectionHelpers.setField(DreamService.class, dream, "mDreamManager", Proxy.newProxyInstance(
                IDreamManager.class.getClassLoader(), new Class<?>[]{IDreamManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startDreamActivity"))
                        windows.add((Intent) args[0]);
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        IDreamService service = IDreamService.Stub.asInterface(dream.onBind(bind));
        service.attach(new Binder(), false, false, new IRemoteCallback.Stub()
        {
            @Override
            public void sendResult(Bundle data)
            {
            }
        });
        device.settle();
        Robolectric.buildActivity(DreamActivity.class, windows.get(0)).setup();
        // The window is attached on the next frame.
        device.run(50);
        display(dream.getWindow().getDecorView());
        return dream;
    }

    /** Draws the window on each frame where it changed while it is attached, with that frame's drawing time. */
    private static void display(View window)
    {
        Canvas screen = new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888));
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback()
        {
            @Override
            public void doFrame(long frameTimeNanos)
            {
                if (!window.isAttachedToWindow())
                    return;
                ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", frameTimeNanos / 1000000);
                if (window.isDirty())
                    window.draw(screen);
                Choreographer.getInstance().postFrameCallback(this);
            }
        });
    }
}
