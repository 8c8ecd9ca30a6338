/*
 * Stand-in for the system's part of Activity.finishAffinity, for Device: Robolectric's own shadow
 * only marks the calling activity finished, while a device also finishes the activities below it
 * in the task that share its affinity (the app's activities all have the default one). This shadow
 * records the call, and Device then finishes the rest of its activity stack. robolectric.properties
 * installs it for every test.
 */
package com.norrora.leplayer.stubs;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class TaskActivityShadow extends ShadowActivity
{
    private boolean finishedAffinity;

    @Implementation
    protected void finishAffinity()
    {
        super.finishAffinity();
        finishedAffinity = true;
    }

    static boolean finishedAffinity(Activity activity)
    {
        Object shadow = Shadow.extract(activity);
        return shadow instanceof TaskActivityShadow && ((TaskActivityShadow) shadow).finishedAffinity;
    }
}
