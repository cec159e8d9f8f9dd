/*
 * Tests the playback service under Robolectric, where ShadowMediaPlayer reports every source as
 * lasting 1000 ms. Setup binds as a screen would: it creates the service and reaches its instance
 * through the binder. It then gives the service a playlist built from the app's resource arrays,
 * with start track 0 and no autoplay on ready. A local receiver turns broadcasts into a flat event
 * list that take() returns and clears. Commands go through onStartCommand, then the main looper
 * advances 100 ms so prepare and playback callbacks fire.
 */
package com.mivorio.dev842139.app1074727;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Shared prefix of action and extra names, e.g. X + "broadcast.ERROR" or X +
     * "extra.TRACK_INDEX".
     */
    private static final String X = "com.mivorio.dev842139.app1074727.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAsAScreenDoes()
    {
        // Duration 1000 ms and preparation delay 0 for every source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" })
        { filter.addAction(X + "broadcast." + b); }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String event = intent.getAction().substring((X + "broadcast.").length());
                // A state change is recorded as the state name, a position change as "@" plus the
                // position (-1 if the extra is missing), anything else as the action suffix.
                events.add(event.equals("STATE_CHANGED") ? intent.getStringExtra(X + "extra.STATE")
                        : event.equals("POSITION_CHANGED") ? "@" + intent.getIntExtra(X + "extra.SEEK_POSITION", -1)
                        : event);
            }
        }, filter);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio628476/playlist_1";
        builder.playlistId = "Audio628476";
        playlist = builder.withTracks(app, R.array.Audio628476_track_files, R.array.Audio628476_track_titles,
                R.array.Audio628476_track_descriptions, R.array.Audio628476_track_types).build();
        Intent start = new Intent(X + "audio.action.START", null, app, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The instance the binder hands back is the one the tests drive.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).service.get();
        service.setPlaylist(playlist);
        service.startTrackIndex = 0;
        service.setPlayOnReady(false);
    }

    @After
    public void destroy()
    {
        // Called directly to release the player after each test.
        service.onDestroy();
    }

    private void send(String action, int index)
    {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // Commands that don't choose a track pass -1.
        intent.putExtra(X + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // 100 ms is well under the 1000-ms track length, so a command never runs a track to its
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private List<String> take()
    {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playsTheChosenTrackAndFollowsTheControls()
    {
        // Index 1 plays "Track 2", giving Preparing, TRACK_CHANGED, Playing.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Preparing", "TRACK_CHANGED", "Playing"), take());
        assertEquals("Track 2", service.getCurrentTitle());
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 1);
        // Seeking broadcasts the new position, recorded as "@500".
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Paused", "Playing", "@500"), take());
        assertEquals(500, service.getProgress());

        // From index 1, next reaches index 2; prev returns to "Track 2", each move going through
        // Preparing and Playing.
        send(service.getNextAction(), -1);
        assertTrue(service.isStreaming()); // the live stream
        send(service.getPrevAction(), -1);
        assertEquals("Track 2", service.getCurrentItem().title);
        send(service.getStopAction(), -1);
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Stopped"),
                take().stream().filter(e -> !e.equals("TRACK_CHANGED")).toList());
        assertTrue(service.isStopped());
        // A stopped service reports progress -1.
        assertEquals(-1, service.getProgress());
    }

    @Test
    public void aTrackEndGoesOnAsTheRepeatModeSays()
    {
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS };
        String[] next = { null, "Track 4", "Track 1" }; // after the last track (index 4, from the .m3u)
        for (int i = 0; i < modes.length; i++)
        {
            service.setRepeatMode(modes[i]);
            send(service.getPlayAction(), 4);
            // 1000 ms lets the 1000-ms track reach its end: OFF stops with no current item,
            // ONE_TRACK replays the same track, ALL_TRACKS wraps to the first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            AudioItem item = service.getCurrentItem();
            assertEquals(next[i], item == null ? null : item.title);
            assertEquals(next[i] == null, service.isStopped());
        }
    }

    @Test
    public void aBadIndexOrSourceEndsInError()
    {
        // Index 9 has no track, giving Stopped then ERROR.
        send(service.getPlayAction(), 9);
        assertEquals(List.of("Stopped", "ERROR"), take());
        // The source played at index 2 is made to fail with IOException, which must also end in
        // Stopped then ERROR.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://radio.example.com:8000/live"), new IOException());
        send(service.getPlayAction(), 2);
        assertEquals(List.of("Stopped", "ERROR"), take());
        assertTrue(service.isStopped());
    }

    @Test
    public void aSavedPlaylistReadsBackEqual() throws IOException
    {
        // Changes an item field, the shuffle mode, the selected track and the order before saving,
        // so the equality check covers each after reading back.
        playlist.getItem(0).album = "Album";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.selectTrack(3);
        playlist.shuffle();
        new Playlist.PlaylistLoader(playlist).save(app, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "p.json");
        assertTrue(loader.read(app).isEqualTo(playlist));
    }
}
