/*
 * Records a finished download in a stored cache index. For the SET_DOWNLOADED action it uses the
 * map registered under AUDIO_CACHE_FILENAME; failing that it loads the map from the file, and
 * failing that it starts an empty one. It then marks KEY as pinned and DOWNLOADED at PATH, writes
 * the map back with AudioCacheSaver.save, and broadcasts SAVED or ERROR with the request's extras.
 * The service runs in the foreground with the saver's notification.
 */
package com.mivorio.dev842139.app1074727;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is not the current one,
 * and saves that file; broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA = "com.mivorio.dev842139.app1074727.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started as a foreground service
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Other actions get no reply broadcast.
        if (!"com.mivorio.dev842139.app1074727.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A map loaded here is not registered, so the change is kept only in the file.
            if (map == null)
            {
                try
                {
                    map = AudioCacheLoader.load(this, fileName);
                }
                catch (FileNotFoundException e)
                {
                    // A missing file counts as an empty index; other read failures end in ERROR.
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            // Each setter makes KEY the most recently used entry, and on a full map adding KEY
            // evicts the eldest entry and deletes its file.
            map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
            result = "SAVED";
        }
        catch (IOException | IllegalArgumentException e)
        {
        }
        final Intent reply = new Intent("com.mivorio.dev842139.app1074727.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
