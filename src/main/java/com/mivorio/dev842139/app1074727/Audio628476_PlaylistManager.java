/*
 * Runs playlist work one request at a time on the IntentService worker thread. A load reads a
 * saved playlist from a file and checks its age. An expand rebuilds the shared current playlist
 * with tracks from string-array resources. A save writes the current playlist to a file. Every
 * step records a PlaylistStatus in the volatile field and in a private preferences file, which the
 * static getStatus helpers read. Results go out as local broadcasts, and a successful load or
 * expand replaces the static current playlist. A cancel intent is handled on the main thread in
 * onStartCommand by flagging the loader, the expander and the cancelled field, which the worker
 * checks once its step returns.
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

public class Audio628476_PlaylistManager extends IntentService
{
	// Actions this IntentService can perform
	private static final String ACTION_LOAD = 
			getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = 
			getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = 
			getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = 
			getActionPrefix() + "action.CANCEL";
	
	// Broadcasts that this IntentService sends
	private static final String BROADCAST_ERROR = 
			getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// Parameters that can be passed to this IntentService
	private static final String EXTRA_FILENAME = 
			"com.mivorio.dev842139.app1074727.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev842139.app1074727.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev842139.app1074727.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev842139.app1074727.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev842139.app1074727.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev842139.app1074727.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev842139.app1074727.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Parameters that can be returned from this IntentService
	private static final String EXTRA_STATUS = 
			"com.mivorio.dev842139.app1074727.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev842139.app1074727.PlaylistManager.extra.PLAYLIST_ID";
	
	// Name of the preference file that keeps the status of this manager
	private static final String STATUS_PREFS = "com.mivorio.dev842139.app1074727.Audio628476.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance and keeps the playlist between requests. It is
	 * set by setCurrentPlaylist and by the loaded and expanded broadcasts, and it is read by
	 * expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy touch them on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only an ACTION_CANCEL sets this, and nothing shown clears it, so it stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio628476_PlaylistManager()
	{
		super("Audio628476_PlaylistManager");
	}
	
	// Let the main app get the current playlist
	static void setCurrentPlaylist(Playlist playlist)
	{ Audio628476_PlaylistManager.currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist()
	{ return currentPlaylist; }
	
	// Service lifecycle
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// The broadcast helpers all use this manager, so it must exist before onHandleIntent runs.
		// The service lifecycle calls onCreate first.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}
	
	/**
	 * A loader that is still running is flagged cancelled, except while the status is SAVING. That
	 * exception exists because savePlaylist reuses the loader field for writing.
	 */
	@Override
	public void onDestroy()
	{
		// Make sure the loader and expander clean up
		if (status != PlaylistStatus.SAVING && 
				loader != null && 
				(loader.isStarted() || 
						loader.isRunning()))
		{ // Stop loading
			loader.state = Playlist.PlaylistLoader
					.LoaderState.CANCELLED;
		}
		if (expander != null && 
				(expander.isStarted() || 
						expander.isRunning()))
		{ expander.cancel(); } // Stop expanding
		
		// Continue cleanup
		super.onDestroy();
	}
	
	/**
	 * This runs on the main thread before the intent is queued. A cancel therefore takes effect
	 * while onHandleIntent is still busy with an earlier intent. The cancel intent is still passed
	 * to super, and it matches no action later in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// If this IntentService is supposed to stop loading or 
		//  expanding, cancel that
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (this.loader != null)
			{ this.loader.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED; }
			if (this.expander != null)
			{ this.expander.cancel(); }
			stopSelf(); // Stop this Service
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Have the main part of the IntentService do the heavy lifting, 
	//  e.g. load, expand, or save a playlist
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) { return; }
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			// Get the parameters from the intent
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra defaults to one day. createLoadIntent always passes 0, which turns
			// the age check in loadPlaylist off.
			final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			// Load the requested playlist
			Playlist playlist = null;
			// A null filename leaves EXTRA_FILENAME out of the error broadcast, while an empty one
			// is included.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			else { playlist = loadPlaylist(filename, maxAgeMillisecs); }
			
			// Abort if the user cancelled the load, or this IntentService 
			//  received another ACTION_CANCEL before loading finished
			if (this.cancelled || 
					(this.loader != null && this.loader.isCancelled()) || 
					(this.expander != null && this.expander.isCancelled()))
			{
				// This catches a cancel that arrived while loadPlaylist ran. A cancelled expander
				// left in the field by an earlier expand in this instance also ends this load as
				// cancelled.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Broadcast a message that the playlist was loaded
			if (playlist != null)
			{
				// broadcastPlaylistLoaded also makes this playlist current. A null result leaves
				// the status that loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING, and
				// the not-loaded broadcast carries it.
				broadcastPlaylistLoaded(playlist, filename);
			} else { broadcastPlaylistNotLoaded(filename); }
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expand the playlist that is current at this point
			Playlist current = Audio628476_PlaylistManager.currentPlaylist;
			Playlist playlist = null;
			String playlistId = "";
			if (current != null)
			{ playlistId = current.playlistId; }
			if (current == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Get the parameters from the intent
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving happens only when a filename is given and the boolean extra is true. For
			// example, filename "a" with no boolean extra gives false.
			boolean saveAfterExpanding =
					(filename == null || "".equals(filename)) ? (false) : 
					(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			// Expand the playlist, unless this IntentService was cancelled
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.playlistId);
				return;
			}
			else
			{
				Resources resources = getResources();
				if (resources != null)
				{
					// The builder keeps the current playlist's id and title. The source fields
					// copied below keep the same origin, and the tracks come from four parallel
					// string arrays.
					expander = new Playlist.PlaylistBuilder(current
							.playlistId, current.title);
					if (expander != null)
					{
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] types = resources.getStringArray(trackTypesId);
						expander.sourceUrl = current.sourceUrl;
						expander.sourceType = current.sourceType;
						expander.sourcePath = current.sourcePath;
						expander.sourceExtra = current.sourceExtra;
						playlist = expander.addResources(files, titles, descriptions, types).build();
					}
				}
			}
			
			// Abort if the user cancelled the expansion, or this IntentService 
			//  received another ACTION_CANCEL before expansion finished
			if ((this.expander != null && this.expander.isCancelled()))
			{
				// Only the expander's flag is checked here, because the cancelled field was
				// already checked before building.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// Broadcast a message that the playlist was expanded
			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the pre-expansion object, since currentPlaylist is only
				// replaced inside broadcastPlaylistExpanded on the next line.
				AudioService.onPlaylistExpanded(current);
				if (playlist != null)
				{ broadcastPlaylistExpanded(playlist); }
				// The save runs inline on the same worker call, so the status moves from EXPANDED
				// to SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
				{ savePlaylist(playlist, filename); }
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// If no playlist is current, savePlaylist changes this to ERROR_SAVING and broadcasts
			// an error.
			setStatus(PlaylistStatus.SAVING);
			
			// Get the parameters from the intent
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Save the playlist
			savePlaylist(Audio628476_PlaylistManager.currentPlaylist, filename);
		}
	}
	
	// Create a PlaylistLoader to load a playlist
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Load the playlist saved at the given filename
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader == null) { return null; }
		try
		{
			// The time is taken before open, so the time spent opening does not count toward the
			// file's age.
			final long now = System.currentTimeMillis();
			loader.open(this, filename);
			// A cancelled loader returns null and leaves the status at LOADING. onHandleIntent
			// then sees the cancel and reports CANCELLED_LOADING.
			if (loader.isCancelled() || loader.isFailed())
			{ if (loader.isFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); } return null; }
			// With the default day of 86,400,000 ms, a file modified 25 hours ago has an age of
			// 90,000,000, which makes it STALE and leaves the playlist null. A modification time
			// in the future gives a negative age, which is also stale.
			long ageMillisecs = now - loader.lastModified;
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || 
					ageMillisecs > maxAgeMillisecs))
			{ setStatus(PlaylistStatus.STALE); } // Mark stale playlist
			else // Continue loading if cached playlist is not stale
			{ playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the new playlist before the loaded broadcast goes out.
			AudioService.onPlaylistLoaded(playlist); }
		}
		catch (FileNotFoundException e) // Can not find the requested file
		{ setStatus(PlaylistStatus.NOT_FOUND); }
		catch (IOException e) // Other error loading this file
		{ e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		// Null comes back for stale, missing, failed or cancelled loads. The FileNotFoundException
		// catch must stay ahead of the IOException catch, because it is a subclass, or NOT_FOUND
		// would never be reported.
		return playlist;
	}
	
	// Save a playlist to the device
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || 
				filename == null || "".equals(filename))
		{ setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); return; }
		setStatus(PlaylistStatus.SAVING);
		// The save reuses the loader field by wrapping the given playlist, which is why onDestroy
		// leaves the loader alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) { return; }
		
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException ioError)
		{
			ioError.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// Save the PlaylistStatus of this manager in some tiny preferences
	private void setStatus(PlaylistStatus status)
	{
		// The field supplies EXTRA_STATUS in broadcasts, and the preference lets other components
		// read progress through getStatus.
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}
	private void saveStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs == null) { return; }
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) { return; }
		editor.putString(key, status.name());
		// commit writes synchronously, so a getStatus call made right after setStatus returns sees
		// the new value.
		editor.commit();
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.
				getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs == null) { return status; }
		if (!prefs.contains(PREF_STATUS)) { return status; }
		String statusName = prefs.getString(PREF_STATUS, 
				PlaylistStatus.UNKNOWN.name());
		status = PlaylistStatus.valueOf(statusName);
		return status;
	}
	
	// Read the saved status of this manager
	static boolean isExpanding(ContextWrapper context)
	{
		// This reads the persisted status, so it works from any ContextWrapper even when no
		// service instance exists.
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	// Create intents to do things with this IntentService
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio628476_PlaylistManager.ACTION_LOAD, 
				null, context, Audio628476_PlaylistManager.class);
		intent.putExtra(Audio628476_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, so a saved file loads whatever its age.
		intent.putExtra(Audio628476_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	// Send out broadcasts when this IntentService is finished
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist == null) { return; }
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist sees
		// the new playlist.
		Audio628476_PlaylistManager.currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the status at send time, for example STALE or NOT_FOUND from loadPlaylist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist == null) { return; }
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Audio628476_PlaylistManager.currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can tell which step failed from the status. Filename and id are added only
		// when non-null, so either may be absent.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The constant definitions above call this while the class initializes.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev842139.app1074727.Audio628476.PlaylistManager.";
	}
}
