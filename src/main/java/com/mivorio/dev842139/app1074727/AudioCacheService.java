/*
 * Keeps one active audio cache map for the service and hands the heavy work to other services
 * through intents: AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and FileDownloader. Four
 * inner receivers listen for their local broadcasts. They update the active map, the pending load
 * and save names, the set of downloads this service started and a download counter that keeps the
 * service in the foreground. The service then rebroadcasts the results under its own action names.
 * A static registry maps cache file names to maps, so a map can be found by name while only the
 * name travels in an intent. onCreate must run first, because it sets broadcastManager, which
 * every broadcast helper and receiver registration needs.
 */
package com.mivorio.dev842139.app1074727;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the service in two ways: bound clients through the ServiceBinder returned by
 * onBind, and started clients through the actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements PlaylistHolder {
    /**
     * Set only when the saver reports SAVED for the pending save. hasUnsavedChanges compares it
     * with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Bumped on every cache status change and after a load or merge completes, so that
     * saveIfChanged knows the map differs from the saved file.
     */
    private long lastChangeTime;
    /**
     * Obtained in onCreate. It posts progress updates under the same id that startForeground uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so each progress update changes only the text and progress of one
     * shared builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Goes up once per startForegroundNotification and down once per terminal event of a download
     * this service tracks. It is clamped at 0. When it reaches 0, the service saves if needed and
     * leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Source URIs of downloads this service considers its own. It is set to null whenever it
     * becomes empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the file the active cache belongs to. An empty string means no cache has been
     * selected yet, and selectCache relies on that.
     */
    private String currentFileName;
    /**
     * A load that waits for the pending save to finish. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR and then clears it.
     */
    private String queuedFileName;
    /**
     * Process-wide registry from cache file name to map, created on first registration. The static
     * accessors let code outside a service instance use the same maps.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Both names start empty rather than null, which marks the "nothing selected" state that
     * selectCache and the receivers compare against.
     */
    public AudioCacheService() {
        currentFileName = "";
        queuedFileName = "";
    }

    /**
     * Handles AudioCacheLoader results for two kinds of request. Plain loads come from startLoad
     * and are matched against currentFileName or pendingLoadName. Merge-and-delete loads come from
     * requestMergeAndDelete and carry MERGE_AND_DELETE set to true.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app1074727.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.FILENAME");
                // A LOADED broadcast without a file name, or with an empty one, is ignored in both
                // modes.
                if (fileName != null && fileName.length() > 0) {
                    final boolean merge = intent.getBooleanExtra("com.mivorio.dev842139.app1074727.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // A merge never targets the current file. The loaded map is looked up in
                        // the static registry, and if nothing is registered under that name the
                        // broadcast has no effect.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            final AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteCallback = deleteCallback;
                                    map.statusListener = cacheStatusListener;
                                    // The active map's entries are merged into the loaded map,
                                    // which then becomes the active cache and is registered under
                                    // the current name. Example: current file "a", merging "b":
                                    // map_b receives a's entries, cache becomes map_b, and
                                    // cacheMaps["a"] now points to map_b.
                                    if (map != cache && cache != null) {
                                        map.merge(cache);
                                    }
                                    cache = map;
                                    registerCacheMap(currentFileName, cache);
                                }
                                // The merged file lives in app-private storage, found through
                                // getFileStreamPath. It is deleted on a background task, and the
                                // outcome arrives later as a DELETED or error broadcast.
                                final File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask.DeleteResultListener deleteResultListener = new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean result) {
                                            if (result) {
                                                broadcastDeleted(fileName, filePath);
                                            } else {
                                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file,
                                                                                          filePath));
                                            }
                                        }
                                    };
                                    new FileDeleteTask(deleteResultListener).execute(filePath);
                                }
                                // Recording the name as not found makes requestMergeAndDelete skip
                                // it from now on. Its registry entry is dropped because its
                                // entries now live under the current name.
                                markNotFound(AudioCacheService.this,
                                             fileName);
                                if (fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                // Marking the change makes the next saveIfChanged write the merged
                                // result to the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // A plain load counts only if the user has not switched to another file
                        // meanwhile. switchCache with merge set to true picks up the registered
                        // loaded map and folds in any entries gathered while the load was running.
                        if (fileName.equals(currentFileName)) {
                            switchCache(fileName,
                                        true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Clearing the pending name lets a later startLoad for the same file
                            // go through, since startLoad refuses a name equal to pendingLoadName.
                            pendingLoadName = "";
                        }
                    }
                }
            } else {
                // A cancellation is reported only when it matches the single load this service is
                // waiting for. Older or foreign cancellations are dropped.
                if ("com.mivorio.dev842139.app1074727.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    final String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.FILENAME");
                    if (fileName != null && fileName.equals(pendingLoadName)) {
                        broadcastCancelled(fileName);
                        pendingLoadName = "";
                    }
                } else {
                    if ("com.mivorio.dev842139.app1074727.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        final String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.FILENAME");
                        final boolean merge = intent.getBooleanExtra("com.mivorio.dev842139.app1074727.extra.MERGE_AND_DELETE", false);
                        // For a merge request, a missing file is remembered so it is not requested
                        // again. For a plain load, it becomes a generic error, but only if the
                        // load is still pending.
                        if (merge) {
                            markNotFound(AudioCacheService.this,
                                         fileName);
                        } else {
                            if (fileName != null && fileName.equals(pendingLoadName)) {
                                broadcastError();
                                pendingLoadName = "";
                            }
                        }
                    } else {
                        if ("com.mivorio.dev842139.app1074727.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                            final String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.FILENAME");
                            final boolean merge = intent.getBooleanExtra("com.mivorio.dev842139.app1074727.extra.MERGE_AND_DELETE", false);
                            // Errors from merge requests are dropped without any broadcast. Plain
                            // load errors are reported, and the pending name is cleared.
                            if (!merge) {
                                if (fileName != null && fileName.equals(pendingLoadName)) {
                                    broadcastError();
                                    pendingLoadName = "";
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the single pending save. All three outcomes clear
     * pendingSaveName and start any queued load. Only SAVED advances lastSaveTime, so after a
     * cancel or error hasUnsavedChanges stays true and a later saveIfChanged retries.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app1074727.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    pendingSaveName = "";
                    // The queued load starts only once the save has ended. startLoad also clears
                    // queuedFileName when the names match, so clearing it again here is harmless.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else {
                if ("com.mivorio.dev842139.app1074727.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    final String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.FILENAME");
                    if (fileName != null && fileName.equals(pendingSaveName)) {
                        broadcastCancelled(fileName);
                        pendingSaveName = "";
                        if (queuedFileName != null && queuedFileName.length() > 0) {
                            startLoad(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                } else {
                    if ("com.mivorio.dev842139.app1074727.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        final String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.FILENAME");
                        if (fileName != null && fileName.equals(pendingSaveName)) {
                            broadcastError();
                            pendingSaveName = "";
                            if (queuedFileName != null && queuedFileName.length() > 0) {
                                startLoad(queuedFileName);
                                queuedFileName = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. FileDownloaderReceiver starts that service when a
     * finished download belongs to a cache file other than the current one. The KEY extra is the
     * source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app1074727.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app1074727.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired before the bookkeeping. If its creator
                    // has cancelled it, the CanceledException is swallowed and processing
                    // continues.
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1074727.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only downloads this service tracked release the foreground counter. Others
                    // are just rebroadcast as downloaded so that listeners still learn the path.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Reaching zero active downloads is the point where the cache is saved if
                        // changed and the foreground notification is removed, because
                        // stopForeground(true) also removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else {
                // A cancel or error from the updater sends no broadcast of its own. It only
                // releases the tracking for a download this service started.
                if ("com.mivorio.dev842139.app1074727.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    final String key = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.KEY");
                    if (key != null && key.length() > 0) {
                        if (isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                } else {
                    if ("com.mivorio.dev842139.app1074727.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        final String key = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.KEY");
                        if (key != null && key.length() > 0) {
                            if (isPendingDownload(key)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(key);
                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. isCurrent is true when the event is tagged with the current
     * cache file name. Events tagged for other files are still applied to the active map when that
     * map already contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            if ("com.mivorio.dev842139.app1074727.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.FROM_URI");
                // A download is counted as pending as soon as it reports DOWNLOADING. Adding a URI
                // that enqueueDownload already added changes nothing, because pendingDownloads is
                // a set.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // DOWNLOADED is tested with its own if rather than else-if. For a DOWNLOADING event
            // the else chain below still runs, but none of its action checks match.
            if ("com.mivorio.dev842139.app1074727.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app1074727.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1074727.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be computed before the URI is removed from pendingDownloads
                        // below. Otherwise isPendingDownload would already return false, and the
                        // counter would never be decremented for non-current downloads.
                        boolean weStartedThisDownload =
                                isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri,
                                            toPath);
                        if (weStartedThisDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the event belongs to another cache file, the updater service records
                    // the download in that file. This happens even if the block above also updated
                    // the active map. The updater receives every original extra, with KEY, PATH
                    // and AUDIO_CACHE_FILENAME set explicitly.
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent =
                                    new Intent("com.mivorio.dev842139.app1074727.AudioCacheUpdater.action.SET_DOWNLOADED",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev842139.app1074727.extra.AUDIO_CACHE_FILENAME",
                                                   audioCacheFileName);
                            updaterIntent.putExtra("com.mivorio.dev842139.app1074727.extra.KEY",
                                                   fromUri);
                            updaterIntent.putExtra("com.mivorio.dev842139.app1074727.extra.PATH",
                                                   toPath);
                            // On Android O and later, a service started with
                            // startForegroundService must call startForeground soon after
                            // starting, so AudioCacheUpdater is expected to do so.
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                                                 updaterIntent);
                        }
                    }
                }
            } else {
                // The notification text is the last path segment. The code splits on '/' first
                // and, only if there is none, on '\\'. Example: "/data/cache/song.mp3" gives
                // "song.mp3", and "song.mp3" with no separator is used whole.
                if ("com.mivorio.dev842139.app1074727.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri))) {
                        final long progressBytes = intent.getLongExtra("com.mivorio.dev842139.app1074727.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev842139.app1074727.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.TO_PATH");
                        String text = "";
                        if (toPath != null) {
                            int slashPos = toPath.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = toPath.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                text = toPath.substring(slashPos + 1);
                            } else {
                                text = toPath;
                            }
                        }
                        // The byte counts are passed as max and progress with determinate mode.
                        // Missing extras default to 0.
                        final Notification notification =
                                getNotificationBuilder().setContentText(text)
                                                        .setProgress((int) totalBytes,
                                                                     (int) progressBytes,
                                                                     false)
                                                        .build();
                        // Posting under the foreground notification's id updates that same ongoing
                        // notification instead of creating a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                } else {
                    // The item is marked CANCELLED whenever the event applies to the active map.
                    // The counter is released only for downloads that are current or tracked as
                    // pending.
                    if ("com.mivorio.dev842139.app1074727.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri))) {
                            cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                            boolean weStartedThisDownload =
                                    isCurrent || isPendingDownload(fromUri);
                            if (weStartedThisDownload) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(fromUri);
                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    } else {
                        if ("com.mivorio.dev842139.app1074727.FileDownloader.broadcast.ERROR".equals(action)) {
                            final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.FROM_URI");
                            // A non-empty ERROR_MESSAGE is forwarded together with the URI.
                            // Otherwise a generic error with an empty FILE extra is sent.
                            if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri))) {
                                cache.setState(fromUri, CacheItem.CacheState.ERROR);
                                final String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.ERROR_MESSAGE");
                                if (errorMessage != null && errorMessage.length() > 0) {
                                    broadcastErrorMessage(fromUri, errorMessage);
                                } else {
                                    broadcastError();
                                }
                                boolean weStartedThisDownload =
                                        isCurrent || isPendingDownload(fromUri);
                                if (weStartedThisDownload) {
                                    if (pendingDownloads != null) {
                                        pendingDownloads.remove(fromUri);
                                        if (pendingDownloads.isEmpty()) {
                                            pendingDownloads = null;
                                        }
                                    }
                                    activeDownloads--;
                                    if (activeDownloads <= 0) {
                                        activeDownloads = 0;
                                        saveIfChanged();
                                        stopForeground(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call must be matched by exactly one later decrement in a receiver. Otherwise the
     * service either stays in the foreground or leaves it too early. Calling startForeground again
     * with the same id replaces the visible notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Always targets currentFileName. If that name is empty, startSave ignores the request.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, cache);
        }
    }

    private void saveCache(String fileName) {
        startSave(fileName, cache);
    }

    private String pendingSaveName;

    /**
     * A save is skipped for an empty name, a null map, or a name whose save is already pending.
     * The map is registered before the saver starts, so it can be found by name through
     * getCacheMap while only the file name travels in the intent.
     */
    private void startSave(final String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(pendingSaveName)) {
            final Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, map);
            serviceIntent.putExtra("com.mivorio.dev842139.app1074727.extra.FILENAME", fileName);
            pendingSaveName = fileName;
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    private String pendingLoadName;

    /**
     * Only one pending load name is kept. Starting a different load replaces it, so result
     * broadcasts for the earlier file no longer match and are ignored by the loader receiver.
     */
    final void startLoad(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(pendingLoadName)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.mivorio.dev842139.app1074727.extra.FILENAME", fileName);
            pendingLoadName = fileName;
            startService(serviceIntent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * A null map removes the entry. This follows ConcurrentHashMap, which rejects null values. An
     * empty or null name is ignored.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, for a name that is not registered, or before any map
     * has been registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(
                fileName) : null;
    }

    /**
     * fileName must not be null. The current file and files already marked not found are skipped.
     * The result comes back as a LOADED broadcast with MERGE_AND_DELETE set.
     */
    public final void requestMergeAndDelete(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.mivorio.dev842139.app1074727.extra.FILENAME", fileName);
            serviceIntent.putExtra("com.mivorio.dev842139.app1074727.extra.MERGE_AND_DELETE", true);
            startService(serviceIntent);
        }
    }

    private void persistCurrent() {
        registerCacheMap(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * If no map is registered under the name, a fresh empty map becomes active and a load starts.
     * When LOADED arrives, this method runs again with merge set to true and folds the interim
     * entries into the loaded map. In both branches, currentFileName is updated last.
     */
    private void switchCache(final String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cache = new AudioCacheMap(MAX_CACHE_SIZE,
                                      deleteCallback);
            cache.statusListener = cacheStatusListener;
            registerCacheMap(fileName,
                             cache);
            startLoad(fileName);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = cacheStatusListener;
            if (merge && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        currentFileName = fileName;
    }

    /**
     * Selecting the current name does nothing. With no name selected yet, the switch merges so
     * entries gathered beforehand are kept. Otherwise the current map is registered and saved
     * before switching without a merge. When cache is null, no save happens.
     */
    public final void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // No cache selected yet: keep the current entries in the new one
                    switchCache(fileName,
                                true);
                    return;
                }
                persistCurrent();
            }
            switchCache(fileName,
                        false);
        }
    }

    /**
     * Example: a change at time 1000 and a save at time 900 give true. Equal times give false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * A plain request: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * The channel id matches the channel created in onCreate on Android O and later.
     * setOnlyAlertOnce keeps frequent progress updates from alerting repeatedly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                                                 "audio_cache").setContentTitle(getString(R.string.status_downloading))
                                                                                                  .setCategory(Notification.CATEGORY_SERVICE)
                                                                                                  .setSmallIcon(android.R.drawable.stat_sys_download)
                                                                                                  .setTicker("")
                                                                                                  .setOnlyAlertOnce(true)
                                                                                                  .setOngoing(true)
                                                                                                  .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file still exists,
     * or when a download was started. Returns false when there is no cache, the URI is empty, or
     * storage is unavailable. Passing overwrite as true skips the cache check and forces a new
     * download.
     */
    public final boolean enqueueDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean success = false;
        if (!isPendingDownload(fromUri)) {
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // The cached entry counts only if its file is actually on disk. Otherwise the code
                // falls through and downloads again into a newly generated path.
                if (!overwrite && cache.isInCache(fromUri)) {
                    final String toPath = cache.getFilePath(fromUri);
                    if (new File(toPath).exists()) {
                        success = true;
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                    }
                }
                if (!success && CacheSettings.isStorageAvailable()) {
                    final Notification notification = getNotificationBuilder().setContentText("")
                                                                              .build();
                    // Foreground starts, and the counter rises, before FileDownloader is asked, so
                    // a fast result broadcast always finds a count to decrement.
                    startForegroundNotification(notification);
                    success = true;
                    cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                    // The cache directory is created if missing before generateFilePath picks the
                    // target, which is stored on the item and sent as TO_PATH.
                    new File(cache.getCacheDirectory()).mkdirs();
                    final String toPath = cache.generateFilePath(fromUri);
                    cache.setFilePath(fromUri, toPath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.mivorio.dev842139.app1074727.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.mivorio.dev842139.app1074727.extra.TO_PATH", cache.getFilePath(fromUri));
                    downloadIntent.putExtra("com.mivorio.dev842139.app1074727.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.mivorio.dev842139.app1074727.extra.AUTOPLAY", autoplay);
                    // Tagging the request with the current cache name lets the receivers tell
                    // later whether the result belongs to the cache that is active then.
                    downloadIntent.putExtra("com.mivorio.dev842139.app1074727.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    final long timeStamp = System.currentTimeMillis();
                    downloadIntent.putExtra("com.mivorio.dev842139.app1074727.extra.TIMESTAMP", timeStamp);
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.mivorio.dev842139.app1074727.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("com.mivorio.dev842139.app1074727.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.mivorio.dev842139.app1074727.extra.UNACCEPTABLE_MIME_TYPES",
                                                           unacceptableMimeTypes);
                    startService(downloadIntent);
                    addPendingDownload(fromUri);
                }
            }
        } else {
            success = true;
        }
        return success;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The outcome arrives asynchronously as a
     * FileDownloader CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev842139.app1074727.FileDownloader.action.CANCEL",
                                           null,
                                           getApplicationContext(),
                                           FileDownloader.class);
                intent.putExtra("com.mivorio.dev842139.app1074727.extra.FROM_URI", fromUri);
                final long timeStamp = System.currentTimeMillis();
                intent.putExtra("com.mivorio.dev842139.app1074727.extra.TIMESTAMP", timeStamp);
                intent.putExtra("com.mivorio.dev842139.app1074727.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as the item is in the cache and storage is available, before the
     * background delete finishes. If the file is already gone, the item is reset to not downloaded
     * and READY at once.
     */
    public final boolean deleteFromCache(final String fileName) {
        boolean success = false;
        if (cache != null && fileName != null && fileName.length() > 0 && CacheSettings.isStorageAvailable()
                && cache.isInCache(fileName)) {
            success = true;
            final String filePath = cache.getFilePath(fileName);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    FileDeleteTask.DeleteResultListener deleteResultListener = new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                cache.setDownloaded(fileName, false);
                                cache.setState(fileName, CacheItem.CacheState.READY);
                                broadcastDeleted(fileName, filePath);
                            } else {
                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file,
                                                                          filePath));
                            }
                        }
                    };
                    new FileDeleteTask(deleteResultListener).execute(filePath);
                } else {
                    cache.setDownloaded(fileName, false);
                    cache.setState(fileName, CacheItem.CacheState.READY);
                }
            }
        }
        return success;
    }

    /**
     * This and the following accessors delegate to the active map and fall back to empty defaults
     * when cache is null, as happens after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        } else {
            return "";
        }
    }

    public final CacheItem getCacheItem(final String fileName) {
        if (cache != null) {
            return cache.getCacheItem(fileName);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(final String fileName) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasItem(fileName);
        }
        return result;
    }

    public final boolean isInCache(final String fileName) {
        boolean result = false;
        if (cache != null) {
            result = cache.isInCache(fileName);
        }
        return result;
    }

    public final void setDownloaded(final String fileName, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fileName, downloaded);
        }
    }

    public final void setProgress(final String fileName, int progressPercent) {
        if (cache != null) {
            cache.setProgress(fileName, progressPercent);
        }
    }

    public final void setState(final String fileName, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(fileName, state);
        }
    }

    public final void setProgressAndState(final String fileName, int progressPercent, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressAndState(fileName, progressPercent, state);
        }
    }

    public final String getFilePath(final String fileName) {
        String result = "";
        if (cache != null) {
            result = cache.getFilePath(fileName);
        }
        return result;
    }

    public final String getPartialPath(final String fileName) {
        String result = "";
        if (cache != null) {
            result = cache.getPartialPath(fileName);
        }
        return result;
    }

    /**
     * Preferences file that holds the not-found markers written by markNotFound.
     */
    public static final String PREFS_NAME = AudioCacheService.class.getSimpleName();
    private final static String ACTION_PREFIX = "com.mivorio.dev842139.app1074727.AudioCache.action";

    public final static String ACTION_START = ACTION_PREFIX + ".START";
    public final static String ACTION_SAVE_CACHE = ACTION_PREFIX + ".SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = ACTION_PREFIX + ".LOAD_CACHE";
    public final static String ACTION_DOWNLOAD = ACTION_PREFIX + ".DOWNLOAD";
    public final static String ACTION_DELETE = ACTION_PREFIX + ".DELETE";
    public final static String ACTION_SET_ITEM = ACTION_PREFIX + ".SET_ITEM";

    private final static String BROADCAST_PREFIX = "com.mivorio.dev842139.app1074727.AudioCache.broadcast";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + ".SAVED";
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + ".LOADED";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + ".CANCELLED";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + ".DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + ".DOWNLOADING";
    public static final String BROADCAST_DELETED = BROADCAST_PREFIX + ".DELETED";
    public static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + ".STATUS_CHANGE";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + ".ALREADY_IN_CACHE";

    /**
     * Every AudioCacheMap created by this service gets this size.
     */
    public static final int MAX_CACHE_SIZE = 1024;

    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager broadcastManager;
    /**
     * Attached to each map the service makes active. It turns map-driven deletes into DELETED or
     * error broadcasts.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback() {
                @Override
                public void onDeleteResult(String key, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                                             path));
                    }
                }
            };
    /**
     * Every status change in the active map counts as an unsaved change, is broadcast, and is
     * forwarded to statusListener when one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState cacheState) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, cacheState);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, cacheState);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when clients bind again, instead of
        // onBind.
        return true;
    }

    /**
     * All result broadcasts are local, through LocalBroadcastManager, and carry CATEGORY_DEFAULT
     * to match the receivers' filters. broadcastManager must be set in onCreate before any of
     * these run.
     */
    final void broadcastDownloaded(final String fileName, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1074727.extra.FROM_URI", fileName);
        intent.putExtra("com.mivorio.dev842139.app1074727.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fileName, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1074727.extra.FROM_URI", fileName);
        intent.putExtra("com.mivorio.dev842139.app1074727.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String fileName, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1074727.extra.FROM_URI", fileName);
        intent.putExtra("com.mivorio.dev842139.app1074727.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1074727.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1074727.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1074727.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fileName, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1074727.extra.FROM_URI", fileName);
        intent.putExtra("com.mivorio.dev842139.app1074727.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state travels as the enum constant's name, so receivers can rebuild it with valueOf.
     */
    private void broadcastStatusChange(final String fileName, final CacheItem.CacheState cacheState) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1074727.extra.STATUS", cacheState.name());
        intent.putExtra("com.mivorio.dev842139.app1074727.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error with an empty FILE extra when no file can be named.
     */
    final void broadcastError() {
        broadcastError("");
    }

    final void broadcastError(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1074727.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String fileName, final String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1074727.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev842139.app1074727.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The intent is dereferenced directly. START_NOT_STICKY means the system does not restart the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            // Nothing to do
        } else if (ACTION_SAVE_CACHE.equals(action)) {
            // Without a FILENAME extra, the current file is used. If both are empty, startSave
            // ignores the request.
            String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            final boolean onlyIfChanged =
                    intent.getBooleanExtra("com.mivorio.dev842139.app1074727.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED set to true saves only when hasUnsavedChanges is true. By default
            // the save always runs.
            final boolean needToSave = !onlyIfChanged || hasUnsavedChanges();
            if (needToSave) {
                saveCache(fileName);
            }
        } else if (ACTION_LOAD_CACHE.equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoad(fileName);
        } else if (ACTION_SET_ITEM.equals(action)) {
            // Nothing to do
        } else if (ACTION_DOWNLOAD.equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app1074727.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app1074727.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.mivorio.dev842139.app1074727.extra.AUTOPLAY_INTENT");
            // Intent-driven downloads go through the same path as bound calls, so the duplicate
            // and already-cached checks apply there too.
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (ACTION_DELETE.equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.FROM_URI");
            deleteFromCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name =
                    getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                                            name,
                                            importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already created a map. This replaces it only when it is null or
        // the shared EMPTY instance, then attaches the status listener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(MAX_CACHE_SIZE,
                                      deleteCallback);
        }
        cache.statusListener = cacheStatusListener;
        // Each receiver is registered once and only if not already set. onDestroy resets each
        // field to null when it unregisters.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev842139.app1074727.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1074727.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev842139.app1074727.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev842139.app1074727.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev842139.app1074727.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver,
                                                             intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1074727.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app1074727.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev842139.app1074727.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,
                                                             intentFilter);
                // A new saver registration starts with no pending save, so the first startSave is
                // never blocked by a stale name.
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1074727.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1074727.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev842139.app1074727.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev842139.app1074727.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,
                                                             intentFilter);
                // Likewise, a new loader registration starts with no pending load.
                pendingLoadName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev842139.app1074727.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app1074727.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev842139.app1074727.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,
                                                             intentFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so late results cannot touch state that is being torn
     * down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save must run while cache is still set, because startSave uses it. The
        // listeners are then detached, since the map may stay reachable through the static
        // registry and would otherwise call back into this destroyed service.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private StatusListener statusListener;

    /**
     * Java initializes fields in textual order, so deleteCallback, declared earlier, is already
     * set when this map is built.
     */
    private AudioCacheMap cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback);

    private static final String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Writes a boolean flag keyed as the prefix plus the cache file name. apply() commits to disk
     * in the background.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            final SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFIX + cacheFileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty or null name and for a name that has never been marked.
     */
    private static boolean isMarkedNotFound(Context context, String cacheFileName) {
        boolean result = false;
        if (cacheFileName != null && cacheFileName.length() > 0) {
            final SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(NOT_FOUND_PREFIX + cacheFileName, false);
            }
        }
        return result;
    }
}
