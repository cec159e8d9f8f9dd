/*
 * Writes a registered audio cache index to private app storage from an IntentService that runs in
 * the foreground. onStartCommand shows the shared cache notification before passing the intent on
 * to the worker thread. onHandleIntent looks the map up in AudioCacheService by the FILENAME
 * extra, writes it with save, and answers with a local broadcast ending in SAVED or ERROR that
 * carries only the file name. save is static so the updater can write maps that are not
 * registered.
 */
package com.mivorio.dev842139.app1074727;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes the cache map registered as FILENAME to the app's private file of that name; broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1074727.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started as a foreground service
        startForeground(R.id.audio_cache_save_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** What the cache's foreground services show while they work. */
    static android.app.Notification notification(Context context)
    {
        // Posts on channel "audio_cache"; on Android O and later that channel must exist for the
        // notification to show.
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR covers both a name with no registered map and a write that failed.
        String result = "ERROR";
        if (map != null)
        {
            try
            {
                save(this, fileName, map);
                result = "SAVED";
            }
            catch (IOException e)
            {
            }
        }
        final Intent reply = new Intent("com.mivorio.dev842139.app1074727.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static void save(Context context, String fileName, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE replaces any earlier contents; closing the stream in try-with-resources
        // flushes the buffer, even when writeTo throws.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, MODE_PRIVATE))))
        {
            map.writeTo(out);
        }
    }
}
