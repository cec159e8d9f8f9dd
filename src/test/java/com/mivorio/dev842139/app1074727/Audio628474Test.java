/*
 * Launches the Audio628474 screen through a Host and works it as a user would: tapping and
 * long-pressing rows, picking toolbar menu items and stepping the activity through its lifecycle.
 * It then checks the list, the player views, the track-info dialog and the order of the playlist
 * manager's local broadcasts. Each action is followed by host.run() before the checks that depend
 * on it.
 */
package com.mivorio.dev842139.app1074727;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The Audio628474 screen, launched from the manifest, where its path differs from Audio628476's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h400dp")
public class Audio628474Test
{
    /**
     * JUnit builds a new instance for each test method, so each test gets its own Host, which
     * close() shuts after the test.
     */
    private final Host host = new Host();

    public Audio628474Test() throws Exception
    {
    }

    @After
    public void close() throws Exception
    {
        host.close();
    }

    /**
     * Only valid after host.launch, which sets host.controller.
     */
    private Audio628474 screen()
    {
        return (Audio628474) host.controller.get();
    }

    private PlaylistAdapter adapter()
    {
        return (PlaylistAdapter) ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter();
    }

    private String text(int id)
    {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracksAndATappedRowPlays() throws Exception
    {
        host.launch("Audio628474");
        assertEquals("Audio628474", ((Toolbar) screen().findViewById(R.id.toolbar)).getTitle());
        final String[] titles = {"Track 1", "Track 2", "Track 3", "Track 4"};
        assertEquals(titles.length, adapter().getItemCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], ((AudioItem) adapter().getItem(i)).title);
        ((RecyclerView) screen().findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.run();
        assertTrue(host.audio.isPlaying());
        // The playlist handed to the service names the screen's asset folder.
        assertEquals("Audio628474/playlist_1", host.audio.getPlaylist().folder);
        assertEquals("Track 2", text(R.id.track_title));
        // 2:05 in m:ss, with part-seconds dropped, means a duration of 125000 to 125999 ms.
        assertEquals("2:05", text(R.id.time_total));
    }

    @Test
    public void refreshSavesAndTheRestartedOrNextScreenLoadsTheSavedList() throws Exception
    {
        final List<String> sent = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {Audio628474_PlaylistManager.BROADCAST_LOADED, Audio628474_PlaylistManager.BROADCAST_NOT_LOADED,
                Audio628474_PlaylistManager.BROADCAST_SAVED, Audio628474_PlaylistManager.BROADCAST_EXPANDED,
                Audio628474_PlaylistManager.BROADCAST_ERROR}) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the launch so the broadcasts sent during it are recorded. Each action
        // is cut to the part after its last dot, e.g. a name ending in .PLAYLIST_SAVED gives
        // PLAYLIST_SAVED.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                sent.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);

        host.launch("Audio628474"); // nothing saved yet: expanded from more.m3u, then saved
        // With nothing saved, the load fails first, then the list is expanded and the result
        // saved, in that order.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent);
        sent.clear();
        ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        host.run();
        // Refresh goes straight to expanding and saving, with no load attempt.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent);
        final Playlist refreshed = Audio628474_PlaylistManager.getCurrentPlaylist();
        // The adapter shows the very objects of the manager's new playlist, not copies.
        assertSame(refreshed.getItem(3), adapter().getItem(3));
        sent.clear();

        host.controller.pause().stop(); // saves the list; on restart the manager's status (SAVED) has it loaded
        host.run();
        // The status stays readable from the app context after the screen has stopped.
        assertEquals(PlaylistStatus.SAVED, Audio628474_PlaylistManager.readStatus(host.app));
        host.controller.restart().resume();
        host.run();
        host.controller.pause().stop().destroy();
        host.run();
        host.launch("Audio628474");
        // No EXPANDED or NOT_LOADED appears across restart, destroy and relaunch: each start reads
        // the saved list, and four saves interleave with the two loads in the order the lifecycle
        // produced.
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_SAVED",
                "PLAYLIST_LOADED", "PLAYLIST_SAVED"), sent);
        final Playlist loaded = Audio628474_PlaylistManager.getCurrentPlaylist();
        // The relaunch builds a new Playlist object holding the same tracks as before.
        assertNotSame(refreshed, loaded);
        assertTrue(loaded.isSameTracks(refreshed));
        assertSame(loaded.getItem(3), adapter().getItem(3));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception
    {
        // Every file-descriptor source maps to the one key "asset", so the metadata added below is
        // found for whatever asset track the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        final DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        host.launch("Audio628474");
        ((RecyclerView) screen().findViewById(R.id.recycler)).getChildAt(1).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // Track info
        host.run();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("The Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // The description is the item's own text, not a tag read from the file.
        assertEquals("The second track", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
