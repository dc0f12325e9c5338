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

/** A live stream's status from its server's /7.html (track info, job 7); the player's time text. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    private String page;
    private final List<String> requests = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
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
        task.execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusLineOfTheStreamsServer() throws Exception {
        page = "<html><head><title>7</title></head><BODY>12,1,40,100,33,128,Artist - Song, Live</body></html>";
        final ResolvedTrack[] result = new ResolvedTrack[1];
        run(new StreamTrackInfoTask(new StreamTrackInfoListener() {
            @Override
            void onCompletion(ResolvedTrack track) {
                result[0] = track;
            }
        }), stream());
        assertEquals(List.of("/7.html"), requests);
        ResolvedTrack track = result[0];
        assertEquals("Artist - Song, Live", track.getDescription());
        assertEquals(12, track.currentListeners);
        assertEquals(1, track.serverStatus);
        assertEquals(40, track.peakListeners);
        assertEquals(100, track.maxListeners);
        assertEquals(33, track.totalListeners);
        assertEquals(128, track.bitrate);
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
        run(new StreamTrackInfoTask(recorder), stream());
        run(new StreamTrackInfoTask(recorder), "rtsp://127.0.0.1/live");
        server.stop(0);
        run(new StreamTrackInfoTask(recorder), stream());
        assertEquals(List.of(stream() + " -3", "rtsp://127.0.0.1/live -1", stream() + " -2"), errors);

        final List<ResolvedTrack> completions = new ArrayList<>();
        run(new StreamTrackInfoTask(new StreamTrackInfoListener() {
            @Override
            void onCompletion(ResolvedTrack track) {
                completions.add(track);
            }
        }), stream());
        assertEquals(1, completions.size());
        assertSame(ResolvedTrack.empty(), completions.get(0));
    }

    @Test
    public void timeText() {
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:01", TimeFormat.format(61000));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
