/*
 * Runs AudioCacheService under Robolectric against a local HTTP server. The tests cover
 * downloading, refusing an HTML answer, reusing a downloaded item, cancelling, saving and loading
 * the cache in a new service, and deleting. Robolectric doesn't run the services the cache service
 * starts, so pump hands each started intent to a worker instance. await keeps pumping and idling
 * the main looper so the workers' broadcasts reach the service. The server's /slow/ paths hold the
 * response open until the release latch opens, which keeps a download running while a test acts on
 * it.
 */
package com.mivorio.dev341420.app387170;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService started by intents as the screens start it; its helper services run on their own threads. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action, extra and broadcast names are this package prefix plus a suffix, built that way by
     * send and sent.
     */
    private static final String P = "com.mivorio.dev341420.app387170.";
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> workers = new HashMap<>();
    /**
     * Opened by cancelStopsRunningDownload and again in tearDown, so no server thread is left
     * blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * volatile because the server's threads write it and the test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type",
                    path.startsWith("/page/") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 means a chunked response of any length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                if (path.startsWith("/slow/")) {
                    out.flush();
                    // A /slow/ response stops after its first chunk until release opens.
                    release.await();
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Only create runs here; each test starts its commands through send.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void send(ServiceController<AudioCacheService> to, String action, String extra, String value) {
        // Robolectric doesn't deliver the intent on its own: withIntent followed by startCommand
        // calls onStartCommand with it directly, with flags 0 and start id 1.
        to.withIntent(new Intent(P + "AudioCache.action." + action, null, RuntimeEnvironment.getApplication(),
                AudioCacheService.class).putExtra(P + "extra." + extra, value)).startCommand(0, 1);
    }

    /** Hands the intents the service started to FileDownloader, AudioCacheSaver, AudioCacheLoader (one instance each). */
    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        // getNextStartedService removes each intent as it returns it, so a later pump only sees
        // intents started since.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // One instance per worker class is kept, so state a worker holds between commands,
            // such as a running download to cancel, carries over.
            if (!workers.containsKey(name)) {
                workers.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get());
            }
            workers.get(name).onStartCommand(intent, 0, 1);
        }
    }

    /** Runs the main looper, where the service's receivers get the workers' broadcasts, until done. */
    private void await(BooleanSupplier done) throws Exception {
        // Polls every 5 ms and fails after 10 seconds; pumping on each round lets a worker's
        // broadcast start further work.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean sent(String broadcast) {
        // Checks every broadcast sent since the last clear, not only the new ones.
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> (P + "AudioCache.broadcast." + broadcast).equals(i.getAction()));
    }

    private String download(String path) throws Exception {
        String item = url(path);
        send(controller, "DOWNLOAD", "FROM_URI", item);
        await(() -> service.getStatus(item) == CacheItem.Status.DOWNLOADED);
        return item;
    }

    @Test
    public void downloadsOnceAndRefusesHtml() throws Exception {
        String song = download("/a/song.mp3");
        File file = new File(service.getCacheDirPath(), "song.mp3");
        // The target is the URL's last path segment inside the cache folder.
        assertEquals(file.getPath(), service.getTargetPath(song));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // The download asked the server for audio only.
        assertEquals("audio/*", accept);
        assertTrue(sent("DOWNLOADED"));

        send(controller, "DOWNLOAD", "FROM_URI", song);
        // An item already downloaded starts no worker: the service answers at once and leaves the
        // item READY.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(sent("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.Status.READY, service.getStatus(song));

        // Same file name: the page gets song-1.mp3, and nothing is stored there.
        String page = url("/page/song.mp3");
        send(controller, "DOWNLOAD", "FROM_URI", page);
        await(() -> service.getStatus(page) == CacheItem.Status.ERROR);
        // The page's file name is already taken, so its target gets -1 before the extension.
        assertEquals(new File(service.getCacheDirPath(), "song-1.mp3").getPath(), service.getTargetPath(page));
        assertFalse(new File(service.getTargetPath(page)).exists());
        assertFalse(service.isCached(page));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String talk = url("/slow/talk.mp3");
        send(controller, "DOWNLOAD", "FROM_URI", talk);
        // Waits until the download is running, with the server holding back the rest of the body.
        await(() -> service.getStatus(talk) == CacheItem.Status.DOWNLOADING);
        service.cancelDownload(talk);
        // Delivers the cancel intent to the same downloader instance before the server is let go.
        pump();
        release.countDown();
        await(() -> service.getStatus(talk) == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getTargetPath(talk)).exists());
        assertFalse(service.isCached(talk));
    }

    @Test
    public void savedCacheLoadsInNewServiceThenDeletes() throws Exception {
        String song = download("/b/song.mp3");
        String path = service.getTargetPath(song);
        service.setProgress(song, 1234);
        send(controller, "SAVE_CACHE", "FILENAME", "Audio180530_cache.dat");
        await(() -> sent("SAVED"));
        // Destroying the first service leaves only the saved file to carry the cache over.
        controller.destroy();

        ServiceController<AudioCacheService> next = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService loaded = next.get();
        // A new service knows nothing of the item until it loads the file.
        assertFalse(loaded.hasItem(song));
        send(next, "LOAD_CACHE", "FILENAME", "Audio180530_cache.dat");
        await(() -> sent("LOADED"));
        assertTrue(loaded.isCached(song));
        assertEquals(path, loaded.getTargetPath(song));
        assertEquals(1234, loaded.getItem(song).progress);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(song));

        send(next, "DELETE", "FROM_URI", song);
        await(() -> sent("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(loaded.isCached(song));
        assertEquals(CacheItem.Status.READY, loaded.getStatus(song));

        // A delete still running when the service is destroyed finishes, and reports it.
        controller = next;
        // download works through these fields, so they now point at the second service.
        service = loaded;
        String talk = download("/c/talk.mp3");
        File file = new File(loaded.getTargetPath(talk));
        // Clearing drops the DELETED broadcast from the first delete, so the wait below needs a
        // new one.
        shadowOf(app).clearBroadcastIntents();
        assertTrue(loaded.deleteCachedFile(talk));
        // The service is destroyed right after the delete starts, and the delete still finishes.
        next.destroy();
        await(() -> sent("DELETED"));
        assertFalse(file.exists());
    }
}
