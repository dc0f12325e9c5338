/*
 * These tests check StreamTrackInfoTask's failure paths against a local HTTP server. The server
 * sends the page body for every path, with status 200 only for /7.html and 404 for any other path.
 * run() executes a task, waits for its background work, then idles the main looper so callbacks
 * posted there have fired before any assertion. The recorder writes each callback as a string so
 * order, URLs and codes compare in one check.
 */
package com.mivorio.dev341420.app387170;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A live stream's status lookup fails with the URL and a code, and its listener gets the empty track (track info). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /**
     * Must be set before the first request; the handler calls getBytes on it.
     */
    private String page;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/7.html") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private static void run(StreamTrackInfoTask task, String url) throws Exception {
        // get() blocks until the background work finishes. The looper idle that follows delivers
        // the results to the main thread.
        task.execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failuresGiveTheUrlAndCodeAndTheListenerTheEmptyTrack() throws Exception {
        page = "<html><body>Server offline</body></html>";
        final List<String> errors = new ArrayList<>();
        TrackLookup.TrackLookupCallback recorder = new TrackLookup.TrackLookupCallback() {
            @Override
            public void onResolved(ResolvedTrack track) {
                errors.add("resolved");
            }

            @Override
            public void onError(String streamUrl, int errorCode) {
                errors.add(streamUrl + " " + errorCode);
            }
        };
        // The three runs cover a reachable server serving an offline page, a non-http scheme, and
        // an unreachable server. The assertion maps them to -3, -1 and -2 in that order.
        run(new StreamTrackInfoTask(recorder), stream());
        run(new StreamTrackInfoTask(recorder), "rtsp://127.0.0.1/live");
        // Stopping the server here makes the third connection fail. stream() still builds the same
        // URL from the stopped server's address.
        server.stop(0);
        run(new StreamTrackInfoTask(recorder), stream());
        assertEquals(List.of(stream() + " -3", "rtsp://127.0.0.1/live -1", stream() + " -2"), errors);

        final List<ResolvedTrack> completions = new ArrayList<>();
        // Runs after the server has stopped, so the lookup fails and the listener form must still
        // complete.
        run(new StreamTrackInfoTask(new StreamTrackInfoListener() {
            @Override
            void onCompletion(ResolvedTrack track) {
                completions.add(track);
            }
        }), stream());
        assertEquals(1, completions.size());
        // assertSame requires the shared empty instance, not an equal copy.
        assertSame(ResolvedTrack.empty(), completions.get(0));
    }
}
