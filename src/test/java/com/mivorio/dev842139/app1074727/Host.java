package com.mivorio.dev842139.app1074727;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The app in its host, as Android would run it: the manifest's launcher activity, the AudioService it binds
 * (every track lasts TRACK_MILLIS), and each service it starts, run in turn once the main thread is idle.
 * AsyncTasks run their background part at once; their results arrive through the main thread.
 */
final class Host implements AutoCloseable
{
    static final int TRACK_MILLIS = 125_000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    ActivityController<? extends Activity> controller;

    Host() throws Exception
    {
        close();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
    }

    /** Ends the process: the receivers registered with LocalBroadcastManager go with it. */
    @Override
    public void close() throws Exception
    {
        final Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Launches the launcher activity whose class name ends with screen (the first one when screen is null). */
    Host launch(String screen) throws Exception
    {
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        final List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo info : found)
        {
            if (screen != null && !info.activityInfo.name.endsWith("." + screen)) continue;
            final Intent intent = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            controller = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent);
            controller.setup();
            return run();
        }
        throw new AssertionError("no launcher activity " + screen + " in " + found);
    }

    /** Runs what is posted to the main thread and the services started meanwhile, until nothing is left. */
    Host run() throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioService.class)
            {
                audio.onStartCommand(intent, 0, 1);
            }
            else if (IntentService.class.isAssignableFrom(type))
            {
                final Service service = Robolectric.buildService(type, intent).create().get();
                final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            }
            else
            {
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return this;
    }
}
