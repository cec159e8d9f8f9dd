/*
 * Tests the audio cache service under Robolectric against a local HTTP server on a free loopback
 * port. The server serves a 20000-byte audio body, an HTML page under an .mp3 path, and a body
 * that stalls halfway until the test releases it. Each test starts the service through start(),
 * which records the controller so tearDown destroys it. runNext() runs each service the app
 * started, one per call and in start order, by invoking onHandleIntent by reflection and then
 * draining the main looper. A local receiver collects the cache's broadcasts in arrival order, and
 * received() looks them up by action.
 */
package com.mivorio.dev842139.app1074727;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of every extra key; tests append names such as FROM_URI, TO_PATH or FILENAME.
     */
    private static final String EXTRA = "com.mivorio.dev842139.app1074727.extra.";
    /**
     * Only its length and byte-for-byte equality with the cached file are checked; the slow path
     * sends it twice, 40000 bytes in all.
     */
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Counts requests for /song.mp3; the first test expects exactly 1, proving the second download
     * request was answered from the cache.
     */
    private final AtomicInteger songHits = new AtomicInteger();
    /**
     * Opened by the slow handler once the first half is flushed, so the test knows a download is
     * in progress before cancelling.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Lets the slow handler write its second half; the test opens it only after the cancel has
     * been delivered.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 binds any free port, which url() reads back; backlog 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            songHits.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length equals the body, so the client sees a complete download.
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Length 0 means chunked with no declared length; the test expects this HTML reply to
            // end in ERROR.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares 40000 bytes but sends only 20000 before blocking, so the client is
            // mid-download when cancelled.
            exchange.sendResponseHeaders(200, 2 * SONG.length);
            OutputStream body = exchange.getResponseBody();
            body.write(SONG);
            body.flush();
            slowStarted.countDown();
            try
            {
                // The wait's result is ignored: after 10 s the handler writes anyway, and a write
                // to a closed client lands in the catch.
                slowRelease.await(10, TimeUnit.SECONDS);
                body.write(SONG);
            }
            catch (Exception e)
            {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        // Code that checks external storage state sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs inline on the calling thread; its results still wait for
        // the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String what : new String[] {"SAVED", "LOADED", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"})
        {
            filter.addAction("com.mivorio.dev842139.app1074727.AudioCache.broadcast." + what);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered once per test and removed in tearDown, since the local broadcast manager
        // outlives each test.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * A field initializer, so it exists before setUp registers it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };

    /** The local broadcast manager outlives each test: leave no receiver on it. */
    @After
    public void tearDown()
    {
        // Only controllers created through start() are in the list and get destroyed here.
        for (ServiceController<AudioCacheService> service : services)
        {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Zero delay: the server closes at once.
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent download(String uri)
    {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(EXTRA + "FROM_URI", uri);
    }

    private ServiceController<AudioCacheService> start(Intent intent)
    {
        // Start id 1; later direct onStartCommand calls use ids 2 and 3 so each request is
        // distinct.
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service the app started, as the host would. */
    private void runNext() throws Exception
    {
        // Takes the oldest queued start; if nothing is queued the intent is null and the next line
        // throws NullPointerException.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(type, intent).create().get();
        // getDeclaredMethod looks only on the class itself, so the started service must declare
        // onHandleIntent directly.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Delivers results the handled work posted back to the main thread.
        idle();
    }

    /**
     * Returns the first broadcast with that action, or null if none arrived.
     */
    private Intent received(String action)
    {
        for (Intent intent : broadcasts)
        {
            if (intent.getAction().equals(action))
            {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void downloadLandsInCacheAutoplaysIsThenServedFromCacheAndDeleted() throws Exception
    {
        String uri = url("/song.mp3");
        Intent play = new Intent("play", null, app, AudioCacheService.class);
        // Autoplay carries a pending intent with action "play"; after the download the test
        // expects that intent to be the next started service.
        AudioCacheService service = start(download(uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE))).get();
        // Runs the download the service queued, fetching /song.mp3 once.
        runNext();
        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.filePath).toPath()));
        assertEquals(item.filePath, received(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("play", shadowOf(app).getNextStartedService().getAction());

        // A repeat request for a cached uri must broadcast ALREADY_IN_CACHE, start no service and
        // not hit the server again.
        service.onStartCommand(download(uri), 0, 2);
        idle();
        assertEquals(item.filePath, received(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, songHits.get());
        assertTrue(shadowOf(service).isForegroundStopped()); // no download, no notification left behind

        // Deleting removes the file, broadcasts its path and drops the uri from the cache.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(EXTRA + "FROM_URI", uri), 0, 3);
        idle();
        assertFalse(new File(item.filePath).exists());
        assertEquals(item.filePath, received(AudioCacheService.BROADCAST_DELETED).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isInCache(uri));
    }

    @Test
    public void htmlOrFailingUriEndsInError() throws Exception
    {
        // ACTION_START brings the service up with no download, so each loop iteration queues
        // exactly one.
        AudioCacheService service = start(new Intent(AudioCacheService.ACTION_START)).get();
        for (String uri : new String[] {url("/page.mp3"), url("/missing.mp3")})
        {
            // Cleared so the ERROR check only sees this uri's broadcasts.
            broadcasts.clear();
            service.onStartCommand(download(uri), 0, 2);
            // /missing.mp3 matches no server context, so the server answers 404.
            runNext();
            // Both the HTML reply and the 404 must leave state ERROR and no file at the final
            // path.
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertTrue(received(AudioCacheService.BROADCAST_ERROR) != null);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelDuringDownloadEndsCancelled() throws Exception
    {
        String uri = url("/slow.mp3");
        AudioCacheService service = start(download(uri)).get();
        Intent request = shadowOf(app).getNextStartedService();
        // Built and driven by hand so the download can block on its own thread while the test
        // cancels it.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        Thread thread = new Thread(() -> downloader.onHandleIntent(request));
        thread.start();
        // Proceeds only once half the body has been received.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        service.cancelDownload(uri);
        // The intent queued since the download started is handed to the live downloader's
        // onStartCommand, as Android would deliver a start to a running service.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Unblocks the server handler; the join is bounded at 10 s so a stuck download cannot hang
        // the test.
        slowRelease.countDown();
        thread.join(10000);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
        // Cancelling leaves neither the final file nor the partial one.
        assertFalse(new File(service.getPartialPath(uri)).exists());
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception
    {
        ServiceController<AudioCacheService> first = start(new Intent(AudioCacheService.ACTION_START));
        // One item with a state and one pinned item must both survive the save and reload.
        first.get().setState("http://a/1.mp3", CacheItem.CacheState.PAUSED);
        first.get().setDownloaded("http://a/2.mp3", true);
        first.get().onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(EXTRA + "FILENAME", "list.dat"), 0, 2);
        runNext();
        assertTrue(received(AudioCacheService.BROADCAST_SAVED) != null);
        first.destroy();
        // Clears the in-process map registered for list.dat, so the second service has to read the
        // file from disk.
        AudioCacheService.registerCacheMap("list.dat", null); // what a new process would have

        AudioCacheService second = start(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(EXTRA + "FILENAME", "list.dat")).get();
        // Selecting the cache queues the load that runNext then runs.
        second.selectCache("list.dat");
        runNext();
        assertTrue(received(AudioCacheService.BROADCAST_LOADED) != null);
        assertEquals(CacheItem.CacheState.PAUSED, second.getCacheItem("http://a/1.mp3").state);
        assertTrue(second.getCacheItem("http://a/2.mp3").pinned);
    }

    @Test
    public void mergeAndDeleteFoldsAnOlderCacheFileIntoTheCurrentOne() throws Exception
    {
        ServiceController<AudioCacheService> old = start(new Intent(AudioCacheService.ACTION_START));
        old.get().setDownloaded("http://a/old.mp3", true);
        old.get().onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(EXTRA + "FILENAME", "audio_cache.dat"), 0, 2);
        runNext();
        old.destroy();
        // Forces the next use of audio_cache.dat to go to disk, as in a new process.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);

        AudioCacheService service = start(new Intent(AudioCacheService.ACTION_START)).get();
        service.selectCache("current.dat");
        runNext(); // no current.dat yet
        service.setState("http://a/new.mp3", CacheItem.CacheState.STOPPED);
        // Merging must add the old pinned item, keep the new item's STOPPED state, delete the old
        // file and broadcast DELETED.
        service.requestMergeAndDelete("audio_cache.dat");
        runNext();
        assertTrue(service.getCacheItem("http://a/old.mp3").pinned);
        assertEquals(CacheItem.CacheState.STOPPED, service.getCacheItem("http://a/new.mp3").state);
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(received(AudioCacheService.BROADCAST_DELETED) != null);
    }

    @Test
    public void downloadFinishingAfterASwitchIsSavedInItsOwnCacheFile() throws Exception
    {
        String uri = url("/song.mp3");
        AudioCacheService service = start(new Intent(AudioCacheService.ACTION_START)).get();
        service.selectCache("a.dat");
        // The download is queued against a.dat, then b.dat is selected before any queued work
        // runs.
        service.download(uri);
        service.selectCache("b.dat");
        // The count must match the queued services; fewer would leave work unrun and the a.dat
        // update unsaved.
        for (int i = 0; i < 5; i++)
        {
            runNext(); // load a.dat, download, save a.dat, load b.dat, update a.dat
        }
        // The finished download must not appear in b.dat, the cache now selected.
        assertFalse(service.hasItem(uri));
        assertTrue(received(AudioCacheService.BROADCAST_DOWNLOADED) != null);
        // Cleared so load() reads a.dat back from the file rather than from the in-process map.
        AudioCacheService.registerCacheMap("a.dat", null);
        assertTrue(AudioCacheLoader.load(app, "a.dat").isInCache(uri));
    }
}
