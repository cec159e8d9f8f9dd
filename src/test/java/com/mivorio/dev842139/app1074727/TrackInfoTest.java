/*
 * Tests the track info dialog opened from the context menu of the launched Audio628476 screen:
 * tags read from an asset track, the server status of a live stream, and cancelling the metadata
 * task. The static helpers open a row's menu, pick an item by its label and fetch a row's
 * AudioItem, and SetRingtoneTest imports them too. Each test gets its own Host and freshly
 * launched screen from the constructor, and uses a local HTTP server or a queued executor to
 * control network replies and background work.
 */
package com.mivorio.dev842139.app1074727;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Track info from the context menu of the launched Audio628476 screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h400dp") // Audio628476Test's sandbox
public class TrackInfoTest
{
    private final Host host;

    public TrackInfoTest() throws Exception
    {
        host = new Host();
        host.launch("Audio628476");
    }

    /** The context menu that a long press on the track's row opens. */
    static android.app.AlertDialog menu(Host host, int index) throws Exception
    {
        final RecyclerView list = host.controller.get().findViewById(R.id.recycler);
        // Scrolling and then running the host lays out the row, because
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        list.scrollToPosition(index);
        host.run();
        list.findViewHolderForAdapterPosition(index).itemView.performLongClick();
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the item labelled label; false when the menu has none. */
    static boolean pick(Host host, android.app.AlertDialog menu, int label) throws Exception
    {
        final ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
        {
            // Compares the label's text with each item's title and skips items that do not match.
            if (!host.app.getString(label).contentEquals(((MenuItem) items.getItem(i)).getTitle())) continue;
            shadowOf(menu).clickOnItem(i);
            host.run();
            return true;
        }
        // Dismisses the menu when the label is absent, so it is not left showing.
        menu.dismiss();
        return false;
    }

    static void choose(Host host, int index, int label) throws Exception
    {
        assertTrue(pick(host, menu(host, index), label));
    }

    static AudioItem track(Host host, int index)
    {
        // Returns the adapter's own item object, so tests can change its fields before opening the
        // menu.
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) host.controller.get().findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    /** The text the track info dialog shows in the view id, or null when that part is hidden. */
    private static String shown(int id)
    {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final TextView view = dialog.findViewById(id);
        // Hidden fields read as null, which lets tests assert that a part is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Closes the track info dialog with OK. Robolectric's showDialog prepares a dialog only when it creates it (Android
     * prepares it at each show), so the test then drops the dialog the screen keeps.
     */
    private void closeInfo() throws Exception
    {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        host.controller.get().removeDialog(2);
    }

    @Test
    public void anAssetTrackShowsItsTagsAndHidesThoseItLacks() throws Exception
    {
        // The retriever shadow looks up metadata by a string key, so an asset descriptor is mapped
        // to "asset at <offset>" and the metadata below is keyed by the offset of track_1.mp3.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor fd = host.app.getAssets().openFd("Audio628476/playlist_1/track_1.mp3"))
        {
            final String track1 = "asset at " + fd.getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
            ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
            ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        choose(host, 0, R.string.audio_context_menu_track_info);
        assertEquals("Track 1", shown(R.id.title_text));
        assertEquals("The Band", shown(R.id.artist_text));
        assertEquals("First Album", shown(R.id.album_text));
        assertEquals("1999", shown(R.id.year_text));
        // An asset track shows no stream status.
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("The first track", shown(R.id.description_text));

        closeInfo();
        // No metadata is registered for the second track, so its artist, album and year views must
        // be hidden.
        choose(host, 1, R.string.audio_context_menu_track_info);
        assertEquals("Track 2", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertNull(shown(R.id.year_text));
        assertEquals("The second track", shown(R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStatusUntilThePageIsNotOne() throws Exception
    {
        // The server answers with these pages in order, one per request; the first is a status
        // line and the second is not.
        final List<String> pages = new ArrayList<>(List.of(
                "<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>", "<html><body>Server busy</body></html>"));
        final List<String> asked = new ArrayList<>();
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange ->
        {
            asked.add(exchange.getRequestURI().getPath());
            final byte[] page = pages.remove(0).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try
        {
            final AudioItem live = track(host, 2);
            // Points the live item at the local server; opening its info must request /7.html on
            // that host.
            live.uri = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/live";
            final String n = System.lineSeparator();

            choose(host, 2, R.string.audio_context_menu_track_info);
            assertEquals(List.of("/7.html"), asked);
            assertEquals("Live radio" + n + n + "Artist - Song, live", shown(R.id.title_text));
            // The status line "12,1,30,100,9,128,Artist - Song, live" maps as: 12 listeners, 1
            // shown as Online, peak 30, maximum 100, 9 unique, bitrate 128 kbit/s, and the rest as
            // the current song.
            assertEquals("Online" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 30" + n + "Maximum listeners: 100"
                    + n + "Bitrate: 128 kbit/s", shown(R.id.shoutcast_text));

            closeInfo();
            choose(host, 2, R.string.audio_context_menu_track_info);
            assertEquals("Live radio", shown(R.id.title_text));
            assertNull(shown(R.id.shoutcast_text));
            // After a page that is not a status line, the screen records the stream URI, shows
            // only the title, and the third opening makes no request, so asked stays at two.
            assertEquals(live.uri, ((Audio628476) host.controller.get()).lastBadHtml);

            closeInfo();
            choose(host, 2, R.string.audio_context_menu_track_info);
            assertEquals("Live radio", shown(R.id.title_text));
            assertEquals(2, asked.size());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception
    {
        final List<Runnable> waiting = new ArrayList<>();
        // A queued executor holds the metadata task's work so it cannot run until the test
        // releases it.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        choose(host, 0, R.string.audio_context_menu_track_info);
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        final MetadataTask task = ((Audio628476) host.controller.get()).metadataTask;

        // Cancelling the progress dialog must cancel the task and close the dialog.
        progress.cancel();
        host.run();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        // Running the held work after cancelling must open no new dialog, so the progress dialog
        // is still the latest one.
        waiting.forEach(Runnable::run);
        host.run();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
