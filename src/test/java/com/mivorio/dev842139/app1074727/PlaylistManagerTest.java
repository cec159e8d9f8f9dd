/*
 * Tests three playlist manager services by building the intents a screen would send, running each
 * one synchronously through the service's onHandleIntent, and collecting the local broadcasts it
 * sends. The Screen record bundles each manager's class, names, resource arrays, expected titles
 * and static accessors, so one expand, load and refuse sequence can run against every manager. The
 * broadcasts list is shared state: listen's receiver fills it and run drains it, so listen must be
 * registered before run can report anything. Other tests cover a save-then-load round trip, the
 * status helpers, a remote PLS expanded through a local HTTP server, and AudioService loading a
 * playlist through a pending load intent before it plays.
 */
package com.mivorio.dev842139.app1074727;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Prefix for extra keys, common to every manager; action and broadcast names use the
     * per-screen prefix from Screen.prefix instead.
     */
    private static final String PM = "com.mivorio.dev842139.app1074727.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000; the long literal keeps the
     * product in long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Short labels of received broadcasts in arrival order, such as "PLAYLIST_NOT_LOADED STALE".
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** What a screen hands its manager. */
    private record Screen(Class<? extends Service> type, String name, String folder, int[] arrays, List<String> titles, Consumer<Playlist> set,
            Supplier<Playlist> get, Function<ContextWrapper, PlaylistStatus> status)
    {
        /**
         * Base of every action and broadcast name; for Audio628476 the LOAD action becomes
         * "com.mivorio.dev842139.app1074727.Audio628476.PlaylistManager.action.LOAD".
         */
        String prefix() { return "com.mivorio.dev842139.app1074727." + name + ".PlaylistManager."; }
        /**
         * Saved playlist file in the app's files directory, for example
         * "Audio628476_playlist.json".
         */
        String file() { return name + "_playlist.json"; }
    }

    /**
     * The arrays must stay in the order files, titles, descriptions, types, because expand pairs
     * them by index with its extra names. This screen expects five titles with a live entry at
     * index 2, where the other two screens expect four.
     */
    private static final Screen S476 = new Screen(Audio628476_PlaylistManager.class, "Audio628476", "Audio628476/playlist_1",
            new int[] { R.array.Audio628476_track_files, R.array.Audio628476_track_titles,
                    R.array.Audio628476_track_descriptions, R.array.Audio628476_track_types },
            List.of("Track 1", "Track 2", "Live radio", "Track 3", "Track 4"),
            Audio628476_PlaylistManager::setCurrentPlaylist, Audio628476_PlaylistManager::getCurrentPlaylist,
            Audio628476_PlaylistManager::getStatus);
    /**
     * This manager exposes its status through readStatus, not getStatus, so the record stores
     * whichever accessor the class has.
     */
    private static final Screen S477 = new Screen(Audio628477_PlaylistManager.class, "Audio628477", "Audio628477/playlist_2",
            new int[] { R.array.Audio628477_track_files, R.array.Audio628477_track_titles,
                    R.array.Audio628477_track_descriptions, R.array.Audio628477_track_types },
            List.of("Track 1", "Track 2", "Track 3", "Track 4"),
            Audio628477_PlaylistManager::setCurrentPlaylist, Audio628477_PlaylistManager::getCurrentPlaylist,
            Audio628477_PlaylistManager::readStatus);
    private static final Screen S474 = new Screen(Audio628474_PlaylistManager.class, "Audio628474", "Audio628474/playlist_1",
            new int[] { R.array.Audio628474_track_files, R.array.Audio628474_track_titles,
                    R.array.Audio628474_track_descriptions, R.array.Audio628474_track_types },
            List.of("Track 1", "Track 2", "Track 3", "Track 4"),
            Audio628474_PlaylistManager::setCurrentPlaylist, Audio628474_PlaylistManager::getCurrentPlaylist,
            Audio628474_PlaylistManager::readStatus);

    /**
     * Subscribes to the five broadcast names under this screen's prefix.
     */
    private void listen(Screen screen)
    {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
        { filter.addAction(screen.prefix() + "broadcast." + b); }
        // A filter matches only when it holds every category the intent carries, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra(PM + "STATUS");
                // Strips the prefix plus "broadcast." (10 characters) from the action and appends
                // any STATUS extra; "...broadcast.ERROR" with status ERROR_LOADING becomes "ERROR
                // ERROR_LOADING".
                broadcasts.add(intent.getAction().substring(screen.prefix().length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** Runs a started intent the way the host runs an IntentService. */
    private List<String> run(Intent intent) throws Exception
    {
        // The service class comes from the intent's component, so intents started by other code
        // can be run here too.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service manager = Robolectric.buildService(type, intent).create().get();
        // create() alone does not deliver the intent, so the matching manager handles it directly
        // on the test thread and its work ends before the looper is drained.
        if (manager instanceof Audio628476_PlaylistManager m) m.onHandleIntent(intent);
        if (manager instanceof Audio628477_PlaylistManager m) m.onHandleIntent(intent);
        if (manager instanceof Audio628474_PlaylistManager m) m.onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so it must be idled before the
        // queued broadcasts reach the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Copying and then clearing makes each call return only the broadcasts caused by its own
        // intent.
        List<String> sent = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return sent;
    }

    private Intent intent(Screen screen, String action, String file)
    {
        // An explicit intent aimed at the screen's manager class, carrying the file name to use.
        return new Intent(screen.prefix() + "action." + action, null, app, screen.type()).putExtra(PM + "FILENAME", file);
    }

    /** As the screen's loadPlaylist(maxAge). */
    private List<String> load(Screen screen, String file, long maxAge) throws Exception
    {
        // The max age is in milliseconds; a file older than this is reported as STALE rather than
        // loaded.
        return run(intent(screen, "LOAD", file).putExtra(PM + "MAX_AGE_MILLISECS", maxAge));
    }

    /** As the screen's expandPlaylist(): a skeleton, then EXPAND with the screen's arrays, saving after. */
    private Playlist expand(Screen screen) throws Exception
    {
        // Mirrors the skeleton a screen sets as current before asking for expansion: named after
        // the asset folder, automatic source, and an id built from the screen name.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = screen.folder();
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistId = "com.mivorio.dev842139.app1074727." + screen.name();
        screen.set().accept(builder.build());
        Intent intent = intent(screen, "EXPAND", screen.file()).putExtra(PM + "SAVE_AFTER_EXPANDING", true);
        String[] extras = { "FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID" };
        // Index i pairs each extra name with the array at the same position in Screen.arrays.
        for (int i = 0; i < 4; i++) { intent.putExtra(PM + extras[i], screen.arrays()[i]); }
        // With SAVE_AFTER_EXPANDING set, the expanded broadcast must come before the saved one.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(intent));
        Playlist expanded = screen.get().get();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < expanded.size(); i++) { titles.add(expanded.getItem(i).title); }
        assertEquals(screen.titles(), titles);
        assertEquals(screen.folder(), expanded.folder);
        // The status persisted by the manager must end as SAVED once the chained save finishes.
        assertEquals(PlaylistStatus.SAVED, screen.status().apply(app));
        return expanded;
    }

    /** The jobs whose code differs in each manager: expand and save, load fresh, stale, empty name. */
    private void expandLoadAndRefuse(Screen screen) throws Exception
    {
        listen(screen);
        Playlist expanded = expand(screen);
        // Clears the current playlist so that a successful load can only have come from the saved
        // file.
        screen.set().accept(null);
        assertEquals(List.of("PLAYLIST_LOADED"), load(screen, screen.file(), DAY));
        assertTrue(screen.get().get().isEqualTo(expanded));
        // Backdates the file by two days, which is past the one-day max age; setLastModified
        // reports failure by returning false, which is asserted here.
        assertTrue(app.getFileStreamPath(screen.file()).setLastModified(System.currentTimeMillis() - 2 * DAY));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), load(screen, screen.file(), DAY));
        // An empty file name is reported as an ERROR broadcast and leaves ERROR_LOADING as the
        // stored status.
        assertEquals(List.of("ERROR ERROR_LOADING"), load(screen, "", DAY));
        assertEquals(PlaylistStatus.ERROR_LOADING, screen.status().apply(app));
    }

    @Test
    public void audio628476ExpandsSavesLoadsAndRefuses() throws Exception
    {
        expandLoadAndRefuse(S476);
        Playlist playlist = S476.get().get();
        assertEquals("track_3.mp3", playlist.getItem(3).uri); // from more.m3u, in the assets folder
        assertTrue(playlist.getItem(3).isAsset() && playlist.getItem(2).source.isLive());
    }

    @Test
    public void audio628477ExpandsSavesLoadsAndRefuses() throws Exception
    {
        expandLoadAndRefuse(S477);
    }

    @Test
    public void audio628474ExpandsSavesLoadsAndRefuses() throws Exception
    {
        expandLoadAndRefuse(S474);
    }

    /** As the screen builds a playlist in onCreate. */
    private Playlist built()
    {
        // Builds the playlist the way onCreate does, from the four resource arrays through
        // withTracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = S476.folder();
        int[] a = S476.arrays();
        Playlist.PlaylistBuilder tracks = builder.withTracks(app, a[0], a[1], a[2], a[3]);
        tracks.playlistId = "com.mivorio.dev842139.app1074727.Audio628476";
        return tracks.build();
    }

    @Test
    public void saveWritesWhatLoadReadsAndAMissingFileIsNotFound() throws Exception
    {
        listen(S476);
        // Before anything is saved, a load reports NOT_FOUND instead of an error.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), load(S476, S476.file(), DAY));
        Playlist playlist = built();
        playlist.selectTrack(2);
        S476.set().accept(playlist); // as savePlaylistAsync()
        assertEquals(List.of("PLAYLIST_SAVED"), run(intent(S476, "SAVE", S476.file())));
        // A max age of zero still gives LOADED for the file that was just written.
        assertEquals(List.of("PLAYLIST_LOADED"), load(S476, S476.file(), 0));
        assertTrue(S476.get().get().isEqualTo(playlist));
    }

    @Test
    public void statusHelpersReadTheSavedStatus()
    {
        // Writes each status into the manager's preferences and checks every helper: isExpanding
        // is true only for EXPANDING, isLoadingOrExpanding is false only for SAVING, and
        // isSavingOrExpanding is false only for LOADING.
        for (PlaylistStatus status : new PlaylistStatus[] { PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING })
        {
            // commit writes synchronously, so the helpers read the value set in this pass.
            app.getSharedPreferences("com.mivorio.dev842139.app1074727.Audio628476.PlaylistManager", 0).edit()
                    .putString("STATUS", status.name()).commit();
            assertEquals(status, Audio628476_PlaylistManager.getStatus(app));
            assertEquals(status == PlaylistStatus.EXPANDING, Audio628476_PlaylistManager.isExpanding(app));
            assertEquals(status != PlaylistStatus.SAVING, Audio628476_PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(status != PlaylistStatus.LOADING, Audio628476_PlaylistManager.isSavingOrExpanding(app));
        }
    }

    @Test
    public void aRemotePlsIsExpandedIntoItsStreamsAndFiles() throws IOException
    {
        // Port 0 lets the system pick a free port, and backlog 0 selects the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.pls", exchange -> {
            // Two PLS entries: a stream with length -1, which should be treated as live, and a
            // file name given relative to the PLS URL.
            byte[] body = "[playlist]\nFile1=http://radio.example.com/live\nTitle1=Radio\nLength1=-1\nFile2=song.mp3\nLength2=180\nNumberOfEntries=2\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio.pls";
            // A single resource of type "playlist" is expected to be replaced by the two entries
            // it lists.
            Playlist playlist = new Playlist.PlaylistBuilder("id", "folder").addResources(new String[] { url },
                    new String[] { "List" }, new String[] { "" }, new String[] { "playlist" }).build();
            assertEquals(2, playlist.size());
            assertTrue(playlist.getItem(0).source.isLive());
            assertEquals("Radio", playlist.getItem(0).title);
            // The relative File2 entry resolves against the PLS URL, so "radio.pls" is replaced by
            // "song.mp3".
            assertEquals(url.replace("radio.pls", "song.mp3"), playlist.getItem(1).uri);
            assertTrue(playlist.getItem(1).isCacheable());
        }
        finally { server.stop(0); }
    }

    @Test
    public void aPlayForAnotherPlaylistHasItLoadedThenPlays() throws Exception
    {
        // Every media source reports a 1000 ms duration and no preparation delay, so playback can
        // start within the idle below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist saved = built();
        // Written to the same file that the pending load intent names.
        new Playlist.PlaylistLoader(saved).save(app, S476.file());
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // As the screen's download-then-play request, fired by the cache service
        Intent play = new Intent("com.mivorio.dev842139.app1074727.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.mivorio.dev842139.app1074727.extra.TRACK_INDEX", 1)
                .putExtra("com.mivorio.dev842139.app1074727.extra.PLAYLIST_ID", saved.playlistId)
                .putExtra("com.mivorio.dev842139.app1074727.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio628476_PlaylistManager.createLoadIntent(app, S476.file()), 0));
        // The service does not yet hold this playlist id, so it is expected to fire the load
        // intent before it plays.
        service.onStartCommand(play, 0, 1);
        // Handles the manager intent the service started and delivers its broadcasts.
        run(shadowOf(app).getNextStartedService());
        // Gives the player time to prepare and start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Index 1 of the built playlist is "Track 2", and the service must be using the manager's
        // current playlist object itself.
        assertSame(Audio628476_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals("Track 2", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        service.onDestroy();
    }
}
