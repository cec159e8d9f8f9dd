/*
 * Launches the Audio628477 screen in the constructor, after registering a receiver that records
 * the playlist manager's LOADED and EXPANDED broadcasts. The tests then check the list, playback,
 * shuffle and repeat reaching the service, share, stop and track info. They also set a
 * notification sound through the row context menu. That test grants storage, mounts it, registers
 * a media-store provider and toggles the write-settings app-op around the permission prompt, so
 * the copy and the default uri can be checked.
 */
package com.mivorio.dev842139.app1074727;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Audio628477 screen's jobs, on the screen launched from the manifest (its code is its own, not Audio628476's). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h400dp")
public class Audio628477Test
{
    /**
     * Common prefix of the manager's broadcast actions; the receiver keeps only what follows it,
     * e.g. PLAYLIST_LOADED.
     */
    private static final String BROADCAST = "com.mivorio.dev842139.app1074727.Audio628477.PlaylistManager.broadcast.";
    private final Host host = new Host();
    /**
     * Filled by the receiver from the constructor on, so the launch's own broadcasts are included.
     */
    private final List<String> sent = new ArrayList<>();

    public Audio628477Test() throws Exception
    {
        final IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
        // Only LOADED and EXPANDED are recorded; any other action of the manager is left out of
        // sent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                sent.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);
        // Launched here so every test starts with the screen up and sent already holding the
        // launch's broadcasts.
        host.launch("Audio628477");
    }

    @After
    public void close() throws Exception
    {
        host.close();
    }

    private Activity screen()
    {
        return host.controller.get();
    }

    private String text(int id)
    {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private RecyclerView list()
    {
        return (RecyclerView) screen().findViewById(R.id.recycler);
    }

    private List<String> titles()
    {
        final PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) titles.add(((AudioItem) adapter.getItem(i)).title);
        return titles;
    }

    private Menu menu()
    {
        return ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu();
    }

    private void choose(int menuItem) throws Exception
    {
        menu().performIdentifierAction(menuItem, 0);
        host.run();
    }

    private void tap(View view) throws Exception
    {
        view.performClick();
        host.run();
    }

    private void tap(int id) throws Exception
    {
        tap(screen().findViewById(id));
    }

    /** Long-presses the row at index and picks the context menu item labelled label. */
    private void pick(int index, int label) throws Exception
    {
        // The long-press opens the row's context menu as an AlertDialog, taken as the latest
        // dialog.
        list().findViewHolderForAdapterPosition(index).itemView.performLongClick();
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListAdapter items = menu.getListView().getAdapter();
        int i = 0;
        while (!host.app.getString(label).contentEquals(((MenuItem) items.getItem(i)).getTitle())) i++;
        shadowOf(menu).clickOnItem(i);
        host.run();
    }

    private String shared()
    {
        final Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTracksTheListEntryExpanded()
    {
        assertEquals("Audio628477", ((Toolbar) screen().findViewById(R.id.toolbar)).getTitle());
        assertEquals(List.of("Track 1", "Track 2", "Track 3", "Track 4"), titles());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void refreshExpandsAgainAndTheNextStartLoadsTheSavedList() throws Exception
    {
        // With nothing saved, the launch expanded the list and sent no LOADED.
        assertEquals(List.of("PLAYLIST_EXPANDED"), sent);
        menu().performIdentifierAction(R.id.refresh, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // While the refresh runs, its menu item shows an expanded action view; host.run() finishes
        // the work and collapses it.
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        // Refresh adds one more EXPANDED, and still no LOADED.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED"), sent);

        final Playlist before = Audio628477_PlaylistManager.getCurrentPlaylist();
        host.controller.pause().stop().destroy();
        sent.clear();
        host.launch("Audio628477");
        // The relaunch finds the list saved and loads it, with no new expansion.
        assertEquals(List.of("PLAYLIST_LOADED"), sent);
        // A new Playlist object, yet the same four titles.
        assertNotSame(before, Audio628477_PlaylistManager.getCurrentPlaylist());
        assertEquals(List.of("Track 1", "Track 2", "Track 3", "Track 4"), titles());
    }

    @Test
    public void tappedRowPlaysAndThePlayerFollows() throws Exception
    {
        tap(list().getChildAt(1));
        assertTrue(host.audio.isPlaying());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(View.GONE, screen().findViewById(R.id.play).getVisibility());
        // idleFor alone runs the playback updates; 3500 ms shows as 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));

        tap(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
        final View time = screen().findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idle();
        final int blink = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The paused time view blinks, so its visibility changes within 500 ms.
        assertTrue(blink != time.getVisibility());

        tap(R.id.next);
        assertTrue(host.audio.isPlaying());
        assertEquals("Track 3", text(R.id.track_title));
        // Next from Track 2 plays Track 3, and the time view stops blinking and is visible again.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatReachTheService() throws Exception
    {
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // Each tap advances repeat from off to one track, then to all tracks, and the service
        // follows at once.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        // The menu item sets shuffle off directly instead of cycling.
        choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
    }

    @Test
    public void shareNamesTheAppThenThePlayingTrack() throws Exception
    {
        choose(R.id.share);
        assertEquals("Listening to Program", shared());
        tap(list().getChildAt(1));
        choose(R.id.share);
        assertEquals("Listening to Track 2", shared());
    }

    @Test
    public void stopStops() throws Exception
    {
        tap(list().getChildAt(0));
        choose(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception
    {
        // Each descriptor source is keyed by its offset, so the tag added below belongs to the one
        // asset file starting at track_1.mp3's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor fd = host.app.getAssets().openFd("Audio628477/playlist_2/track_1.mp3"))
        {
            ShadowMediaMetadataRetriever.addMetadata("asset at " + fd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        }
        pick(0, R.string.audio_context_menu_track_info);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track 1", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        // Without an album tag, the album view is hidden rather than left blank.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        // The description is the item's own text.
        assertEquals("The first track", text(dialog, R.id.description_text));
    }

    @Test
    public void notificationSoundIsSetOnceTheSettingsMayBeWritten() throws Exception
    {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The media-store provider from SetRingtoneTest is registered under the store's authority
        // so the service's delete and insert reach it.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.MediaStore.AUTHORITY, new SetRingtoneTest.MediaStoreOfTheHost());
        // With write-settings errored, picking the sound must first ask for the permission.
        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(1, R.string.audio_context_menu_notification_sound);
        final Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        final Intent settings = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the op now allowed, the returned result lets the screen go on and set the sound.
        shadowOf(screen()).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        // Row 1 is Track 2; its copy takes the last segment of its uri, track_2.mp3, in the public
        // notifications folder.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track_2.mp3").exists());
        // The row uri that the registered provider returned is now the notification default.
        assertEquals(android.net.Uri.parse("content://media/external/audio/media/1"),
                android.media.RingtoneManager.getActualDefaultRingtoneUri(host.app, android.media.RingtoneManager.TYPE_NOTIFICATION));
    }

    private void writeSettings(int mode)
    {
        // Sets the app-op for writing system settings for this app's uid and package.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void shareATrackFromItsMenu() throws Exception
    {
        pick(1, R.string.audio_context_menu_share);
        // Sharing from the context menu names the row's track even though nothing is playing.
        assertEquals("Listening to Track 2", shared());
    }
}
