/*
 * Stand-in for the parts of an Android device that Robolectric, the app's host here, leaves out:
 * its media library (MediaStoreStub, filled by MediaScannerStub from a folder of .mp3 files), and
 * the system's work when the app calls startService, stopService, startActivity or
 * startActivities (Robolectric only records those calls: here the service or activity is created
 * and run, and the activity stack is paused, resumed and finished as on a device). It also answers
 * the storage permission request as a user would.
 */
package com.norrora.leplayer.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.norrora.leplayer.entities.AutoDJ;
import com.norrora.leplayer.entities.SongCollection;
import com.norrora.leplayer.music.MusicPlayer;
import com.norrora.leplayer.music.MusicService;
import com.norrora.leplayer.tools.BitmapTools;
import com.norrora.leplayer.tools.MusicHandlerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Device
{
    private static final long STEP_MS = 50;

    public final Application application = RuntimeEnvironment.getApplication();
    public final MediaStoreStub mediaStore;
    private final ShadowApplication system = shadowOf(application);
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents for other apps (the store, the system settings, speech recognition), as they were sent. */
    public final List<Intent> outside = new ArrayList<>();
    private int startId;

    /** A device whose media library holds the .mp3 files under musicFolder, storage access granted. */
    public Device(File musicFolder) throws IOException
    {
        // Frames come every 16 ms as the clock moves, as on a 60 Hz screen; by default Robolectric
        // moves the clock itself on each frame, so the app's self-reposting frame loops never end.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        newProcess();
        mediaStore = MediaStoreStub.install();
        MediaScannerStub.scan(application, musicFolder);
        VideoOutput.scanClips(application);
        AudioOutput.install(application);
        setStoragePermission(true);
        // No Last.fm until a LastFmStub is started: no request leaves this machine.
        LastFmStub.noService();
    }

    /**
     * The app starts in a new process, as on a device after a reboot: Robolectric keeps the app's
     * static fields from one test to the next, so its caches and its player are set back here.
     */
    private static void newProcess()
    {
        ReflectionHelpers.setStaticField(SongCollection.class, "artists", null);
        ReflectionHelpers.setStaticField(SongCollection.class, "songs", null);
        ReflectionHelpers.setStaticField(SongCollection.class, "dataAvailable", 0);
        ReflectionHelpers.setStaticField(AutoDJ.class, "artists", null);
        ReflectionHelpers.setStaticField(AutoDJ.class, "playList", null);
        ReflectionHelpers.setStaticField(MusicService.class, "musicPlayer", null);
        ReflectionHelpers.setStaticField(MusicService.class, "musicFX", null);
        ReflectionHelpers.setStaticField(BitmapTools.class, "rs", null);
        MusicPlayer.forcePrevious = false;
        MusicHandlerActivity.firstStart = true;
    }

    public void setStoragePermission(boolean granted)
    {
        if (granted)
            system.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        else
            system.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Opens the app as the launcher does, with the intent's data (a shortcut's) when not null. */
    public Activity launch(Class<? extends Activity> launcher, String data)
    {
        Intent intent = new Intent(application, launcher).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (data != null)
            intent.setAction(Intent.ACTION_VIEW).setData(android.net.Uri.parse(data));
        return start(intent);
    }

    /** Starts an activity over the current one, as the system does for startActivity. */
    public Activity start(Intent intent)
    {
        intent.setFlags(0);
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null)
            below.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        stack.add(controller);
        controller.setup();
        // The shown window gets the input focus after its first layout, as on a device.
        Activity shown = controller.get();
        View decor = shown.getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!shown.isFinishing())
                    decor.dispatchWindowFocusChanged(true);
            }
        });
        if (below != null && !below.get().isFinishing())
            below.stop();
        settle();
        return top();
    }

    /** The user's answer to the last permission request of the top activity. */
    public void answerPermissionRequest(boolean grant)
    {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
        {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // After one refusal a device explains before asking again.
            shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[i], !grant);
        }
        setStoragePermission(grant);
        // As the system's permission screen does when it returns: the activity's own dispatch,
        // which also ends the pending request so that the app may ask again.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        settle();
    }

    /** Lets time pass on the main thread, the system handling what the app asks of it meanwhile. */
    public void run(long millis)
    {
        for (long passed = 0; passed < millis; passed += STEP_MS)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            if (top() != null)
                VideoOutput.frame(top());
            AudioOutput.capture();
            settle();
        }
    }

    /** Handles the services and activities started or stopped and the activities finished. */
    public void settle()
    {
        boolean changed = true;
        while (changed)
        {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = system.getNextStartedService()) != null)
            {
                changed = true;
                ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
                if (service == null)
                {
                    service = Robolectric.buildService(serviceClass(intent), intent).create();
                    services.put(intent.getComponent().getClassName(), service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            while ((intent = system.getNextStoppedService()) != null)
            {
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null)
                {
                    changed = true;
                    service.destroy();
                }
            }
            List<Intent> started = new ArrayList<>();
            while ((intent = system.getNextStartedActivity()) != null)
                started.add(0, intent);
            for (Intent next : started)
            {
                changed = true;
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(application.getPackageName()))
                    outside.add(next);
                else
                    start(next);
            }
            changed |= finishActivities();
        }
    }

    private boolean finishActivities()
    {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0 && i < stack.size(); i--)
        {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (!controller.get().isFinishing())
                continue;
            changed = true;
            stack.remove(i);
            boolean wasTop = i == stack.size();
            boolean affinity = wasTop && TaskActivityShadow.finishedAffinity(controller.get());
            controller.pause();
            if (wasTop && !affinity && !stack.isEmpty())
                stack.get(stack.size() - 1).restart().resume();
            controller.stop().destroy();
            // finishAffinity: the activities below it in the task, all stopped, are finished too.
            while (affinity && !stack.isEmpty())
                stack.remove(stack.size() - 1).destroy();
        }
        return changed;
    }

    public Activity top()
    {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass)
    {
        ServiceController<? extends Service> service = services.get(serviceClass.getName());
        return service == null ? null : (T) service.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent)
    {
        return (Class<? extends Activity>) load(intent);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent)
    {
        return (Class<? extends Service>) load(intent);
    }

    private static Class<?> load(Intent intent)
    {
        try
        {
            return Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException("No such component: " + intent.getComponent(), e);
        }
    }
}
