/*
 * Plays one Playlist at a time with a MediaPlayer on the main thread. Start intents carry PLAY,
 * PAUSE, STOP, NEXT or PREV. A PLAY for a list other than the current one fires that list's load
 * PendingIntent and waits until a playlist manager reports the list through the static
 * onPlaylistLoaded hook. play either resumes or selects a track; startTrack prepares it
 * asynchronously and onPrepared starts it. Completion and skips go through the playlist's advance
 * logic, and each state change updates the notification and foreground status and is sent as a
 * local broadcast. Bound screens call the package-private methods directly.
 */
package com.mivorio.dev842139.app1074727;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Plays the tracks of a screen's playlist; started with the actions below and bound by the screens
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, 
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * The current value is mirrored into playlist.playbackState by setState and setPlaylist.
	 */
	public enum PlaybackState { Stopped, Preparing, Paused, Playing }
	
	// Actions this Service performs
	private static final String ACTION_PLAY = "com.mivorio.dev842139.app1074727.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.dev842139.app1074727.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev842139.app1074727.audio.action.STOP";
	private static final String ACTION_NEXT = "com.mivorio.dev842139.app1074727.audio.action.NEXT";
	private static final String ACTION_PREV = "com.mivorio.dev842139.app1074727.audio.action.PREV";
	
	// Parameters of the actions
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev842139.app1074727.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev842139.app1074727.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1074727.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.mivorio.dev842139.app1074727.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev842139.app1074727.extra.PLAYLIST_LOAD_INTENT";
	
	// Broadcasts this Service sends, and their extras
	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev842139.app1074727.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev842139.app1074727.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev842139.app1074727.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev842139.app1074727.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1074727.broadcast.ERROR";
	private static final String EXTRA_STATE = "com.mivorio.dev842139.app1074727.extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev842139.app1074727.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev842139.app1074727.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app1074727.extra.ERROR_MESSAGE";
	
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 628476;
	
	// The Service while it runs, for the playlist managers' calls
	private static AudioService running;
	
	// The track to start with when a PLAY names none, or when the playlist it waits for is ready
	int startTrackIndex;
	
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean prepared; // the player holds a track
	private boolean playOnReady; // play startTrackIndex when pendingPlaylistId is loaded
	/**
	 * Set by waitForPlaylist and compared with each loaded playlist's id in refreshPlaylist.
	 */
	private String pendingPlaylistId;
	private String nowPlayingText = "";
	/**
	 * Sent with every state broadcast so receivers can tell which player it concerns; bind and
	 * PLAY intents update it, and it keeps its old value when they carry none.
	 */
	private int playerType;
	private LocalBroadcastManager broadcastManager;
	
	// Service lifecycle
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The static hooks reach the instance only through this field.
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// From Android O a notification needs an existing channel; IMPORTANCE_LOW keeps playback
		// updates silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, 
					getString(R.string.audio_playback_notification_channel), 
					NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
					.createNotificationChannel(channel);
		}
	}
	
	@Override
	public void onDestroy()
	{
		releasePlayer();
		// Compares identity so a newer instance that already set the field is not cleared.
		if (running == this) { running = null; }
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<>(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unknown action does nothing beyond returning.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// -1 means no index was given; play then resumes or falls back to startTrackIndex.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Waits only when both the id and the load intent are present and the id differs from
			// the current list's; a PLAY naming the current list plays at once.
			if (playlistId != null && loadIntent != null && 
					(playlist == null || !playlistId.equals(playlist.playlistId)))
			{ // Not this playlist: have it loaded, then play
				waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE), loadIntent);
			}
			else { play(index); }
		}
		else if (ACTION_PAUSE.equals(action)) { pause(); }
		else if (ACTION_STOP.equals(action)) { stop(); }
		else if (ACTION_NEXT.equals(action)) { skip(true); }
		else if (ACTION_PREV.equals(action)) { skip(false); }
		// With START_NOT_STICKY the system does not recreate the service with a null intent after
		// killing the process.
		return START_NOT_STICKY;
	}
	
	// Called by the playlist managers from their worker threads
	static void onPlaylistLoaded(final Playlist loaded)
	{
		// Posted to the main looper so the playlist is swapped on the thread that runs start
		// commands and the player callbacks; if the Service is gone by then, nothing happens.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{ if (running != null && loaded != null) { running.refreshPlaylist(loaded); } }
		});
	}
	
	static void onPlaylistExpanded(final Playlist old)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{ // An idle Service forgets the old version, so that a screen hands it the new one
				if (running != null && running.isStopped() && old != null && old.isSamePlaylist(running.playlist))
				{ running.playlist = null; }
			}
		});
	}
	
	// Take a new version of our playlist, or the one we wait for, keeping the current track
	private void refreshPlaylist(Playlist loaded)
	{
		// If B is awaited while A is current, a loaded B is taken and played; a loaded A is taken
		// as a newer version; any other list is ignored.
		boolean waited = playOnReady && loaded.playlistId != null && 
				loaded.playlistId.equals(pendingPlaylistId);
		if (!waited && !loaded.isSamePlaylist(playlist)) { return; }
		if (currentItem != null)
		{
			// Finds the current track in the new version by equal item, else by URI; if neither
			// matches, -1 goes to selectTrack.
			int index = loaded.indexOf(currentItem);
			loaded.selectTrack(index != -1 ? index : loaded.indexOfUri(currentItem.uri));
		}
		setPlaylist(loaded);
		if (waited)
		{
			// Cleared before play, so later loads of the same list only refresh it.
			playOnReady = false;
			play(startTrackIndex);
		}
	}
	
	private void waitForPlaylist(String playlistId, int index, String title, PendingIntent loadIntent)
	{
		// A PLAY for yet another list before the first arrives replaces the pending id, so only
		// the latest request plays.
		pendingPlaylistId = playlistId;
		startTrackIndex = index;
		playOnReady = true;
		if (title != null) { setNowPlayingText(title); }
		// A cancelled load intent stops playback and sends the error broadcast.
		try { loadIntent.send(); }
		catch (PendingIntent.CanceledException e) { error(getString(R.string.audio_error_no_track)); }
	}
	
	// Playback
	private void play(int index)
	{
		// Resumes only from Paused, and only if no index was given or the index names the loaded
		// track (same source, uri and title). Paused on track 3, PLAY with 3 resumes, while PLAY
		// with 4 starts track 4 from the beginning.
		if (state == PlaybackState.Paused && (index == -1 || (playlist != null && 
				AudioItem.isSameTrack(currentItem, playlist.getItem(index)))))
		{ // Resume
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// Falls back to the index stored by the last waitForPlaylist.
		if (index == -1) { index = startTrackIndex; }
		if (playlist == null || !playlist.isValidIndex(index))
		{
			error(getString(R.string.audio_error_no_track));
			return;
		}
		playlist.selectTrack(index);
		startTrack();
	}
	
	private void startTrack()
	{
		// The old player is released first, and a prepare still pending on it goes with it.
		releasePlayer();
		currentItem = playlist.currentItem();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				String fileName = currentItem.uri;
				// Asset uris are relative to the playlist's folder; a null or empty folder means
				// the assets root.
				if (playlist.folder != null && !"".equals(playlist.folder))
				{ fileName = playlist.folder + "/" + fileName; }
				// The descriptor is closed once setDataSource has returned; the player does not
				// need it open after that.
				try (AssetFileDescriptor descriptor = getAssets().openFd(fileName))
				{
					player.setDataSource(descriptor.getFileDescriptor(), 
							descriptor.getStartOffset(), descriptor.getLength());
				}
			}
			else { player.setDataSource(currentItem.uri); }
			// prepareAsync returns at once, so remote sources do not block the main thread; the
			// state stays Preparing until onPrepared.
			player.prepareAsync();
		}
		catch (IOException | IllegalArgumentException e)
		{
			e.printStackTrace();
			error(getString(R.string.audio_error_cannot_play, currentItem.title));
			return;
		}
		// Set before setState because the notification built there reads nowPlayingText.
		nowPlayingText = currentItem.title;
		setState(PlaybackState.Preparing);
		setNowPlayingText(currentItem.title);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		// This flag gates getProgress, getDuration and seekTo.
		prepared = true;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}
	
	// Go on as the repeat and shuffle modes say; stop after the last track
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		if (playlist == null) { stop(); return; }
		playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
		// -1 after advancing means no track follows, so playback ends.
		if (playlist.currentIndex() == -1) { stop(); }
		else { startTrack(); }
	}
	
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		error(getString(R.string.audio_error_cannot_play, currentItem.title));
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}
	
	private void pause()
	{
		// Pausing while Preparing or Stopped is ignored.
		if (state != PlaybackState.Playing) { return; }
		player.pause();
		setState(PlaybackState.Paused);
	}
	
	private void stop()
	{
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		setNowPlayingText("");
		// Ends the started service; screens still bound keep it alive until they unbind.
		stopSelf();
	}
	
	private void skip(boolean forward)
	{
		if (playlist == null) { return; }
		if (forward) { playlist.advance(Playlist.AdvanceReason.MANUAL); }
		else { playlist.previous(); }
		// Either direction can leave no current track, and then the service stops.
		if (playlist.currentIndex() == -1) { stop(); }
		else { startTrack(); }
	}
	
	private void error(String message)
	{
		// Stopping first sends the Stopped state broadcast before the error broadcast.
		stop();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}
	
	private void releasePlayer()
	{
		// The flag is cleared even when no player exists.
		prepared = false;
		if (player != null)
		{
			player.release();
			player = null;
		}
	}
	
	private void setState(PlaybackState state)
	{
		this.state = state;
		if (playlist != null) { playlist.playbackState = state; }
		// Stopped removes the notification; Paused leaves the foreground but re-posts the
		// notification with the pause icon; Preparing and Playing run in the foreground.
		if (state == PlaybackState.Stopped) { stopForeground(true); }
		else if (state == PlaybackState.Paused)
		{
			stopForeground(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
					.notify(NOTIFICATION_ID, buildNotification());
		}
		else { startForeground(NOTIFICATION_ID, buildNotification()); }
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}
	
	private void setNowPlayingText(String text)
	{
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcast(intent);
	}
	
	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
	
	// The notification opens the screen of the playlist (its id is the screen's class)
	private Notification buildNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? 
						android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setContentText(getString(R.string.app_name))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setShowWhen(false);
		if (playlist != null && playlist.playlistId != null)
		{
			// The playlist id is used as the class name of the screen to open; SINGLE_TOP reuses
			// that screen if it is on top, and the extra tells it it came from the notification.
			Intent intent = new Intent().setClassName(this, playlist.playlistId)
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
			// PendingIntent whose extras take the latest values.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 
					PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}
	
	// What the screens call
	PlaybackState getState()
	{ return state; }
	
	Playlist getPlaylist()
	{ return playlist; }
	
	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Keeps the new list's playback state in step with the service's.
		if (playlist != null) { playlist.playbackState = state; }
	}
	
	void setPlayOnReady(boolean playOnReady)
	{ this.playOnReady = playOnReady; }
	
	// Idle: no track playing or paused, ready to start one
	boolean isStopped()
	{ return state == PlaybackState.Stopped; }
	
	// A track is loaded
	boolean isPrepared()
	{ return prepared; }
	
	boolean isPaused()
	{ return state == PlaybackState.Paused; }
	
	boolean isPlaying()
	{ return state == PlaybackState.Playing; }
	
	boolean isStreaming()
	{ return currentItem != null && !currentItem.isAsset(); }
	
	// Position in the track in milliseconds, or -1
	int getProgress()
	{ return prepared ? player.getCurrentPosition() : -1; }
	
	int getDuration()
	{ return prepared ? player.getDuration() : -1; }
	
	void seekTo(int position)
	{
		if (!prepared) { return; }
		// Broadcasts the requested position, not the one the player ends up at.
		player.seekTo(position);
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		broadcast(intent);
	}
	
	String getCurrentTitle()
	{ return nowPlayingText; }
	
	AudioItem getCurrentItem()
	{ return currentItem; }
	
	void setRepeatMode(Playlist.RepeatMode mode)
	{ if (playlist != null) { playlist.repeatMode = mode; } }
	
	Playlist.RepeatMode getRepeatMode()
	{ return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
	
	Playlist.ShuffleMode getShuffleMode()
	{ return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }
	
	/**
	 * Screens build their start intents from these action strings.
	 */
	String getPlayAction()
	{ return ACTION_PLAY; }
	String getPauseAction()
	{ return ACTION_PAUSE; }
	String getStopAction()
	{ return ACTION_STOP; }
	String getPrevAction()
	{ return ACTION_PREV; }
	String getNextAction()
	{ return ACTION_NEXT; }
}
