/*
 * Shows one playlist of audio tracks in a list with player controls: play, pause, previous, next,
 * shuffle, repeat, a seek bar and time labels. Playback goes through a bound AudioService. Each
 * command is sent as a service intent, and the UI follows the service through local broadcasts
 * that AudioServiceReceiver handles. The playlist is either built at once from resource arrays or
 * loaded and expanded by Audio628476_PlaylistManager. That manager hands results back through a
 * static holder plus broadcasts, which PlaylistManagerReceiver handles. The fields playlist,
 * audioService, pendingAutoPlayTrack and resumePending decide when a track starts. Receivers and
 * the service binding live only between onStart and onStop. Context-menu actions for ringtone,
 * notification and alarm sounds first pass through a write-settings check and then a
 * storage-permission check.
 */
package com.mivorio.dev842139.app1074727;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own item and context-menu
 * listener for PlaylistAdapter rows. Clicks and menu picks therefore all end up in methods of this
 * class, which share the playlist and audioService fields.
 */
public class Audio628476 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Each receiver field is non-null only while that receiver is registered. onStart creates and
     * registers a receiver when its field is null; onStop unregisters it and sets the field back
     * to null, so registration never happens twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    protected String getActivityTitleForAnalytics()
    {
        //noinspection ConstantConditions
        return getString(R.string.Audio628476_activity_title);
    }

    protected String getActivityTypeForAnalytics() { return "Audio"; }
    protected boolean getHandleCustomWindowColor() { return false; }
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    protected boolean isDetailActivity() { return false; }
    protected boolean isToolbarEnabled() { return true; }
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    protected void onUserLeaveHint() { }
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with a share icon. When
     * false, it removes the item from the menu.
     */
    private boolean showShareAction = true;
	/**
	 * True while the track-info dialog (id 2) is meant to be on screen. It is saved in
	 * onSaveInstanceState so the dialog content can be filled again after recreation, and both of
	 * that dialog's OK and cancel handlers set it back to false.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it live from the
	 * dialog's scroll view, and onPrepareDialog reapplies it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The strings below hold the text that onPrepareDialog puts into dialog 2. showTrackInfo
	 * always sets artist, album and year to empty, so those sections stay hidden unless non-empty
	 * values come back from a saved bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose information is being fetched behind progress dialog 3. It is saved as
	 * "GettingTrackInfo", and a non-null restored value makes onCreate ask for a playlist load
	 * with maximum age 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * The background metadata lookup that is running, if any. It is cancelled when the progress
	 * dialog is cancelled or the activity is destroyed, and cleared in showTrackInfo.
	 */
	MetadataTask metadataTask;
	private View trackInfoView;
	private PlaylistHolder trackInfoLoader;
	/**
	 * True only when the playlist is expandable. It decides whether onCreateOptionsMenu keeps the
	 * refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshAction runs before the menu exists, such as during onCreate.
	 * onCreateOptionsMenu checks it and expands the refresh item once the item is available.
	 */
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	/**
	 * The playlist shown in the list. onServiceConnected may replace it with the service's own
	 * instance when both describe the same playlist, and PlaylistManagerReceiver replaces it with
	 * the manager's loaded or expanded list.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Cancelled and cleared in onStop so a reconcile pass started for this activity does not
	 * outlive the visible period.
	 */
	private PlaylistCacheTask playlistTask;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
	 */
	private boolean retainingInstance;
	/**
	 * When true, the first track (index 0) is played as soon as both the service and the playlist
	 * are available. Each path that acts on it, or that plays a pending auto-play track instead,
	 * clears it.
	 */
	private boolean resumePending;
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * The stream address that isNewHtml compares against; an address equal to it skips the live
	 * stream lookup. Volatile because it may be written from outside the main thread. It survives
	 * recreation under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	private SeekBar seekBar;
	private TextView timeTotalView, timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Mirrors the text last put in the track title view. setTrackTitle updates both, and several
	 * handlers compare it with the no_track string to decide whether to overwrite the title.
	 */
	private String statusText;
	private ImageButton playButton, pauseButton;

	/**
	 * Builds the controls and the list, restores dialog and flag state, reads the auto-play extra
	 * on a fresh launch, and then either starts an asynchronous playlist load or builds the
	 * playlist at once. Binding to the playback service is left to onStart.
	 */
	public void onCreate(Bundle restoredState)
	{
		super.onCreate(restoredState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio628476_activity_title);

		// Find those buttons & indicators
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls live in a ViewStub. Setting the inflated id to NO_ID lets the inflated
		// layout keep its own root id, and the stub is hidden if inflation returns nothing.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}
		// The play and pause buttons are looked up only after the stub is inflated; before that,
		// findViewById would return null.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // -1 means the theme index has not been resolved yet. It is later passed to
        // AppUtils.getAppName when share text falls back to the app name.
        if (themeIndex == -1) themeIndex = AppUtils.getThemeIndex(this);

		// Records whether a metadata fetch was in progress before recreation, so the playlist load
		// below can ask for a fresh copy.
		boolean gettingTrackInfo = false;
		if (restoredState != null) {
			showingTrackInfo = restoredState.getBoolean("ShowingTrackInfo");
			lastBadHtml = restoredState.getString("LastBad7Html");
			trackInfoItem = restoredState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) gettingTrackInfo = true;
			trackInfoTitle = restoredState.getString("TrackInfoTitle");
			trackInfoAlbum = restoredState.getString("TrackInfoAlbum");
			trackInfoArtist = restoredState.getString("TrackInfoArtist");
			trackInfoYear = restoredState.getString("TrackInfoYear");
			trackInfoShoutcast = restoredState.getString("TrackInfoShoutcast");
			trackInfoDescription = restoredState.getString("TrackInfoDescription");
			trackInfoScrollY = restoredState.getInt("TrackInfoScrollY", 0);
			statusText = restoredState.getString("StatusText");
			// Puts the saved title text back at once, before the service reconnects and
			// refreshPlayerUi decides whether to replace it.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = restoredState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = restoredState.getBoolean("NeedRefreshAction");
			playlistExpandable = restoredState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a first launch. After recreation
		// pendingAutoPlayTrack stays -1, so the same track is not started again.
		if (intent != null && restoredState == null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
		resumePending = false;

		// While the manager service is already loading or expanding, no second request is sent;
		// its result arrives later through PlaylistManagerReceiver.
		if (!Audio628476_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio628476_track_types, R.array.Audio628476_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 0 while track info is shown or being fetched, and otherwise
				// DateUtils.DAY_IN_MILLIS (86,400,000 ms). It is passed on as the
				// MAX_AGE_MILLISECS extra.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// A playlist that cannot be expanded is built at once from the four parallel
				// resource arrays, using the saved shuffle and repeat modes, and shown straight
				// away.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio628476/playlist_1";
				final Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(
									this,
									R.array.Audio628476_track_files,
									R.array.Audio628476_track_titles,
									R.array.Audio628476_track_descriptions,
									R.array.Audio628476_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.playlistId = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			// On recreation the restored bundle already holds playlistExpandable and
			// needRefreshAction, so they are worked out again only on a fresh launch.
			if (restoredState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio628476_track_types, R.array.Audio628476_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If an expansion is in progress, the refresh spinner is requested. Because the menu
			// does not exist yet, this only sets startProgressWhenReady.
			if (Audio628476_PlaylistManager.isExpanding(this)) showRefreshAction();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // White is passed as a marker telling applyColors to take the active color from the
        // toolbar theme instead of using white itself.
        applyColors(android.graphics.Color.WHITE);
	}

	private int activeColor = -536870913;

	private int inactiveColor = -536870913;

	/**
	 * Background color last applied to the controls bar from a toolbar swatch.
	 */
	private int toolbarColor;

	int themeIndex = -1;

	/**
	 * Sets activeColor, either from the toolbar theme style when given white or from the given
	 * color otherwise. It then derives inactiveColor by blending it with the theme, falling back
	 * to activeColor when the theme attribute is missing. Main controls and labels get
	 * activeColor; the shuffle and repeat indicators start in inactiveColor until their update
	 * methods recolor them by mode.
	 */
	private void applyColors(int defaultColor)
    {
        if (defaultColor == android.graphics.Color.WHITE) {
            final int themeRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                final int theme = ThemeUtils.getThemeStyle(this, themeRef);
                activeColor = ThemeUtils.getColorFromStyle(theme);
            }
        } else {
            activeColor = defaultColor;
        }
        inactiveColor = activeColor;
        final int themeRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            final int theme = ThemeUtils.getThemeStyle(this, themeRef);
            inactiveColor = ThemeUtils.getBlendedColor(theme, activeColor);
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(activeColor);
        final TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) current.setTextColor(activeColor);
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        final TextView duration = (TextView) findViewById(R.id.time_total);
        if (duration != null) duration.setTextColor(activeColor);
    }

    /**
     * A white swatch leaves the controls background as it is. The picture color always goes to
     * applyColors, where white again means "use the theme color".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int pictureColor)
    {
		if (swatchColor != android.graphics.Color.WHITE) {
			toolbarColor = swatchColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
		}
        applyColors(pictureColor);
    }

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
		//noinspection ConstantConditions
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Once bound, the service reference is stored and the UI is rebuilt from the service's state.
	 * The activity then reconciles its playlist with the one the service holds, and finally starts
	 * any auto-play that was waiting for the connection.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
			final ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;

			refreshPlayerUi();

			// If the service is paused on this playlist, the current-time label starts blinking to
			// show the paused state.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) blinkController.start();
				}
			}

			// Give the service the currently selected playlist and track, or set play on ready
			if (playlist != null && audioService != null) {
				final Playlist serviceList = audioService.getPlaylist();
				// A service with no list, or an empty one, receives this playlist. startTrackIndex
				// 0 and setPlayOnReady(false) keep it from starting playback on its own.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startTrackIndex = 0;
                    audioService.setPlayOnReady(false);
				} else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
					audioService.startTrackIndex = 0;
                    audioService.setPlayOnReady(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(serviceList);
				}
				// A track requested by the launch intent takes priority over resumePending, and
				// both flags are cleared so neither fires again on a later connection.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					resumePending = false;
				} else if (resumePending) {
					playTrack(0);
					resumePending = false;
				}
			}

			// The icons are refreshed here because getShuffleMode and getRepeatMode can fall back
			// to the now-connected service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			// Only the bound flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * When connected, it asks the cache service to merge and delete "audio_cache.dat", and only
	 * then selects this screen's own cache file. A disconnect also drops trackInfoLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
			final ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;
			audioCacheService.requestMergeAndDelete("audio_cache.dat");
			audioCacheService.selectCache("Audio628476_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

    /**
     * Each start reads the playback mode, binds the playback service once, registers the three
     * local receivers and draws the player in its current state. onStop undoes the binding and the
     * receivers.
     */
    @Override
	public void onStart()
	{
		super.onStart();
		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// Bind to the audio service
		if (!serviceBound && !bindRequested) {
			// bindRequested is set before binding so a repeated onStart, or playTrack, does not
			// bind a second time before onStop unbinds.
			bindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev842139.app1074727.audio.action.START", null, this, AudioService.class);
			// PLAYER_TYPE 0 is the same value that playback intents elsewhere in this class send.
			intent.putExtra("com.mivorio.dev842139.app1074727.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Receive audio service broadcasts
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1074727.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev842139.app1074727.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev842139.app1074727.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1074727.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev842139.app1074727.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Receive broadcasts from the ringtone service
		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1074727.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev842139.app1074727.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// Receive broadcast from PlaylistManager
		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1074727.Audio628476.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev842139.app1074727.Audio628476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev842139.app1074727.Audio628476.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev842139.app1074727.Audio628476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev842139.app1074727.Audio628476.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Runs before the service connects as well, so the player first shows the disabled,
		// no-track state.
		refreshPlayerUi();
	}

	/**
	 * Only expandable playlists are refreshed on restart. An already expanded list is expanded
	 * again, while a saved one is reloaded if it is no older than a day.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
            AdHelper.refresh();
			final PlaylistStatus playlistStatus = Audio628476_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

    @Override
    public void onResume()
    {
        super.onResume();
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    /**
     * Saves the scroll position every time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
		retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops all traffic with the services: it saves an expandable playlist unless a save or
     * expansion is already running, cancels the cache task, unbinds, unregisters the receivers and
     * hides the refresh spinner.
     */
    @Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio628476_PlaylistManager.isSavingOrExpanding(this)) savePlaylistAsync();

		// Detach any pending async playlist cache task
		if (playlistTask != null) {
			playlistTask.cancel(true);
			playlistTask = null;
		}

		// Unbinding only when a bind was requested keeps unbindService from running for a
		// connection that was never bound.
		if (bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// No longer listening for ringtone ready broadcasts
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// No longer listening for broadcasts from PlaylistManager
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Release player views
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * The metadata task is cancelled before super.onDestroy, and the item and service references
	 * are dropped.
	 */
	@Override
	public void onDestroy()
	{
		if (metadataTask != null) { 
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog state, the flags and the title. The scroll offset is read live from the
	 * dialog only while track info is showing; otherwise the key is left out and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
		    final View scrollView = trackInfoView.findViewById(R.id.scrollview);
		    if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds an empty playlist that carries only identity and modes, hands it to the manager
	 * through its static holder, and starts expansion from the resource arrays. The manager saves
	 * the result afterwards and reports back with PLAYLIST_EXPANDED, which hides the spinner shown
	 * here.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev842139.app1074727.Audio628476.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628476_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio628476/playlist_1";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();

        Audio628476_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628476_track_files);
        intent.putExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628476_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628476_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628476_track_types);
		intent.putExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.FILENAME", "Audio628476_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the scroll position. A waiting auto-play starts only if the service is stopped, or paused on
	 * a different playlist, so a paused track of this playlist is not restarted. For example, with
	 * pendingAutoPlayTrack 3 and the service paused on this list, nothing plays but the flag is
	 * still cleared.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628476));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		// Check if a track was selected before list load and play it, or set play on ready
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
                resumePending = false;
			} else {
				// With no auto-play waiting and no resume requested, there is nothing more to do.
				if (!resumePending) return;
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
                resumePending = false;
			}
		}

	}

	@Override
	public final void onItemClick(int index)
	{
		// A negative index means no real row was clicked.
		if (index < 0) return;
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the track as selected in this playlist, then plays it only when the adapter returns an
	 * item and the service is connected. Without a service, only the selection changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) playlist.selectTrack(index);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			// Let the service play whatever the list selected
			audioService.setPlaylist(playlist);
			audioService.startTrackIndex = 0;
            audioService.setPlayOnReady(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev842139.app1074727.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes refreshPlayerUi write the new track's title.
			trackTitleView = null;
			// If the connection has dropped, the service is bound again with the same play intent;
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Named preferences that hold the shuffle and repeat modes. They are separate from the
	 * activity's own getPreferences file used for the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev842139.app1074727.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored enum name defaults to OFF, so whenever preferences exist the result is non-null.
	 * A stored string that is not a constant name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode()
    {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same pattern as loadRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

	/**
	 * Applies the mode to the service, the playlist and the icon, then stores it with a
	 * synchronous commit. The toast appears only for a non-empty message, so menu choices, which
	 * pass null, show none.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Shuffles this playlist when switching to SHUFFLE. The service's list is shuffled only when
	 * it holds different tracks from this playlist, so a list with the same tracks as the one just
	 * shuffled is not shuffled a second time. Switching to SEQUENTIAL only changes the mode field.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		if (audioService != null) {
			final Playlist playlist = audioService.getPlaylist();
			if (playlist != null) {
				playlist.shuffleMode = mode;
				if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.isSameTracks(this.playlist))) {
					playlist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Order of precedence: the stored preference, then this playlist, then the service, then OFF.
	 * Because loadRepeatMode always has a default, the fallbacks run only when preferences are
	 * unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode returnMode;
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode != null) {
			returnMode = mode;
		} else {
			if (playlist != null) {
				returnMode = playlist.repeatMode;
			} else if (audioService != null) {
				returnMode = audioService.getRepeatMode();
			} else {
				returnMode = Playlist.RepeatMode.OFF;
			}
		}
		return returnMode;
	}

	/**
	 * Same order as getRepeatMode, ending with SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode returnMode;
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode != null) {
			returnMode = mode;
		} else {
			if (playlist != null) {
				returnMode = playlist.shuffleMode;
			} else if (audioService != null) {
				returnMode = audioService.getShuffleMode();
			} else {
				returnMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return returnMode;
	}

	/**
	 * Scrolls to the index saved by saveListPosition, or to the top when nothing was saved.
	 */
	private void restoreListPosition()
	{
		final int index;

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, for example when the
	 * list is empty. It also records the playlist's playback state and current track index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The refresh item stays only for expandable playlists. If showRefreshAction was called before
	 * the menu existed, its deferred request is applied here through startProgressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Null whenever the menu has no refresh item, which makes showRefreshAction defer its request
	 * and hideRefreshAction only clear the flag.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Ticks the submenu entries that match the current modes. Any shuffle mode other than
	 * SEQUENTIAL ticks "on", and an unmatched repeat mode leaves "off" ticked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		final MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				final Playlist.ShuffleMode mode = getShuffleMode();
				int id;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				final MenuItem menuItem = submenu.findItem(id);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}

		MenuItem menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			final SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				final MenuItem repeatItem = submenu.findItem(id);
				if (repeatItem != null) repeatItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the menu items. The shuffle cases leave consumed false, so
	 * super.onOptionsItemSelected still receives them after the mode changes. The repeat cases act
	 * only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			// Share text comes first from the service's now-playing title, skipped when it equals
			// no_track, with the item address added when the item shows it. It then falls back to
			// the selected playlist item, and finally to the app name.
			case R.id.share:
				String toShare = "";
				if (audioService != null && audioService.isPrepared()) {
					final String nowPlayingText = audioService.getCurrentTitle();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						//noinspection ConstantConditions
						toShare = getString(R.string.listening_to, nowPlayingText);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUri()) {
						if (toShare.length() > 0) toShare += " ";
						toShare += currentItem.uri;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					toShare = describeItem(playlist.currentItem());
				}
				if (toShare.length() == 0) {
					//noinspection ConstantConditions
					toShare = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
				startActivity(shareIntent);
				consumed = true;
				break;
			// The stop intent is sent only when the service is connected, but the item counts as
			// handled either way.
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
		}
		if (!consumed) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	/**
	 * True only when the service is connected and holds a playlist that isSamePlaylist matches
	 * with the one shown here. Most UI updates from the service depend on this.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The pending sound request: 1 means ringtone, 2 notification and 3 alarm, together with the
	 * track index. It carries the request across permission dialogs and the settings screen, and
	 * -1 means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Request code used to recognise the return from the system write-settings screen in
	 * onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Each menu entry encodes the action in its group id (1 ringtone, 2 notification, 3 alarm, 4
	 * share, 6 info) and the track index in its item id. The ringtone entry appears only on
	 * devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
                //noinspection ConstantConditions
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
            if (ringtoneEnabled && isPhone()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reads the track index back from the item id and the action from the group id. For the sound
	 * groups, the write-settings check comes first and the storage permission second; the actual
	 * change happens in setAsSound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);
		boolean handled = false;
		Intent intent = null;
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				handled = true;
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				handled = true;
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				handled = true;
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						final AudioItem sItem = playlist.getItem(index);
						if (sItem != null) {
							String toShare = describeItem(sItem);
							if (toShare.length() == 0) {
								//noinspection ConstantConditions
								toShare = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, toShare);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) startActivity(intent);
				}
				handled = true;
				break;
			// Remembers the item and shows progress dialog 3. Preparing that dialog starts the
			// metadata lookup.
			case 6:
				if (playlist != null) {
					final AudioItem sItem = playlist.getItem(index);
					if (sItem != null) {
						trackInfoItem = sItem;
						showDialog(3);
					}
				}
				handled = true;
				break;
			case 11:
				if (playlist != null) {
					final AudioItem sItem = playlist.getItem(index);
					if (sItem != null) {
						if (sItem.isCacheable() && !sItem.source.isLive()) {
							// Each pending intent gets a fresh request code. A PendingIntent with
							// the same code and an equal intent would otherwise reuse an earlier
							// one whose extras differ.
							final int requestCode = IdGenerator.next();
							final Playlist currentPlaylist = playlist;
							final String sItemTitle = sItem.title;
							// The song is to start playing once the download completes.
							final Intent playIntent = new Intent("com.mivorio.dev842139.app1074727.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev842139.app1074727.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev842139.app1074727.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev842139.app1074727.extra.PLAYLIST_ID", currentPlaylist.playlistId);
							}
							playIntent.putExtra("com.mivorio.dev842139.app1074727.extra.PLAYLIST_MANAGER_PREFIX", Audio628476_PlaylistManager.getActionPrefix());
							if (sItemTitle != null && !sItemTitle.isEmpty()) playIntent.putExtra("com.mivorio.dev842139.app1074727.extra.TITLE", sItemTitle);
							// The pending playlist load intent lets whatever runs the play request
							// load the saved playlist file first.
							final Intent loadIntent = Audio628476_PlaylistManager.createLoadIntent(this, "Audio628476_playlist.json");
							playIntent.putExtra("com.mivorio.dev842139.app1074727.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingPlayIntent != null) {
								// Download, then start playing when downloaded
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(sItem.uri, false, true, pendingPlayIntent);
								} else {
									// Not connected to the cache service, so start it with the pending play request.
									final Intent requestIntent = new Intent("com.mivorio.dev842139.app1074727.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									requestIntent.putExtra("com.mivorio.dev842139.app1074727.extra.FROM_URI", sItem.uri);
									requestIntent.putExtra("com.mivorio.dev842139.app1074727.extra.AUTOPLAY", true);
									requestIntent.putExtra("com.mivorio.dev842139.app1074727.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(requestIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								//noinspection ConstantConditions
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				handled = true;
				break;
			case 12:
				if (playlist != null) {
					final AudioItem sItem = playlist.getItem(index);
					if (sItem != null) {
						// Plain download without auto-play. Only cacheable items that are not live
						// streams are fetched.
						if (sItem.isCacheable() && !sItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(sItem.uri);
							} else {
								final Intent requestIntent = new Intent("com.mivorio.dev842139.app1074727.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								requestIntent.putExtra("com.mivorio.dev842139.app1074727.extra.FROM_URI", sItem.uri);
								requestIntent.putExtra("com.mivorio.dev842139.app1074727.extra.AUTOPLAY", false);
								startService(requestIntent);
							}
						}
					}
				}
				handled = true;
				break;
			// Cancelling needs a bound cache service; without one, nothing is done.
			case 13:
				if (playlist != null && audioCacheService != null) {
					final AudioItem sItem = playlist.getItem(index);
					if (sItem != null) audioCacheService.cancelDownload(sItem.uri);
				}
				handled = true;
				break;
			case 14: // Play
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			case 16: // Pause
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
					audioService.startTrackIndex = 0;
                    audioService.setPlayOnReady(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case 17: // Stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
					audioService.startTrackIndex = 0;
                    audioService.setPlayOnReady(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// The current track is sought to 0 in the service. The stored progress is reset in the
			// cache service when connected, and the list is redrawn only if something changed.
			case 18: // Reset progress
				if (audioService != null && playlist != null) {
					boolean mustNotifyDataSetChanged = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.startTrackIndex = 0;
                        audioService.setPlayOnReady(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(index), 0);
						}
						mustNotifyDataSetChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(index), 0);
						mustNotifyDataSetChanged = true;
					}
					if (mustNotifyDataSetChanged) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				handled = true;
				break;
			case 19:
				if (playlist != null) {
					final AudioItem sItem = playlist.getItem(index);
					if (sItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(sItem.uri);
						} else {
							final Intent deleteIntent = new Intent("com.mivorio.dev842139.app1074727.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev842139.app1074727.extra.FROM_URI", sItem.uri);
							startService(deleteIntent);
						}
					}
				}
				handled = true;
				break;
		}
		// Every known group counts as handled; any other group goes to the superclass.
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Records the request. If storage permission is missing, it either shows a rationale dialog or
	 * asks directly, using the request type as the request code so onRequestPermissionsResult can
	 * tell the three sound types apart. If permission is already granted, it sets the sound at
	 * once and clears the pending state.
	 */
	private void requestStoragePermission(final int requestType, final int index)
	{
		pendingRequestType = requestType;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored request type, which is the value this method
								// just saved, as the permission request code.
								ActivityCompat.requestPermissions(Audio628476.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// Already granted, so perform the request now
			switch (requestType) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Cancelling the dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Request codes 1 to 3 map to the ringtone, notification and alarm types and apply to the
	 * stored item index. For example, code 2 with the first result granted sets the saved track as
	 * the notification sound. The pending state is cleared afterwards, whether the permission was
	 * granted or denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

	/**
	 * Opens the system screen for changing system settings, aimed at this app through a package:
	 * URI. The answer comes back in onActivityResult with code 50.
	 */
	private void requestWriteSettings(final int requestType, final int index)
	{
		pendingRequestType = requestType;
		pendingItemIndex = index;
		final String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev842139.app1074727"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
					default:
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Before Android M there is no runtime check for writing system settings, so the answer is
	 * always true there.
	 */
	private boolean canWriteSettings()
	{
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * May be called from outside the main thread, so all UI work is posted to uiHandler. The task
	 * and item are cleared first so the progress dialog's cancel handler finds nothing to stop.
	 * The stream statistics section is built only for a non-empty result; it reports online
	 * whenever streamStatus is non-zero.
	 */
	private void showTrackInfo(final AudioItem item, final PlaylistResult playlistResult)
	{
		metadataTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
                    removeDialog(3);
					//noinspection ConstantConditions
					final String lineSeparator = System.getProperty("line.separator");
					// The result is compared with PlaylistResult.empty() by reference, so only
					// that exact instance counts as "no result".
					if (playlistResult != null && playlistResult != PlaylistResult.empty()) {
						if (playlistResult.getDescription().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + playlistResult.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(playlistResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, playlistResult.currentListeners, playlistResult.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, playlistResult.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, playlistResult.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, playlistResult.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
                    showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for any address that is not null and differs from lastBadHtml; while lastBadHtml is
	 * null, every non-null address counts as new.
	 */
	private boolean isNewHtml(final String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Dialog 2 is the track-info view and dialog 3 an indeterminate progress dialog. The
	 * managed-dialog mechanism keeps each dialog once created and calls onPrepareDialog every time
	 * it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		switch (id) {
		case 2:
			// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
			// reach its child views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup only while one is running.
					// It then discards the dialog so the next request builds it again.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		    break;
		}
		return dialog;
	}

	/**
	 * For dialog 2, each section is filled from the trackInfo fields, and the heading, rule and
	 * text of any empty section are hidden. For dialog 3, a new metadata lookup starts each time
	 * the dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
                final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }
                final View shoutcastHeading =trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine =trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the dialog has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
            }
            break;
		case 3:
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
				// Live streams use the stream-info task, unless the address matches lastBadHtml.
				// In that case the empty result is shown, with only title and description.
				if (item.source.isLive()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						final Audio628476StreamInfoCallback liveCallback = new Audio628476StreamInfoCallback(this, item);
						final StreamInfoTask streamTask = new StreamInfoTask(liveCallback);
						metadataTask = streamTask;
						streamTask.execute(item.uri);
					} else {
						showTrackInfo(item, PlaylistResult.empty());
					}
				} else {
					trackInfoItem = item;
					final Audio628476TrackInfoCallback callback = new Audio628476TrackInfoCallback(this, item);
					// Asset tracks are opened through the asset manager, under the playlist folder
					// when one is set; for example, folder "music" and uri "a.mp3" give
					// "music/a.mp3". Other tracks are read by address through FileInfoTask.
					if (item.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(callback);
						metadataTask = assetTask;
						try {
							String fileName = item.uri;
							if (playlist.folder != null && !"".equals(playlist.folder)) {
								fileName = playlist.folder + "/" + fileName;
							}
							assetTask.execute(getAssets().openFd(fileName));
						} catch (IOException ioe) {
							ioe.printStackTrace();
							metadataTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio628476ItemInfoFallback(this, item));
							}
						}
					} else {
						final FileInfoTask fileTask = new FileInfoTask(callback);
						metadataTask = fileTask;
						fileTask.execute(item.uri);
					}
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new Audio628476TrackInfoFailure(this));
				}
			}
		}
	}

    /**
     * The result code from the settings screen is ignored; the permission is checked again
     * instead. If writing is now allowed, the stored request continues to the storage permission
     * step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

	/**
	 * A device without a telephony manager counts as a phone; only PHONE_TYPE_NONE counts as not a
	 * phone.
	 */
	private boolean isPhone() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that a ringtone is requested only on a
	 * phone. It then hands the item, the playlist folder and the sound type to SetRingtoneService.
	 * Each failed check shows its own toast.
	 */
	private void setAsSound(final int index, final int type)
	{
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) item = playlist.getItem(index);
				if (item != null) {
					if (!item.source.isLive()) {
						if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev842139.app1074727.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev842139.app1074727.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev842139.app1074727.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
		String result;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				//noinspection ConstantConditions
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				//noinspection ConstantConditions
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				//noinspection ConstantConditions
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (album, artist, year)" from the parts that are present, then adds the address
	 * when the item shows it, and wraps the result in listening_to. For example, title "Song",
	 * album "A", no artist and year "1999" give "Song (A, 1999)". With no title, the address alone
	 * is used. An empty result is returned unwrapped so callers can switch to the app name.
	 */
	@SuppressWarnings({"ConstantConditions"})
	private String describeItem(final AudioItem item)
	{
        String toShare = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				toShare = title;
				if (item.showsUri()) {
					if (toShare.length() > 0) toShare += " ";
					toShare += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				toShare = item.uri;
			}
		}
		return toShare.length() > 0 ? getString(R.string.listening_to, toShare) : toShare;
	}

    /**
     * Updates the seek bar and current time from the service and schedules itself again after 1000
     * ms while the service is playing. It stops when playback stops or when onStop has cleared the
     * seek bar. A progress of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
					final int progress = audioService.getProgress();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
			}
        }
    };

	/**
	 * Play hands this playlist to the service and plays its selected track. Previous and next go
	 * to the service only when it is playing this playlist; otherwise they move the local
	 * selection and redraw the list. The shuffle indicator toggles, and repeat cycles OFF, then
	 * ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each change.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startTrackIndex = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev842139.app1074727.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
				intent.putExtra("com.mivorio.dev842139.app1074727.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			final Playlist.RepeatMode curRepeat = getRepeatMode();
			switch (curRepeat) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			return;
		}
		startProgressWhenReady = true;
	}

	/**
	 * Also clears any request that was waiting, so a menu created later does not show the spinner.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

    /**
     * bindRequested is true from the bindService call until onStop unbinds. serviceBound is true
     * only while the connection reports itself connected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private AudioService audioService;

	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    /**
     * Created during construction, so its runnables run on that thread's looper, the activity's
     * main thread. Track-info results are posted through it.
     */
    private final Handler uiHandler = new Handler();
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible. It is started when
     * playback pauses; resetBlink stops it and leaves the label visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible =! blinkVisible;
            }
        }
    });
    private int lastRotation = -1;
    /**
     * Track index to auto-play once the service and playlist are ready; -1 means none.
     */
    private int pendingAutoPlayTrack = -1;

	/**
	 * The manager reports back with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second makes
	 * PlaylistManagerReceiver start an expansion instead.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		final Intent intent = new Intent("com.mivorio.dev842139.app1074727.Audio628476.PlaylistManager.action.LOAD", null, this, Audio628476_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.FILENAME", "Audio628476_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist is handed over through the manager's static holder before the save intent
	 * starts, so the manager finds it when the intent is handled.
	 */
	private void savePlaylistAsync() {
		final Intent intent = new Intent("com.mivorio.dev842139.app1074727.Audio628476.PlaylistManager.action.SAVE", null, this, Audio628476_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.FILENAME", "Audio628476_playlist.json");
		Audio628476_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The pause button shows only when the service is playing this playlist; in every other case
	 * the play button shows.
	 */
	private void updatePlayPause(boolean isPlaying)
	{
		boolean show = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with activeColor. SEQUENTIAL and any other
	 * mode reset the plain shuffle icon in inactiveColor.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
	{
		final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS shows the plain repeat icon and, like
	 * ONE_TRACK, ends up tinted with activeColor, while OFF uses inactiveColor.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
	{
		final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
			}
		}
	}

	/**
	 * One toast is reused, so quick taps replace its text instead of queueing several toasts.
	 */
	private Toast toast = null;

	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * These static package-private methods let other classes in this package, when given an
	 * instance, reset its private fields or show track info on it.
	 */
	static void clearPendingAutoPlayTrack(Audio628476 audio)
	{
		audio.pendingAutoPlayTrack = -1;
	}

	static void clearResumePending(Audio628476 audio)
	{
		audio.resumePending = false;
	}

	static void clearTrackInfoLoader(Audio628476 audio)
	{
		audio.trackInfoLoader = null;
	}

	static void showStreamInfo(Audio628476 audio, AudioItem item, PlaylistResult playlistResult)
	{
		audio.showTrackInfo(item, playlistResult);
	}

	static void clearPendingRequestType(Audio628476 audio)
	{
		audio.pendingRequestType = -1;
	}

	static void clearPendingItemIndex(Audio628476 audio)
	{
		audio.pendingItemIndex = -1;
	}

	static void resetTrackInfoScroll(Audio628476 audio)
	{
		audio.trackInfoScrollY = 0;
	}

	static void clearTrackInfoItem(Audio628476 audio)
	{
		audio.trackInfoItem = null;
	}

	static void clearMetadataTask(Audio628476 audio)
	{
		audio.metadataTask = null;
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			final Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) return;
					// A new version of the service's playlist, so select the track the service is on
					int index = serviceList.currentIndex();
					if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) index = newPlaylist.indexOfUri(item.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.selectTrack(index);
				}
				// The new list takes over the service's playback state before replacing the
				// service's list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startTrackIndex = 0;
		}
	}

    /**
     * Registered in onStart for the ringtone-set and error results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.mivorio.dev842139.app1074727.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app1074727.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	/**
	 * Reacts to the manager's results. LOADED and EXPANDED both adopt the manager's list with the
	 * current shuffle and repeat modes, sync it with the service and redraw. LOADED also saves the
	 * list again and refreshes the player. EXPANDED hides the spinner, since the expansion request
	 * already asked for a save. NOT_LOADED falls back to expanding, and only an expansion error
	 * hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@SuppressWarnings("ConstantConditions")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev842139.app1074727.Audio628476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced. It is true when the service has no
				// list, or holds the old version of this playlist, and in that case the new list
				// is pushed to the service below.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio628476_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistAsync();
					// Refresh the service with the new playlist if this is the same playlist as is currently playing
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) blinkController.start();
						}
					}
				}
			} else if ("com.mivorio.dev842139.app1074727.Audio628476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev842139.app1074727.Audio628476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio628476_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Refresh the service with the new playlist if this is the same playlist as is currently playing
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev842139.app1074727.Audio628476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No action needed
			} else if ("com.mivorio.dev842139.app1074727.Audio628476.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String textStatus = intent.getStringExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.STATUS");
				if (textStatus != null) {
					// The status extra must name a PlaylistStatus constant, since valueOf throws
					// for any other string.
					final PlaylistStatus status = PlaylistStatus.valueOf(textStatus);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this playlist, so events for
	 * another screen's playlist never touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev842139.app1074727.broadcast.STATE_CHANGED".equals(action)) {
				final String textState = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app1074727.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(textState);
				switch (state) {
					// On stop, the progress and time are reset and blinking ends. The title is
					// cleared unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPause(false);
						resetBlink();
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPause(true);
						resetBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Paused:
						updatePlayPause(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPause(true);
						resetBlink();
						break;
				}
				// After any state change the list is redrawn so each row's indicator follows the
				// new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev842139.app1074727.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only while a seek bar is cached, that is after
				// refreshPlayerUi and before onStop.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev842139.app1074727.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormat.format(progress));
				}
			} else if ("com.mivorio.dev842139.app1074727.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newTitle = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, new text blanks the
				// title unless no_track is already showing.
				if (newTitle == null || newTitle.length() == 0) {
					newTitle = getString(R.string.no_track);
				} else {
					// When stopped, don't overwrite the message already shown.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) newTitle = "";
						}
					}
				}
				setTrackTitle(newTitle);
            } else if ("com.mivorio.dev842139.app1074727.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev842139.app1074727.broadcast.ERROR".equals(action)) {
				// Errors from the service are shown in the title slot.
				final String message = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
			}
		}
	}

	/**
	 * Looks up the seek bar again each time because onStop clears it. When the service is playing
	 * this playlist, it sets the seek range, time labels and title from the service and starts the
	 * progress updater. Otherwise it disables the seek bar and resets every label to the empty,
	 * no-track state.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached yet, no status text
					// exists, or no_track is showing, so a message the service has already set is
					// not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					int progress = audioService.getProgress();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// A duration of -1 shows "0:00" as the total time.
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				//noinspection Convert2Diamond
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) audioService.seekTo(progress);
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPause(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPause(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The time labels are looked up once and kept; onStop does not clear them.
	 */
	private void setTotalTime(final String time)
	{
		if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) timeTotalView.setText(time);
	}

	private void setCurrentTime(final String time)
	{
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(time);
	}

	/**
	 * The field and the view are updated together, so statusText, which is saved in the bundle,
	 * always matches what is displayed.
	 */
	private void setTrackTitle(final String title)
	{
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * Does nothing until setCurrentTime has cached the time view.
	 */
	private void resetBlink()
	{
		if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks the cache service's records against this playlist on a background thread and reports
	 * whether any record changed. It reads shared state through the activity field. Pinned or
	 * downloaded entries are checked against their files on disk. When the playback service is
	 * known, queued entries are also downloaded and the playing, streaming or paused state is
	 * corrected for each entry.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		Audio628476 activity;

		@SuppressWarnings("ConstantConditions")
		@Override
		protected final Object doInBackground(final Object... params) {
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoQueueEnabled = CacheSettings.isAutoQueueEnabled();
				if (activity.audioService != null) {
					final boolean isOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For a list the service is not playing, the empty item stands in as the
					// current item. Every state change tied to the current track is also gated on
					// isOurPlaylist.
					final AudioItem currentItem = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						final AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							final String listUri = listItem.uri;
							final boolean isCurrent = listItem.isSameTrackAs(currentItem);
							if (activity.audioCacheService.hasItem(listUri)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(listUri);
								if (cacheItem.pinned) {
									// The item was pinned so verify the cache file is present.
									boolean cached = false;
									if (cacheEnabled && (activity.audioCacheService != null)) {
										if (cacheItem.filePath != null) {
											if (cacheItem.filePath.length() > 0) {
												final File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));
												cached = file.exists();
											}
										}
									}
									// A pinned entry whose file is missing, or any pinned entry
									// while caching is disabled, is marked as not downloaded.
									if (!cached) {
										// The file is missing or the cache is disabled so unpin it.
										activity.audioCacheService.setDownloaded(listUri, false);
										result = true;
									}
								} else {
									final CacheItem.CacheState state = cacheItem.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										// Verify the cache file is present.
										boolean cached = false;
										if (cacheEnabled && (activity.audioCacheService != null)) {
											if (cacheItem.filePath != null) {
												if (cacheItem.filePath.length() > 0) {
													final File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));
													cached = file.exists();
												}
											}
										}
										// A DOWNLOADED entry with its file present is marked
										// downloaded again; without its file it falls back to
										// NONE. Either way the pass counts as a change.
										if (cached) {
											activity.audioCacheService.setDownloaded(listUri, true);
										} else {
											activity.audioCacheService.setState(listUri, CacheItem.CacheState.NONE);
										}
										result = true;
									}
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded only while auto-queueing is
								// enabled and the item is cacheable and not live.
								if (autoQueueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (listItem.isCacheable() && !listItem.source.isLive()) {
										activity.audioCacheService.download(listItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Marked as playing or streaming but it is not the current item of this playlist.
									if (!(isOurPlaylist && isCurrent)) {
										activity.audioCacheService.setState(listUri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The service's current track gets STREAMING or PLAYING while it plays
							// and PAUSED while paused. A stopped current track keeps its record
							// unchanged.
							if (isOurPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(listUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(listUri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(listUri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the file checks for pinned and downloaded
					// entries run.
					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						final AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							final String listUri = listItem.uri;
							if (activity.audioCacheService.hasItem(listUri)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(listUri);
								if (cacheItem.pinned) {
									// The item was pinned so verify the cache file is present.
									boolean cached = false;
									if (cacheEnabled && (activity.audioCacheService != null)) {
										if (cacheItem.filePath != null) {
											if (cacheItem.filePath.length() > 0) {
												final File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));
												cached = file.exists();
											}
										}
									}
									if (!cached) {
										// The file is missing or the cache is disabled so unpin it.
										activity.audioCacheService.setDownloaded(listUri, false);
										result = true;
									}
								} else {
									final CacheItem.CacheState state = cacheItem.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										// Verify the cache file is present.
										boolean cached = false;
										if (cacheEnabled && (activity.audioCacheService != null)) {
											if (cacheItem.filePath != null) {
												if (cacheItem.filePath.length() > 0) {
													final File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));
													cached = file.exists();
												}
											}
										}
										if (cached) {
											activity.audioCacheService.setDownloaded(listUri, true);
										} else {
											activity.audioCacheService.setState(listUri, CacheItem.CacheState.NONE);
										}
										result = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService audioCacheService2 = activity.audioCacheService;
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		protected final void onPostExecute(final Object resultObject) {
			// The list is redrawn only when the task was not cancelled and at least one record
			// changed.
			final Boolean result = (Boolean) resultObject;
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
