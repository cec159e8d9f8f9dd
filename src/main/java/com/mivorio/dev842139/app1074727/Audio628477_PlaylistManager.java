/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and recording a status both in memory and in
 * SharedPreferences. The working playlist lives in a static field: a load fills it, an expand
 * replaces it with a fuller version built from array resources, and a save writes it to a file. So
 * an expand or a save with no filename argument needs an earlier load or setCurrentPlaylist.
 * Cancellation arrives through onStartCommand on the main thread and is seen by the worker through
 * volatile fields it checks after each long step.
 */
package com.mivorio.dev842139.app1074727;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628477_PlaylistManager  extends IntentService {
    public Audio628477_PlaylistManager() {
        // The name passed to IntentService becomes the name of its worker thread.
        super("Audio628477_PlaylistManager");
    }

    /**
     * Prefix for every action and broadcast string below; the extra keys use a different prefix.
     */
    public static String getActionPrefix(){
        return "com.mivorio.dev842139.app1074727.Audio628477.PlaylistManager.";
    }


    /**
     * Set in onCreate, so every broadcast goes only to receivers registered in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * The field is static, so the playlist outlives any one service instance and is shared with
     * other classes in the package.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio628477_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private static Playlist currentPlaylist;


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is left alone while SAVING, so a save is not marked cancelled; a
        // running expander is cancelled whatever the status.
        Playlist.PlaylistBuilder expander;
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isStarted()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Reads the volatile field once, so the null check and the calls below act on the same
        // builder.
        expander = this.expander;
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        if (intent!=null){
            String action = intent.getAction();
            // Cancel must be handled here because onHandleIntent takes queued intents one by one,
            // so it would only see a cancel after the current job ended. Once set, cancelled stays
            // true for this instance, so LOAD and EXPAND intents still queued report cancellation.
            if (Audio628477_PlaylistManager.ACTION_CANCEL.equals(action)){
                cancelled = true;
                if (loader!=null){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the intent; a cancel then reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent==null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String name = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra, the limit is one day; createLoadIntent passes 0, which loadPlaylist
            // treats as no age limit.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            Playlist playlist = null;
            if (name!=null && !"".equals(name)) {
                playlist = loadPlaylist(name, maxAgeMillisecs);
                // Cancellation wins even when a playlist was read, so it is discarded and the
                // current playlist stays unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Interrupted.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(name, null);
                    return;
                }
            }
            else {
                // A null or empty filename fails at once, before any loader is created.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(name, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver calling
                    // getCurrentPlaylist sees the new playlist.
                    Audio628477_PlaylistManager.setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, name);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, name);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding builds on the playlist a previous load or setCurrentPlaylist left in the
            // static field.
            if (currentPlaylist==null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,null);
                return;
            }
            String playlistId = currentPlaylist.playlistId;
            // All four array resource ids must be supplied; a missing extra reads as 0, which is
            // not a resource id, and getStringArray would throw Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String name = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs both a non-empty filename and the flag set true.
            boolean saveAfterExpand = name != null && !"".equals(name) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist fullPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.playlistId);
                return;
            } else if (currentPlaylist!=null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder keeps the current playlist's id and title and copies its
                    // description, author and image, while the tracks come from the four string
                    // arrays.
                    expander = new Playlist.PlaylistBuilder(currentPlaylist.playlistId, currentPlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.name = currentPlaylist.title;
                        expander.description = currentPlaylist.description;
                        expander.author = currentPlaylist.author;
                        expander.imageUrl = currentPlaylist.imageUrl;
                        fullPlaylist = expander.addResources(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Catches a cancel sent through onStartCommand while build() was running.
            if (expander != null && expander.isCancelled()) {
                // Interrupted.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (fullPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Runs before setCurrentPlaylist below, so AudioService receives the playlist as
                // it was before expansion.
                AudioService.onPlaylistExpanded(currentPlaylist);
                if (fullPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio628477_PlaylistManager.setCurrentPlaylist(fullPlaylist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, fullPlaylist.playlistId);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpand) {
                    // Replaces the loader field with a saving loader, and may broadcast a save
                    // result after the expanded broadcast.
                    savePlaylist(fullPlaylist, name);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)){
            setStatus(PlaylistStatus.SAVING);
            // A null current playlist or missing filename ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(Audio628477_PlaylistManager.currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)){
            // Handled in onStartCommand.
        }
    }

    /**
     * Opens the file, and reads it only if its last-modified time is within maxAge, otherwise
     * returns null. Example: maxAge 86400000 (one day) and a file modified two days ago give age
     * 172800000, which exceeds maxAge, so the status becomes STALE and nothing is read. A
     * last-modified time in the future gives a negative age, which is also stale unless maxAge is
     * 0 or less.
     */
    private Playlist loadPlaylist(String name, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        Context context = this;
        try {
            // Captured before open, so the age is measured from when the request began.
            long now = System.currentTimeMillis();

            loader.open(context, name);
            // On cancel, the status stays LOADING and null is returned; the caller then sees
            // loader.isCancelled() and reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            long age = now - loader.lastModified;
            if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                playlist = loader.read(context);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent stores it and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String file) {
        if (playlist!=null && file!=null && !"".equals(file))
        {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so a cancel or onDestroy during the save acts on
            // this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader==null)
                return;
            try {
                loader.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(file);
                // Only a successful save returns here; every other path falls through to
                // ERROR_SAVING and an error broadcast.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }

    /**
     * Keeps the in-memory status, used in broadcasts, the same as the stored one that the static
     * readers see.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus("STATUS",newStatus);
    }

    private static final String STATUS_PREFS = "com.mivorio.dev842139.app1074727.Audio628477.PlaylistManager";

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile
    Playlist.PlaylistLoader loader = null;
    private volatile
    Playlist.PlaylistBuilder expander = null;

    private volatile boolean cancelled = false;

    private void storeStatus(String key, PlaylistStatus status){
        SharedPreferences prefs = this.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (prefs!=null) {
            // Write shared preferences.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is updated before this worker
                // moves on.
                editor.commit();
            }
        }
    }

    /**
     * Stays UNKNOWN in a new instance until the first setStatus, whatever an earlier instance
     * stored.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static PlaylistStatus readStatus(ContextWrapper context){
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN when no status was stored; in this class only setStatus writes the key,
        // always with an enum name, so valueOf can parse it.
        if (prefs!=null && prefs.contains("STATUS")) {
            // Read shared preferences.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Convenience method to check if playlist is being expanded.
     * @param context context
     * @return true if and only if the stored status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context){
        // Reads from preferences, so it works without a running service instance.
        PlaylistStatus status = readStatus(context);
        return status==PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to check if playlist is being loaded/expanded.
     * @param context Context
     * @return true if and only if the stored status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to check if playlist is being saved/expanded.
     * @param context context
     * @return true if and only if the stored status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an intent to load a playlist.
     * @param context Context
     * @param filename The file containing the playlist.
     * @return An intent that can be passed to {@link Context#startService(Intent)} to load the
     * playlist from the given file, regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename){
        // An explicit component intent with no data URI, so only this service receives it.
        Intent intent = new Intent(Audio628477_PlaylistManager.ACTION_LOAD, null, context, Audio628477_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastSaved(String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, file);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name is always sent, while the filename and playlist id are added only when
     * non-null, so receivers must expect either one to be missing.
     */
    private void broadcastError(String file, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (file!=null)
            broadcastIntent.putExtra(EXTRA_FILENAME, file);
        if (playlistId!=null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Private, so inside this class createLoadIntent is the only builder of a starting intent.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Sent through the local broadcaster with CATEGORY_DEFAULT; receivers filter on these actions.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The keys are shared by incoming request intents and outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1074727.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1074727.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1074727.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app1074727.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1074727.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1074727.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1074727.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1074727.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1074727.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


}
