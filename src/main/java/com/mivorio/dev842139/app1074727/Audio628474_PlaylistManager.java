/*
 * Background IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, or saves it, handling queued intents one at a time on its worker thread.
 * The resulting playlist is kept in a static field read through getCurrentPlaylist. Each status
 * change goes both to a volatile field and to a private SharedPreferences file, so other
 * components can query it with readStatus and the is... helpers. Cancel requests are caught in
 * onStartCommand on the main thread and mark the running loader or expander cancelled.
 */
package com.mivorio.dev842139.app1074727;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// Playlist Manager for loading, expanding, saving playlists
// The playlist managed by this service can be accessed as a static variable.
// This service communicates progress and results by broadcasting intents.
// 
// Intent types:
//   Audio628474_PlaylistManager.action.LOAD		load a playlist from a file		-> PLAYLIST_LOADED or PLAYLIST_NOT_LOADED or ERROR
//   Audio628474_PlaylistManager.action.SAVE		save a playlist to a file		-> PLAYLIST_SAVED or ERROR
//   Audio628474_PlaylistManager.action.EXPAND		expand a playlist from .xml		-> PLAYLIST_EXPANDED or ERROR
//   Audio628474_PlaylistManager.action.CANCEL		cancel a playlist load or save	-> none
// 
// Use static methods to query playlist manager state and to create common intents

public class Audio628474_PlaylistManager extends IntentService
{
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio628474_PlaylistManager()
	{
		super(Audio628474_PlaylistManager.class.getSimpleName());
	}

	private static final String INTENT_PREFIX = "com.mivorio.dev842139.app1074727.Audio628474.PlaylistManager.";
	
	/**
	 * The prefix is shared by every action and broadcast name below.
	 */
	public static String getActionPrefix() {return INTENT_PREFIX;}

	// intents to this service
	public static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";

	// results broadcast back (local) from this service
	public static final String BROADCAST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";

	// intent extras for status
	public static final String EXTRA_STATUS = "com.mivorio.dev842139.app1074727.PlaylistManager.extra.STATUS";

	// intent extras for action ACTION_LOAD
	public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1074727.PlaylistManager.extra.FILENAME";
	/**
	 * When the extra is absent, onHandleIntent uses one day; zero or less accepts a file of any
	 * age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1074727.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// intent extras for action ACTION_EXPAND
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1074727.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1074727.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1074727.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1074727.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored unless a non-empty EXTRA_FILENAME is also supplied.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1074727.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// intent extra for broadcasts
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1074727.PlaylistManager.extra.PLAYLIST_ID";

	// local broadcastManager
	private LocalBroadcastManager broadcastManager;

	// status
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, and nothing resets it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load and each save; expander is replaced by each expand.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is not marked cancelled while the status is SAVING, so a save in progress is
		// not interrupted here.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isStarted())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isRunning() || expander.isStarted())) expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// These flags are checked by onHandleIntent when the load or expansion returns, on the
			// worker thread.
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// super queues the intent, including a cancel, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// onStartCommand can pass a null intent through when the service is restarted.
		if(intent == null) return;

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			// A missing or empty filename fails at once with ERROR_LOADING and an error broadcast.
			if((playlistFileName == null) || "".equals(playlistFileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(playlistFileName, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(playlistFileName, maxAgeMilliseconds);
				// Cancellation is checked after the load returns, so a cancelled load reports
				// CANCELLED_LOADING and drops any playlist it read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(playlistFileName, null);
				}
				else
				{
					// A null playlist is reported with the status loadPlaylist left, such as STALE
					// or NOT_FOUND, so receivers can tell why nothing loaded.
					if(playlist == null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
						broadcastManager.sendBroadcast(broadcast);
					}
					else
					{
						if(playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast so receivers can
							// read it through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist playlist = null;
			// The static field is read once; expansion works from this snapshot even if it is
			// replaced meanwhile.
			Playlist oldPlaylist = sessionPlaylist;

			if(oldPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}

			playlistId = oldPlaylist.playlistId;
			// Each id must name a string array; 0, the default when an extra is missing, is not a
			// valid resource id.
			int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expansion needs a non-empty filename; otherwise the flag is forced to
			// false.
			boolean saveAfterExpanding = ((playlistFileName == null || "".equals(playlistFileName)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			// A cancel already received stops the expansion before any resources are read.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, oldPlaylist.playlistId);
				return;
			}
			else if (oldPlaylist != null)
			{
				Resources r = getResources();
				if(r != null)
				{
					// The builder keeps the old playlist's id and title; description, author,
					// image and source URLs are copied next.
					expander = new Playlist.PlaylistBuilder(oldPlaylist.playlistId, oldPlaylist.title);

					if(expander != null)
					{
						String[] fileNames = r.getStringArray(fileNamesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						expander.description = oldPlaylist.description;
						expander.author = oldPlaylist.author;
						expander.imageUrl = oldPlaylist.imageUrl;
						expander.sourceUrl = oldPlaylist.sourceUrl;
						playlist = expander.addResources(fileNames, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Cancellation during the build discards the built playlist.
			if ((expander != null) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlistId);
			}
			else if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the old playlist before the static field is replaced
				// with the expanded one.
				AudioService.onPlaylistExpanded(oldPlaylist);

				if(playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
					broadcastManager.sendBroadcast(broadcast);
				}
				// The save runs after the expanded broadcast, moving the status on to SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding)
				{
					savePlaylist(playlist, playlistFileName);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; a null one ends in ERROR_SAVING.
			Playlist playlist = sessionPlaylist;
			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, playlistFileName);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Static, so the playlist outlives this service instance and is shared with every caller of
	 * getCurrentPlaylist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {sessionPlaylist = playlist;}
	private static Playlist sessionPlaylist;
	static Playlist getCurrentPlaylist() {return sessionPlaylist;};

	/**
	 * Opens the file, compares its lastModified with the current time, and reads it only when
	 * fresh. Example: with a one-day limit (86,400,000 ms), a file 2 hours old (7,200,000 ms) is
	 * read and FRESH is set; one 2 days old gives STALE and null. A negative age counts as stale
	 * unless the limit is zero or less.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The time is taken before opening so the age check is measured from the start of
				// the load.
				long timestamp = System.currentTimeMillis();
				loader.open(this, playlistFileName);
				// A cancelled loader that has not failed leaves the status at LOADING and returns
				// null.
				if(!loader.isCancelled() && !loader.isFailed())
				{
					long lastModified = loader.lastModified;
					long playlistAge = timestamp - lastModified;

					if((maxAgeMilliseconds <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMilliseconds)))
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent stores the playlist
						// and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{										// old playlist
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fileex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Checks the playlist and filename, then writes through a new loader wrapping the playlist,
	 * which also replaces the loader field.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName)
	{
		if ((playlist == null) || (playlistFileName == null) || "".equals(playlistFileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(playlistFileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, playlistFileName);
					// SAVED is set before the broadcast so receivers that call readStatus see it.
					setStatus(PlaylistStatus.SAVED);
					sendSaved(playlistFileName);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(playlistFileName, null);
				}
			}
		}
	}

	/**
	 * Every status change is stored both in memory and in preferences.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev842139.app1074727.Audio628474.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so readStatus sees the value
				// as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the preferences file name must match the
	 * one used by putStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev842139.app1074727.Audio628474.PlaylistManager", Context.MODE_PRIVATE);
		// The stored string must be a PlaylistStatus constant name, as written by putStatus.
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus.equals(PlaylistStatus.EXPANDING);
	}

	/**
	 * The is... helpers read the stored status, so they work from any context without a reference
	 * to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus.equals(PlaylistStatus.LOADING) || playlistStatus.equals(PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus.equals(PlaylistStatus.SAVING) || playlistStatus.equals(PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Max age 0 makes loadPlaylist read the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
        Intent playlistManagerIntent = new Intent(ACTION_LOAD, null, context, Audio628474_PlaylistManager.class);
        playlistManagerIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        playlistManagerIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return playlistManagerIntent;
	}

	/**
	 * The saved broadcast carries only the filename, without a status extra.
	 */
	private void sendSaved(String playlistFileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(String playlistFileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so receivers can tell an error from a cancellation.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) intent.putExtra(EXTRA_FILENAME, playlistFileName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
