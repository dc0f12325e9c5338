/*
 * Drives the three playlist managers, which are IntentServices, through load, expand, save and
 * cancel requests and checks the broadcasts they answer with; it then tests podcast expansion and
 * track advancing in Playlist. run starts a service, registers a receiver for that manager's five
 * broadcast actions, feeds it intents and polls the main looper until the expected number of
 * broadcasts has arrived. Current playlists are held statically per manager class, so the tests
 * set or clear them on all three before a step and read them back afterwards.
 */
package com.mivorio.dev341420.app387170;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix shared by the manager actions, broadcasts and extras; the trailing dot lets
     * names be appended directly.
     */
    private static final String PKG = "com.mivorio.dev341420.app387170.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String[] PREFIXES = {"Audio180530", "Audio174091", "Audio178612"};
    /**
     * Indexed together with PREFIXES: manager m answers to actions and broadcasts built from
     * PREFIXES[m].
     */
    private static final List<Class<? extends IntentService>> MANAGERS = Arrays.<Class<? extends IntentService>>asList(
            Audio180530_PlaylistManager.class, Audio174091_PlaylistManager.class, Audio178612_PlaylistManager.class);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver; run clears it before each call and returns a copy, so earlier
     * results are not changed by later runs.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    /** Starts a new manager the way Android does and sends it the intents; returns its broadcasts. */
    private List<Intent> run(Class<? extends IntentService> manager, String prefix, Intent... intents) throws Exception {
        received.clear();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PKG + prefix + ".PlaylistManager.broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        app.registerReceiver(receiver, filter);
        // setupService creates the service; onStartCommand then hands each intent to the
        // IntentService's worker thread, which is why the results are awaited below.
        IntentService service = Robolectric.setupService(manager);
        // Worked count: each intent expects one broadcast, an expand that also saves expects a
        // second one (EXPANDED, then SAVED), and a CANCEL expects none. For CANCEL then LOAD the
        // count goes 1, 0, 1, so one broadcast is awaited.
        int expected = 0;
        for (Intent intent : intents) {
            intent.setClass(app, manager);
            service.onStartCommand(intent, 0, ++expected);
            if (intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false))
                expected++;
            if (intent.getAction().endsWith("CANCEL"))
                expected--;
        }
        // Up to 500 rounds of 10 ms, about five seconds; idling the main looper delivers the
        // broadcasts sent from the worker thread, and the loop stops as soon as enough have
        // arrived.
        for (int i = 0; i < 500 && received.size() < expected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The list is shared across runs, so a receiver left registered would add this manager's
        // later broadcasts to another run's results.
        app.unregisterReceiver(receiver);
        return new ArrayList<Intent>(received);
    }

    private static Intent action(String prefix, String action, String filename) {
        // Builds, for example,
        // "com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.action.LOAD" with the
        // filename extra.
        return new Intent(PKG + prefix + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Every manager is given the Audio180530 resource arrays, so all three expand the same three
     * tracks that are checked after loading.
     */
    private static Intent expand(String prefix, String filename) {
        return action(prefix, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio180530_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio180530_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio180530_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio180530_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static String last(List<Intent> broadcasts) {
        // Example: an action ending ".broadcast.PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND gives
        // "PLAYLIST_NOT_LOADED NOT_FOUND", and a missing status gives "null"; an empty list throws
        // IndexOutOfBoundsException.
        Intent b = broadcasts.get(broadcasts.size() - 1);
        return b.getAction().substring(b.getAction().lastIndexOf('.') + 1) + " " + b.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
        for (int m = 0; m < 3; m++) {
            String prefix = PREFIXES[m];
            String file = prefix + "_playlist.json";
            // No playlist has been saved under this name yet, so the load reports NOT_FOUND.
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last(run(MANAGERS.get(m), prefix, action(prefix, "LOAD", file))));

            Playlist.PlaylistExpander light = new Playlist.PlaylistExpander("Audio180530/playlist_test", "Tones");
            // All three managers get the same current playlist, and the test expects the saved
            // playlist to carry this id, as the load below checks.
            Audio180530_PlaylistManager.setCurrentPlaylist(light.build());
            Audio174091_PlaylistManager.setCurrentPlaylist(light.build());
            Audio178612_PlaylistManager.setCurrentPlaylist(light.build());
            List<Intent> expanded = run(MANAGERS.get(m), prefix, expand(prefix, file));
            assertEquals(2, expanded.size());
            assertTrue(expanded.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
            assertTrue(expanded.get(1).getAction().endsWith("PLAYLIST_SAVED"));

            // Cleared so that the load below must read the saved file rather than keep the
            // playlist in memory.
            Audio180530_PlaylistManager.setCurrentPlaylist(null);
            Audio174091_PlaylistManager.setCurrentPlaylist(null);
            Audio178612_PlaylistManager.setCurrentPlaylist(null);
            // A successful load sets no STATUS extra, so last reports "null".
            assertEquals("PLAYLIST_LOADED null", last(run(MANAGERS.get(m), prefix, action(prefix, "LOAD", file))));
            Playlist loaded = m == 0 ? Audio180530_PlaylistManager.getCurrentPlaylist()
                    : m == 1 ? Audio174091_PlaylistManager.getCurrentPlaylist() : Audio178612_PlaylistManager.getCurrentPlaylist();
            // Expected: the id given above, the part before its slash as the folder, three tracks,
            // index 0 an asset, index 2 a stream, and the position reset to the first track.
            assertEquals("Audio180530/playlist_test", loaded.id);
            assertEquals("Audio180530", loaded.folder);
            assertEquals(3, loaded.size());
            assertEquals("tone_784.wav", loaded.get(1).uri);
            assertEquals("Tone G", loaded.get(1).title);
            assertTrue(loaded.get(0).isAsset());
            assertTrue(loaded.get(2).source.isStream());
            assertEquals(0, loaded.getCurrentIndex());

            // Waits 5 ms so the file saved above is older than the 1 ms MAX_AGE_MILLISECS, which
            // makes the load report STALE.
            Thread.sleep(5);
            assertEquals("PLAYLIST_NOT_LOADED STALE",
                    last(run(MANAGERS.get(m), prefix, action(prefix, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L))));
        }
        // The status read here outlives the service runs: Audio180530's last load, in the first
        // pass, ended STALE.
        assertEquals(PlaylistStatus.STALE, Audio180530_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelAndMissingFilenameEndInErrors() throws Exception {
        String p = "Audio180530";
        // A CANCEL sent before LOAD makes the load end with a single ERROR broadcast whose status
        // is CANCELLED_LOADING.
        assertEquals("ERROR CANCELLED_LOADING",
                last(run(Audio180530_PlaylistManager.class, p, action(p, "CANCEL", null), action(p, "LOAD", p + "_playlist.json"))));
        // An empty filename ends in ERROR with ERROR_LOADING, not in PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", last(run(Audio180530_PlaylistManager.class, p, action(p, "LOAD", ""))));
        // A saved file that is no playlist fails the load, and no manager is left loading.
        for (int m = 0; m < 3; m++) {
            // openFileOutput writes into the app's private files directory, where the managers
            // look up saved playlists by name; the JSON breaks off right after the opening
            // bracket.
            try (OutputStream out = app.openFileOutput(PREFIXES[m] + "_broken.json", Context.MODE_PRIVATE)) {
                out.write("{\"tracks\": [".getBytes("UTF-8"));
            }
            assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING",
                    last(run(MANAGERS.get(m), PREFIXES[m], action(PREFIXES[m], "LOAD", PREFIXES[m] + "_broken.json"))));
        }
        // The failed load must leave nothing marked as loading or expanding.
        assertFalse(Audio174091_PlaylistManager.isLoadingOrExpanding(app));
        Audio180530_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, SAVE has nothing to write and ends in ERROR with ERROR_SAVING.
        assertEquals("ERROR ERROR_SAVING", last(run(Audio180530_PlaylistManager.class, p, action(p, "SAVE", "x.json"))));
    }

    @Test
    public void podcastFeedItemsBecomeFileTracks() throws Exception {
        // Port 0 lets the system choose a free loopback port, which is read back below to build
        // the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Three items: two with audio enclosures and one without, which the expected result leaves
        // out.
        server.createContext("/feed.xml", exchange -> {
            byte[] body = ("<rss><channel><title>Show</title>"
                    + "<item><title>Ep 2</title><description>Second</description><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Ep 1</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>No audio</title></item></channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The four arrays are parallel by index: a served feed, a path the server has no
            // context for, and an asset. Only the feed and the asset add tracks.
            Playlist playlist = new Playlist.PlaylistExpander("Audio174091/p", "T").expand(
                    new String[] {base + "/feed.xml", base + "/missing.xml", "tone_440.wav"},
                    new String[] {"Feed", "Gone", "Tone"}, new String[] {"", "", ""},
                    new String[] {"podcast", "podcast", "asset"}).build();
            // Worked result: Ep 2 and Ep 1 in feed order, then the asset, three in all; feed
            // episodes take their enclosure URL as uri and are cacheable.
            assertEquals(3, playlist.size());
            assertEquals("Ep 2", playlist.get(0).title);
            assertEquals("First", playlist.get(1).description);
            assertEquals("http://127.0.0.1/1.mp3", playlist.get(1).uri);
            assertTrue(playlist.get(1).isCacheable());
            assertTrue(playlist.get(2).isAsset());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void advanceFollowsRepeatAndShuffleModes() {
        Playlist p = new Playlist.PlaylistExpander("A/p", "T").expand(new String[] {"a", "b", "c"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
        // The last of three tracks; with the default repeat mode an automatic advance returns
        // false and stays on index 2.
        p.setCurrentIndex(2);
        assertFalse(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track on an automatic advance, but a manual advance still moves on
        // and wraps from 2 to 0.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // Moving back from the first track wraps to the last one, index 2.
        p.moveToPrevious();
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps an automatic advance from the last track to the first.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        // Shuffling keeps the current track at index 1; the three automatic advances that follow
        // visit every track once and, with ALL_TRACKS still set, come back to 1.
        p.shuffle();
        assertEquals(1, p.getCurrentIndex());
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 3; i++) {
            seen.add(p.getCurrentIndex());
            p.moveToNext(Playlist.AdvanceReason.AUTOMATIC);
        }
        assertEquals(3, seen.size());
        assertEquals(1, p.getCurrentIndex());
    }
}
