/*
 * Runs an audio playlist screen. It gets a Playlist, either built at once from track resource
 * arrays or loaded and expanded through Audio628477_PlaylistManager, and shows it in a
 * RecyclerView through PlaylistAdapter. It drives AudioService in two ways: it sends play, pause,
 * stop, previous and next intents, and it binds to the service for direct calls. onStart binds the
 * service and registers three local broadcast receivers, and onStop unbinds and unregisters them,
 * so service, ringtone and playlist-manager updates reach the screen only between those calls. A
 * per-track context menu can set a track as a ringtone, notification or alarm sound after
 * permission checks, share it, or open a track-info dialog that background tasks fill in.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio628477 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * True when the track resources make Playlist.isExpandable report an expandable playlist. It
     * then drives the JSON load in onCreate, the reload or re-expand in onRestart and the save in
     * onStop. It is kept across recreation under the PlaylistIsExpandable key.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none. The
     * same number is passed as the requestCode to requestPermissions, so
     * onRequestPermissionsResult can map the answer back to a RingtoneManager type.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, or -1. It is always reset together
     * with pendingRequestType when a permission flow ends, whether granted, refused or cancelled.
     */
    private int pendingItemIndex = -1;
    /**
     * The playlist the adapter shows. It is replaced when the playlist manager broadcasts a loaded
     * or expanded playlist, or when onServiceConnected finds the service already holding the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Refresh item found in onCreateOptionsMenu. It is null before the menu exists and when
     * needRefresh has removed the item, so showRefreshAction must cope with null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that came before the menu item existed.
     * onCreateOptionsMenu replays it, and the flag is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Decides whether the options menu keeps the refresh item. onCreateOptionsMenu removes the
     * item when this is false.
     */
    private boolean needRefresh;

    /**
     * Tint for the play, pause, previous and next buttons, the title and the time texts, and for
     * an active shuffle or repeat indicator. applyThemeColors replaces it.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when shuffle or repeat is off. applyThemeColors
     * derives it from primaryColor.
     */
    private int secondaryColor = -536870913;
    private int toolbarColor;

    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * True only between onServiceConnected and onStop or a disconnect. playTrackAt checks it to
     * decide whether to bind again.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Set when bindService is called and cleared in onStop. It makes onStop unbind only a
     * connection that was requested, and it stops onStart from binding twice.
     */
    private boolean bindRequested = false;
    private Toast toast = null;
    /**
     * Asks for the first track to be auto-played once a playlist and a service are both present.
     * onCreate sets it to false and nothing shown sets it to true, so in practice only
     * autoPlayTrack starts playback.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is used once, by
     * onServiceConnected or refreshAdapter, whichever first sees both a playlist and a service,
     * and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;

    /**
     * Switches for the context-menu entries (ringtone, notification, alarm, share) and the share
     * menu item. Each starts out true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time text between visible and invisible, giving a blinking clock
     * while playback is paused. blinkVisible holds the state the next tick applies, and
     * stopBlinking stops the timer and forces the text visible again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity, so its posts run on the main thread. Track-info results and
     * fallbacks are posted through it before they touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service for the playback position and copies it into the seek bar and the
     * current-time text. It schedules itself again one second later only while the service is
     * playing, so the loop ends by itself on pause or stop. Setting seekBar to null in onStop also
     * ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getProgress();
                // A position of -1 means none is known. The bar still receives -1, which SeekBar
                // clamps to its minimum, and the text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Update every second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private static boolean defaultFlag = true;
    /**
     * Set when cacheConnection connects. Download, delete, cancel and progress actions call it
     * directly when it is set; download and delete fall back to intents for AudioCacheService when
     * it is not.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background pass that reconciles cache records with files and playback. onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistHolder cacheItemRef;

    /**
     * On connect, takes the AudioService from the binder, refreshes the controls and reconciles
     * playlists. A service with no tracks gets this screen's playlist without starting playback. A
     * service already holding the same playlist becomes the source, so the list shows the
     * service's own selection and state. A pending auto-play request is then run, and the shuffle
     * and repeat indicators are redrawn last so they show the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get the service instance from the binder
            ServiceBinder binder = (ServiceBinder)service;
            // binder.service.get() can yield null; the steps below check audioService before using
            // it.
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            updatePlayerState();
            // Connecting while this playlist is paused restarts the blinking clock, since the
            // Paused broadcast may have arrived while the activity was stopped.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service is given this playlist from the first track, and
                // setPlayOnReady(false) keeps it from starting by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setPlayOnReady(false);
                } else {
                    // When the service already plays the same playlist, its instance replaces the
                    // local one and is pushed into the adapter, so the current-track selection in
                    // the list matches the service.
                    boolean playlistReloaded = playlist.isSamePlaylist(servicePlaylist);
                    if (playlistReloaded) {
                        playlist = servicePlaylist;
                        audioService.startTrackIndex = 0;
                        audioService.setPlayOnReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit auto-play index takes precedence over autoPlayPending. Both are
                // cleared after use so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService stays set until onDestroy, so calls made
            // after a disconnect still go to the old instance.
            serviceBound = false;
        }
    };

    /**
     * On connect, asks AudioCacheService to merge and delete audio_cache.dat and then selects
     * Audio628477_cache.dat, in that order. It does this before any cache action of this screen
     * runs through the direct audioCacheService calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get the service instance from the binder
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            audioCacheService.requestMergeAndDelete("audio_cache.dat");
            audioCacheService.selectCache("Audio628477_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheItemRef is dropped with the binding, since it belongs to the cache service that
            // just went away.
            cacheBound = false;
            cacheItemRef = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * One static checker shared by every instance. isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Static hooks that let code holding an Audio628477 reach its private track-info state. This
     * one hands a finished stream or track result to onTrackInfoLoaded.
     */
    static void showStreamInfo(Audio628477 audio, AudioItem item, PlaylistResult result) {
        audio.onTrackInfoLoaded(item, result);
    }

    /**
     * Resets the saved track-info scroll position so the next info dialog opens at the top.
     */
    static void resetTrackInfoScroll(Audio628477 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Clears the item whose info is being fetched. A null pendingItem makes onPrepareDialog post
     * the failure path instead of starting a task.
     */
    static void clearTrackInfoItem(Audio628477 audio) {
        audio.pendingItem = null;
    }

    /**
     * Forgets the running metadata task, so cancelling the progress dialog no longer tries to
     * cancel it.
     */
    static void clearMetadataTask(Audio628477 audio) {
        audio.currentTask = null;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628477_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Names of the activity classes this screen lists as parents, read from a string-array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the music controls, wires each control to onClick, restores track-info and refresh
     * state from a saved bundle, and then chooses how to get the playlist. If the playlist manager
     * is idle, an expandable playlist is requested from its JSON file, and any other playlist is
     * built at once from the track resource arrays. If the manager is busy, its result arrives
     * later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio628477_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's root instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons may already be cached, because setTrackTitle and setPlayPauseVisible also
        // look views up lazily.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view is required: it is used here without a null check, and playTrackAt and
        // the receivers read its adapter as well.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The theme index is resolved once. getAppName uses it later to build the fallback share
        // text.
        if (themeIndex == -1) {
            themeIndex = AppUtils.getThemeIndex(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys mirror onSaveInstanceState. A restored GettingTrackInfo item means a
            // track-info fetch was running, and the dialog's onPrepareDialog starts it again.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The default of 0 covers bundles saved while the info dialog was closed, since the
            // scroll position is stored only when the dialog is showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the last now-playing text before the service connects, so the title
                // does not flash back to empty.
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent data = getIntent();
        // The auto-play extra is read only on a fresh start. A recreated activity must not start
        // the requested track again.
        if (data != null && savedInstanceState == null) {
            autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);
            data.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // The first branch runs when the manager is idle. Otherwise a load or expansion is already
        // under way and its broadcast will deliver the playlist.
        if (!Audio628477_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio628477_track_types, R.array.Audio628477_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Maximum playlist age of one day, unless track info is being restored
                long duration = (showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(duration);
            } else {
                // A non-expandable playlist is built from the resource arrays right away, with the
                // stored shuffle and repeat modes and the class name as its id, and is shown at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio628477/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this,
                        R.array.Audio628477_track_files, R.array.Audio628477_track_titles,
                        R.array.Audio628477_track_descriptions, R.array.Audio628477_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are still computed so that the menu and onStop behave
            // correctly. After recreation they come from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio628477_track_types, R.array.Audio628477_track_files);
                needRefresh = playlistExpandable;
            }

            // While an expansion runs, the refresh action shows progress. If the menu does not
            // exist yet, refreshPending carries the request.
            if (Audio628477_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the screen rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded at creation in lastRotation.
            lastRotation = display.getRotation();
        }

        // White tells applyThemeColors that no toolbar colour is known yet, so the colours come
        // from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }

    /**
     * White means no usable toolbar colour, so primaryColor comes from the toolbar theme style. If
     * that theme attribute does not resolve, primaryColor keeps its previous value. Any other
     * colour is used as it is. secondaryColor starts equal to primaryColor and is blended with the
     * theme style when one resolves. Transport buttons and texts then get the primary tint, and
     * the shuffle and repeat indicators get the secondary tint.
     */
    private void applyThemeColors(int toolbarBgColor) {
        if (toolbarBgColor == Color.WHITE) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getColorFromStyle(ThemeUtils.getThemeStyle(this, themeResId));
            }
        } else {
            primaryColor = toolbarBgColor;
        }

        // Without a resolvable toolbar theme, both tints end up the same colour.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getBlendedColor(ThemeUtils.getThemeStyle(this, themeResId),
                    primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView curTimeView = (TextView)findViewById(R.id.time_current);
        if (curTimeView != null) {
            curTimeView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * A non-white toolbar background also paints the music controls. The theme colour is passed on
     * even when it is white, in which case applyThemeColors falls back to the theme style.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarThemeColor) {
        if (toolbarBgColor != Color.WHITE) {
            toolbarColor = toolbarBgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarThemeColor);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Reads the playback mode, binds the player service once, and registers the service, ringtone
     * and playlist-manager receivers with LocalBroadcastManager. Each receiver field is null here
     * after onStop, so every start registers a fresh receiver that the next onStop unregisters.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev842139.app1074727.audio.action.START", null,
                    this, AudioService.class);
            // A player type of 0 is sent here, in playTrackAt's download-and-play intent and in
            // the play button intent.
            intent.putExtra("com.mivorio.dev842139.app1074727.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074727.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074727.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074727.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074727.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074727.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074727.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app1074727.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074727.Audio628477.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app1074727.Audio628477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app1074727.Audio628477.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app1074727.Audio628477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app1074727.Audio628477.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the connection callback runs, audioService may be null, and this shows the idle
        // "no track" state until onServiceConnected refreshes it.
        updatePlayerState();
    }

    /**
     * Only expandable playlists are refreshed on return. EXPANDED status runs the expansion again,
     * SAVED reloads the JSON with a one-day maximum age, and any other status leaves the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio628477_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long duration = DateUtils.DAY_IN_MILLIS; // Maximum playlist age of one day
                    loadPlaylist(duration);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is written on every pause, so restoreListPosition in refreshAdapter
        // returns to the same row after a reload.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Left empty without calling super, so nothing runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache sync, unbinds the player, and unregisters all three receivers. The cached title view
     * and seek bar are dropped so they are looked up again after the next start. The seek bar
     * being null also stops the progress polling.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio628477_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The connection is released only if a bind was requested, and the flags are reset so that
        // onStart binds again.
        if (this.bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // A running metadata task is cancelled before teardown, and pendingItem is cleared so no
        // info fetch is restored.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        // The service reference is dropped here rather than in onServiceDisconnected. Calls made
        // after onStop therefore still reach the old instance until now.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag records that a non-configuration instance is being handed over, and onPause
        // resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The track-info scroll position is read from the
     * live dialog view, and only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is running. Its presence on restore is what marks a
        // fetch as in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Puts an empty playlist with this screen's name, modes and id into the manager's static slot,
     * then asks the manager to expand it from the file, title, description and type resource
     * arrays and to save the result to Audio628477_playlist.json. The answer comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh action shows progress until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1074727.Audio628477.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio628477_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio628477/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        // This must happen before startService, because the manager reads the playlist to expand
        // from this shared slot.
        Audio628477_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio628477_track_files);
        intent.putExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio628477_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio628477_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio628477_track_types);
        intent.putExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.FILENAME", "Audio628477_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * The first call creates the adapter, with this activity as click and context-menu listener.
     * Later calls only swap in the new playlist. The saved scroll position is then restored, and a
     * pending auto-play runs only if the service is stopped, or paused on a different playlist.
     * Reloading the list therefore never interrupts a track already playing from it. The auto-play
     * request is cleared either way.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter treeAdapter = new PlaylistAdapter(this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio628477);
            recyclerView.setAdapter(treeAdapter);
        } else {
            PlaylistAdapter baseAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (baseAdapter != null) {
                baseAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Example: the service is paused on this same playlist, so playlistReloaded is
                // true and the requested track is not started; only the request is cleared.
                boolean playlistReloaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistReloaded)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistReloaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistReloaded)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * -1 until onCreate resolves it through AppUtils.getThemeIndex.
     */
    int themeIndex = -1;

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Selects the track locally, hands the whole playlist to the service, and starts the service's
     * play action with the track index. If the service is known but no longer bound, it binds
     * again with the same intent so onServiceConnected refreshes the controls; otherwise it
     * refreshes them now. Nothing is sent when the adapter has no item at the position or no
     * service is known.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.selectTrack(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setPlayOnReady(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app1074727.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerState();
            }
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes. The list position uses
     * Activity.getPreferences(int) instead, which is a separate file private to this activity
     * class.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.mivorio.dev842139.app1074727.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, then stores its
     * enum name. commit writes synchronously, so getRepeatMode reads the new value at once. A
     * toast is shown only for non-empty text, which is why the menu passes null and the indicator
     * button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, shuffling it when the mode is SHUFFLE. The
     * service's own playlist gets the same mode, but it is reshuffled only when there is no local
     * playlist or its tracks differ from the local ones. The indicator is updated and the mode
     * name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.isSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored preference wins. Because loadRepeatMode falls back to OFF when the key is absent,
     * the playlist and service fallbacks are reached only when getPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode. An unset preference already yields SEQUENTIAL, so the later
     * fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
     * constant name, so only values written by setRepeatMode may sit under this key.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getPreferences();
        if (pref != null) {
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; valueOf has the same constant-name
     * precondition as in loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getPreferences();
        if (pref != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the stored first-visible row. With nothing stored the default of 0 keeps the list
     * at the top.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's playback state and current
     * index. When no row is fully visible, for example with an empty list, NO_POSITION (-1) is
     * stored as 0 so restoreListPosition never scrolls to -1.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.currentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu. Share is pinned to the action bar when enabled and removed
     * otherwise. The refresh item is kept only when needRefresh is true, and a refresh request
     * that came before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured for showRefreshAction and hideRefreshAction. When it is
        // removed, the field is nulled so those methods fall back to the refreshPending flag.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens. Example: a
     * stored SHUFFLE mode checks shuffle_mode_on, and ONE_TRACK checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu actions and returns true when an action was taken. The repeat entries count as
     * handled only with a playlist, and the shuffle entries never set handled, so those also reach
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.share:
        {
            // Share text precedence: the service's now-playing title plus the item URI when it is
            // shown and the service is prepared, then the local current track, then the app name.
            // Example: title "Song" with a shown URI gives the listening_to text for "Song", a
            // space, and the URI.
            String shareText = "";
            if (audioService != null && audioService.isPrepared()) {
                String nowPlayingText = audioService.getCurrentTitle();
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {

                    shareText = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showsUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            } else if (playlist != null && playlist.currentIndex() != -1) {
                shareText = buildShareText(playlist.currentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        AppUtils.getAppName(Audio628477.this, themeIndex));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            handled = true;
            break;
        }
        // Always answers with the no-current-track toast.
        case R.id.goto_current_track:
            Toast.makeText(Audio628477.this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.refresh:
        {
            // Saving first means the list returns to the same row when the expanded playlist is
            // put in the adapter.
            saveListPosition(); // so it will resume in the same place
            expandPlaylist();

            String eventName = getEventName();
            String screenName = getActivityTitleForAnalytics();

            handled = true;
            break;
        }
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is known and holds the same playlist as this screen. Seeking,
     * previous and next, the context-menu pause and stop, and every AudioServiceReceiver broadcast
     * are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index,0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, index,0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index,0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index,0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index,0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            Intent intent;
            switch (item.getGroupId()) {
            case 19:
                // Delete downloaded file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            // With the cache service bound, the file is deleted directly;
                            // otherwise a DELETE intent carries the URI to AudioCacheService.
                            audioCacheService.deleteFromCache(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev842139.app1074727.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev842139.app1074727.extra.FROM_URI",
                                    trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case 18:
                // Rewind to start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current track of the playing playlist is rewound in the service and its
                    // stored progress is reset. Any other track only has its stored progress
                    // reset, and only while the cache service is bound. The list is redrawn only
                    // when something changed.
                    if (isPlayingPlaylist() && playlist.isCurrent(itemIndex)) {
                        audioService.startTrackIndex = 0;
                        audioService.setPlayOnReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null &&
                        isPlayingPlaylist() && playlist.isCurrent(itemIndex)) {
                    audioService.startTrackIndex = 0;
                    audioService.setPlayOnReady(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null &&
                        isPlayingPlaylist() &&
                        playlist.isCurrent(itemIndex)) {
                    audioService.startTrackIndex = 0;
                    audioService.setPlayOnReady(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case 15:
            {
                // Jump to track
                playTrackAt(itemIndex);
                String evName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            }
            case 14:
            {
                // Jump to track
                playTrackAt(itemIndex);
                String evName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            }
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback as for
                // download and delete.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 12:
                // Download to device
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    // Only cacheable, non-live tracks are downloaded. AUTOPLAY false in the
                    // fallback intent asks for no playback when the download completes.
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev842139.app1074727.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev842139.app1074727.extra.FROM_URI",
                                    trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev842139.app1074727.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                        // Builds a play intent carrying the index, playlist id, manager prefix,
                        // title and a pending reload of the playlist JSON, wraps it in a
                        // PendingIntent, and hands it to the cache service with the download.
                        // Fresh request codes from IdGenerator keep these PendingIntents from
                        // being matched with earlier ones that have equal intents and the same
                        // code.
                        int requestCode = IdGenerator.next();
                        Playlist currentList = playlist;
                        String trackTitle = trackItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev842139.app1074727.audio.action.PLAY", null,
                                Audio628477.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app1074727.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev842139.app1074727.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app1074727.extra.PLAYLIST_ID",
                                    currentList.playlistId);
                        }
                        playIntent.putExtra("com.mivorio.dev842139.app1074727.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio628477_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app1074727.extra.TITLE", trackTitle);
                        }

                        Intent playlistLoadIntent = Audio628477_PlaylistManager.createLoadIntent(this, "Audio628477_playlist.json");
                        playIntent.putExtra("com.mivorio.dev842139.app1074727.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio628477.this, IdGenerator.next(),
                                        playlistLoadIntent, 0));
                        PendingIntent playTrack = PendingIntent.getService(Audio628477.this,
                                requestCode, playIntent, 0);
                        if (playTrack != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(trackItem.uri,
                                        false, true, playTrack);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app1074727.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1074727.extra.FROM_URI",
                                        trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1074727.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1074727.extra.AUTOPLAY_INTENT",
                                        playTrack);
                                startService(downloadIntent);
                            }
                            String evName = getEventName();
                            String screenName = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio628477.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        // Storing the item before showDialog matters: onPrepareDialog for dialog 3
                        // reads pendingItem to start the fetch.
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // Writing a system sound needs the write-settings permission first; setAsSound
                    // then checks storage permission.
                    if (canWriteSettings()) {
                        setAsSound(1, itemIndex);
                    } else {
                        requestWriteSettings(1, itemIndex);
                    }
                }
                break;
            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, itemIndex);
                    } else {
                        requestWriteSettings(2, itemIndex);
                    }
                }
                break;
            case 3:
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, itemIndex);
                    } else {
                        requestWriteSettings(3, itemIndex);
                    }
                }
                break;
            case 4:
                // Share
                intent = null;
                // The share text comes from buildShareText, falling back to the app name when
                // empty. Missing playlists or items give an error toast, and the chooser is
                // started only when an intent was built.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            String shareText = buildShareText(trackItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(Audio628477.this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio628477.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio628477.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending type and index, then checks storage permission. If it is missing, the
     * permission is requested, after a rationale dialog when Android asks for one, with the type
     * as requestCode. onRequestPermissionsResult then continues. If it is granted, types 1, 2 and
     * 3 map to the ringtone, notification and alarm RingtoneManager types, and the pending state
     * is cleared.
     */
    private void setAsSound(int type, int itemIndex) {
        pendingRequestType = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String rationaleText =
                        getString(R.string.file_save_permission_request);
                showPermissionDialog(rationaleText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from pendingRequestType, which still
                                // holds the type recorded on entry.
                                ActivityCompat.requestPermissions(Audio628477.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // Returning here leaves the pending type and index set for onRequestPermissionsResult.
            return;
        }

        // Storage permission already granted
        switch (type) {
            case 1:
                startSetAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetAs(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    private void showPermissionDialog(String description,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by the which argument.
        // Dismissing the dialog without a button goes to the cancel listener.
        builder.setMessage(description).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);

        builder.create().show();
    }

    /**
     * Request codes 1 to 3 come from setAsSound. An empty grantResults array, as for an
     * interrupted request, does nothing. The pending state is cleared after every result,
     * including codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package. The answer
     * arrives in onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION, and the pending type
     * and index stay set until then.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        pendingRequestType = type;
        pendingItemIndex = itemIndex;

        String rationaleText =
                getString(R.string.write_settings_permission_request);

        showPermissionDialog(rationaleText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app1074727"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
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
     * From API 23 (M) the write-settings grant is checked at run time with
     * Settings.System.canWrite; earlier versions report it as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Item whose info is being fetched. It is non-null only while a fetch is running, and it is
     * saved across recreation so the fetch can restart.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask currentTask;
    /**
     * Texts shown in the track-info dialog (dialog 2). They are saved in the bundle so a recreated
     * dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is showing. It is cleared by its OK button or by cancel.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Compared by isNewHtml to decide whether a live stream's info is fetched again. volatile
     * makes writes from any thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Ends a fetch: it forgets the task and item at once, then posts the UI work to the
     * main-thread handler, since the result may arrive from a background callback. The posted work
     * removes the progress dialog, builds the title and stream statistics, and opens dialog 2.
     */
    private void onTrackInfoLoaded(AudioItem item, PlaylistResult result) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            final AudioItem currentItem = item;
            final PlaylistResult playlistResult = result;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio628477.this.removeDialog(3);
                    // Any result other than null or the shared empty value is read as stream
                    // statistics.
                    if (playlistResult != null && playlistResult != PlaylistResult.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        String description = playlistResult.getDescription();
                        // Example: title "Live" with description "Jazz" gives "Live", two line
                        // breaks, then "Jazz".
                        if (description.length() > 0) {
                            trackInfoTitle = currentItem.title + lineBreak + lineBreak + description;
                        } else {
                            trackInfoTitle = currentItem.title;
                        }
                        // A non-zero streamStatus selects the online heading; zero selects
                        // offline.
                        int onlineStatusHeader = playlistResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String onlineStatus = Audio628477.this.getString(onlineStatusHeader);
                        String currentListenersText = Audio628477.this.getString(R.string.metadata_current_listeners,
                                playlistResult.currentListeners, playlistResult.uniqueListeners);
                        String peakListenersText = Audio628477.this.getString(R.string.metadata_peak_listeners,
                                playlistResult.peakListeners);
                        String maxListenersText = Audio628477.this.getString(R.string.metadata_max_listeners,
                                playlistResult.maxListeners);
                        String bitrateText = Audio628477.this.getString(R.string.metadata_bitrate,
                                playlistResult.bitrate);
                        trackInfoShoutcast = (onlineStatus + lineBreak +
                                currentListenersText + lineBreak +
                                peakListenersText + lineBreak +
                                maxListenersText + lineBreak +
                                bitrateText);
                    } else {
                        trackInfoTitle = currentItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so sections from an earlier track are
                    // hidden, and the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentItem.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(currentItem.uri);
                }
            });
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null string counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Creates the managed dialogs. Dialog 2 is the track-info view, and its inflated layout is
     * kept in trackInfoView; closing it either way clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog, and cancelling it cancels the running task and removes the
     * dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                return dialogBuilder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        Audio628477.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio628477.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling only closes the dialog and leaves
                        // pendingItem as it was.
                        if (Audio628477.this.currentTask != null) {
                            Audio628477.this.currentTask.cancel(true);
                            Audio628477.this.currentTask = null;
                            Audio628477.this.pendingItem = null;
                            Audio628477.this.removeDialog(3);
                        }
                    }
                });

                return dialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Runs on every showDialog, and again when a managed dialog is restored. Dialog 3 therefore
     * starts its fetch here. Live streams use StreamInfoTask unless isNewHtml rejects the URI, in
     * which case an empty result is shown at once. Assets open a file descriptor for
     * AssetInfoTask, and other items go to FileInfoTask. Dialog 2 fills each section and hides the
     * empty ones.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 3:
                final AudioItem currentItem = pendingItem;
                if (currentItem != null) {
                    if (currentItem.source.isLive()) {
                        if (isNewHtml(currentItem.uri)) {
                            this.pendingItem = currentItem;
                            Audio628477StreamInfoCallback listener = new Audio628477StreamInfoCallback(this, currentItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            currentTask = task;
                            task.execute(new String[] { currentItem.uri });
                        } else {
                            this.onTrackInfoLoaded(currentItem, PlaylistResult.empty());
                        }
                    } else {
                        this.pendingItem = currentItem;
                        Audio628477TrackInfoCallback listener = new Audio628477TrackInfoCallback(this, currentItem);
                        if (currentItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            currentTask = assetTask;
                            try {
                                String fileName = currentItem.uri;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "music" and URI "a.mp3" open "music/a.mp3"; a null or empty
                                // folder leaves the URI as it is.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[] { descriptor });
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio628477ItemInfoFallback(this, currentItem));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            this.currentTask = task;
                            task.execute(new String[] { currentItem.uri });
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio628477TrackInfoFailure(this));
                }
                break;
            case 2:
                if (showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(this.getString(R.string.track_has_no_title));
                        }
                    }
                    // Each optional section shows its heading, rule line and text only when its
                    // string is non-empty; otherwise all three are GONE so no empty heading
                    // remains.
                    View textHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View textLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    textHeading = trackInfoView.findViewById(R.id.album_heading);
                    textLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    textHeading = trackInfoView.findViewById(R.id.year_heading);
                    textLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    textHeading = trackInfoView.findViewById(R.id.description_heading);
                    textLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrollTo before then would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio628477.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Returning from the write-settings screen, the grant is read from canWriteSettings, not from
     * resultCode. A pending request then continues into setAsSound, which may still ask for
     * storage permission. A refusal clears the pending state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // Write settings permission granted
                    if (pendingRequestType != -1
                            && pendingItemIndex != -1) {
                        setAsSound(pendingRequestType, pendingItemIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, a device with no phone
     * radio, returns false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists and the index gives an
     * item. Live streams and, without a phone radio, ringtones are rejected with a toast.
     * Otherwise SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type; it reports back to SetRingtoneReceiver.
     */
    private void startSetAs(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(Audio628477.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio628477.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio628477.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev842139.app1074727.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev842139.app1074727.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev842139.app1074727.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Audio628477.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio628477.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio628477.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types that startSetAs is called with; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text from an item: its title, with known artist, album and year in parentheses,
     * then the URI when the item shows it, wrapped in the listening_to string. Example: title
     * "Song", artist "A", year "1999", no album gives "Song (A, 1999)". A missing title falls back
     * to the bare URI, and a null item or empty result returns "" without wrapping.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined with ", " in artist, album, year order, skipping missing
                // ones.
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the known details in parentheses after the title
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.showsUri()) {
                    shareText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    shareText = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        // Only non-empty text is wrapped, so callers can test for "" and choose their own
        // fallback.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist. Previous and next go through the service when it plays this
     * playlist; otherwise only the local selection moves and the list is redrawn. Shuffle toggles
     * between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio628477.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app1074727.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.mivorio.dev842139.app1074727.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        Audio628477.this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        Audio628477.this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // isPlayingPlaylist has already checked audioService, so the intent below can use it.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null,
                        Audio628477.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio628477.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        Audio628477.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio628477.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The target is the opposite of the stored mode. Example: SEQUENTIAL becomes SHUFFLE
            // and shows the shuffle-on toast.
            Playlist.ShuffleMode shuffleTargetMode = getShuffleMode();

            if (shuffleTargetMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleTargetMode = Playlist.ShuffleMode.SHUFFLE;
                String shuffleOnText = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleTargetMode, shuffleOnText);
            } else {
                shuffleTargetMode = Playlist.ShuffleMode.SEQUENTIAL;
                String shuffleOffText = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleTargetMode, shuffleOffText);
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatTargetMode = getRepeatMode();

            switch (repeatTargetMode) {
                case OFF:
                    repeatTargetMode = Playlist.RepeatMode.ONE_TRACK;
                    String repeatSingleText = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatTargetMode, repeatSingleText);
                    break;
                case ONE_TRACK:
                    repeatTargetMode = Playlist.RepeatMode.ALL_TRACKS;
                    String repeatAllText = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatTargetMode, repeatAllText);
                    break;
                case ALL_TRACKS:
                    repeatTargetMode = Playlist.RepeatMode.OFF;
                    String repeatOffText = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatTargetMode, repeatOffText);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. Without the menu item, the request
     * is kept in refreshPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a finished expansion is not shown
     * as running once the menu appears.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.refreshPending = false;
    }

    /**
     * Brings the player controls in line with the service. When the service is not playing this
     * playlist, everything resets to the idle "no track" state. Otherwise the bar is enabled and,
     * once the service is prepared, it gets the duration, position and title, and polling starts
     * while playing. The play or pause button is chosen last.
     */
    private void updatePlayerState() {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || playlist == null ||
                    !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the status only when no title view is cached or
                    // the status is empty or the placeholder, so a newer now-playing text is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int position = audioService.getProgress();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentTime = TimeFormat.format(position);
                        setCurrentTimeText(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means the service does not know it yet, and 0:00 is shown
                    // instead.
                    if (duration != -1) {
                        String totalTime = TimeFormat.format(duration);
                        setTotalTimeText(totalTime);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // Update every second.
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is playing. The time text
                // follows the thumb in both cases, and changes made by code are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load Audio628477_playlist.json if it is no older than maxAgeMilliSecs.
     * The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev842139.app1074727.Audio628477.PlaylistManager.action.LOAD", null,
                this, Audio628477_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.FILENAME", "Audio628477_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The playlist goes into the manager's static slot before the service starts, because the
     * manager saves whatever that slot holds.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1074727.Audio628477.PlaylistManager.action.SAVE", null,
                this, Audio628477_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.FILENAME", "Audio628477_playlist.json");
        Audio628477_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only when asked for and this
     * playlist is the one playing, so a service busy with another playlist still shows play here.
     */
    private void setPlayPauseVisible(boolean visible) {
        boolean show = visible && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service and keeps the service's current track
     * selected in it. If the service holds a different playlist that is not the same playlist as
     * the new one, the service is left alone. The index comes from the service playlist when it
     * still points at the service's current item; otherwise the item is looked up in the new
     * playlist, first by item and then by URI. Example: service index 3 holding track X selects 3
     * in the new list when that slot is also X.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Both callers set playlist to newPlaylist just before calling, so this compares
                // the service's list with the new one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.selectTrack(index);
                    }
                }
                // The new list takes the service's playback state, so the adapter shows playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * Runs on the main thread through LocalBroadcastManager and ignores every broadcast unless the
     * service is playing this playlist. State changes switch the buttons, the blinking and the
     * time display, and the list is redrawn after each one. Position, now-playing text and error
     * broadcasts update the bar and the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            // Called when audio service triggers callbacks
            if ("com.mivorio.dev842139.app1074727.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.STATE");
                int playerTypeInt =
                        intent.getIntExtra("com.mivorio.dev842139.app1074727.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; a missing or unknown
                // value makes valueOf throw.
                AudioService.PlaybackState newState =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    case Playing:
                        // updatePlayerState also starts the one-second progress polling for the
                        // new playing state.
                        updatePlayerState();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        // A real title is blanked when playback stops, while the placeholder
                        // stays, so stop does not erase the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // The pause button shows as soon as preparation starts, and the time resets to
                    // 0:00 for the coming track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app1074727.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app1074727.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev842139.app1074727.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. A real text is blanked while the service is
                // stopped and a real title is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev842139.app1074727.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev842139.app1074727.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Registered in onStart for ringtone-set and error broadcasts; both actions are received and
     * left without UI changes.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1074727.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev842139.app1074727.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * The time views are looked up lazily and cached. Calls made before the layout holds them are
     * ignored.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist is taken from the manager's
     * static slot, given the stored modes, synced with the service and shown. A loaded one is also
     * saved back, while an expanded one also clears the refresh progress. NOT_LOADED starts an
     * expansion. Among errors, only an expansion error changes the UI, by collapsing the refresh
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1074727.Audio628477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the playlist is replaced. It compares the service with
                // the old local playlist and is true when the service has none or the same one.
                boolean playlistReloaded = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playlistReloaded = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistFromJson = Audio628477_PlaylistManager.getCurrentPlaylist();
                if (playlistFromJson != null) {
                    playlist = playlistFromJson;
                    // The stored modes override those read from JSON, so the user's last shuffle
                    // and repeat choice survives a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the current modes, is written back to the
                    // JSON file.
                    savePlaylist();
                    if (playlistReloaded) {
                        // playlistReloaded can only be true when audioService was non-null above,
                        // so the service is known here.
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    updatePlayerState();
                    if (audioService != null && isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1074727.Audio628477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app1074727.Audio628477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistReloaded = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playlistReloaded = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistFromJson = Audio628477_PlaylistManager.getCurrentPlaylist();
                if (playlistFromJson != null) {
                    playlist = playlistFromJson;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistReloaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app1074727.Audio628477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev842139.app1074727.Audio628477.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI.
                String status = intent.getStringExtra("com.mivorio.dev842139.app1074727.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OFF, and any other value, shows the plain repeat icon with the secondary tint. ONE_TRACK
     * shows the repeat-one icon and ALL_TRACKS the plain icon, both ending with the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon with the secondary tint. SHUFFLE keeps the current icon and only
     * switches to the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * statusText is stored even when no title view exists yet, so onSaveInstanceState and the
     * title checks always see the latest text.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Acts only once the time view has been looked up. It forces the view visible so blinking
     * never stops with the clock hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private int lastRotation = -1;

    /**
     * Request code for the write-settings screen; 50 keeps it apart from the permission request
     * codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Needs the bound cache service to resolve the path. It checks only that a file exists at the
     * path for a non-empty name, not whether that file can be read.
     */
    private static boolean isDownloadedAndReadable(Audio628477 activity, String filename) {
        return activity.audioCacheService != null
                && filename != null && filename.length() > 0 &&
                new File(activity.audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Reconciles the cache records of every playlist track with files on disk and with playback.
     * The activity field must be set before execute, since doInBackground reads the activity's
     * playlist and services from the background thread. The Boolean result is true when any record
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio628477 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object inResult) {
            Boolean result = (Boolean)inResult;
            // A cancelled task or a missing recycler view skips the redraw.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean saveCache = false;
            if (this.activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoQueueEnabled();
                if (this.activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(). The isPlayingPlaylist checks below also keep playback
                    // states from being written in that case.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < playlistCount && !this.isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String cacheUri = playlistItem.uri;
                            boolean currentlyPlaying = playlistItem.isSameTrackAs(currentItem);
                            if (activity.audioCacheService.hasItem(cacheUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUri);
                                // A pinned item loses its downloaded flag when caching is off or
                                // its file is gone.
                                if (cacheItem.pinned) {
                                    // Clear the downloaded flag when the file is gone
                                    if (!(cacheEnabled && isDownloadedAndReadable(activity, cacheItem.filePath))) {
                                        activity.audioCacheService.setDownloaded(cacheUri, false);
                                        saveCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isDownloadedAndReadable(activity, cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(cacheUri, true);
                                    } else {
                                        activity.audioCacheService.setState(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    saveCache = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading only when auto-queueing is on and
                                // the track is cacheable and not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.source.isLive()) {
                                        activity.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record for a track that is no longer
                                    // the service's current one is set to STOPPED.
                                    if (!isPlayingPlaylist || !currentlyPlaying) {
                                        activity.audioCacheService.setState(cacheUri, CacheItem.CacheState.STOPPED);
                                        saveCache = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while paused. Other service states leave it unchanged.
                            if (isPlayingPlaylist && currentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(cacheUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(cacheUri, CacheItem.CacheState.PLAYING);
                                    }
                                    saveCache = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(cacheUri, CacheItem.CacheState.PAUSED);
                                    saveCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; playback states are left as
                    // they are.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !this.isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String cacheUri = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(cacheUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUri);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && isDownloadedAndReadable(activity, cacheItem.filePath))) {
                                        activity.audioCacheService.setDownloaded(cacheUri, false);
                                        saveCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isDownloadedAndReadable(activity, cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(cacheUri, true);
                                    } else {
                                        activity.audioCacheService.setState(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    saveCache = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;

            }
            return saveCache;
        }
    }
}
