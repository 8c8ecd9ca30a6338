/*
 * Stand-in for the system's media session service, which Robolectric lacks (its MediaController
 * sends a media key into a binder that goes nowhere): a media key dispatched through a session's
 * MediaController (as MediaButtonReceiver.handleIntent does) reaches that session as the system
 * hands it on, through the session's callback stub, so its callback gets it on its own handler.
 * Registered as the shadows of MediaSession and MediaController in robolectric.properties.
 */
package com.norrora.leplayer.stubs;

import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class MediaButtons
{
    private static final Set<MediaSession> sessions = Collections.newSetFromMap(new WeakHashMap<>());

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession
    {
        @RealObject
        private MediaSession session;

        @Override
        @Implementation
        protected void __constructor__(Context context, String tag)
        {
            super.__constructor__(context, tag);
            sessions.add(session);
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController
    {
        @RealObject
        private MediaController controller;

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent)
        {
            for (MediaSession session : sessions)
            {
                if (session.getSessionToken() != controller.getSessionToken())
                    continue;
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), "onMediaButtonFromController",
                        ClassParameter.from(String.class, controller.getPackageName()),
                        ClassParameter.from(int.class, Process.myPid()),
                        ClassParameter.from(int.class, Process.myUid()),
                        ClassParameter.from(Intent.class, intent));
                return true;
            }
            return false;
        }
    }
}
