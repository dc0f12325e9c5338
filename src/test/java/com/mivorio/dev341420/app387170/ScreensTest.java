/*
 * Runs the launcher, the two audio screens, sharing and track info under Robolectric, with the
 * real AudioService and AudioCacheService bound and loopback HTTP servers serving feeds and stream
 * pages. Services are kept as one instance per class in running. settle repeatedly idles the main
 * looper and forwards each newly started service intent to that instance, recording playlist
 * manager actions in managed so tests can check which requests a screen sent. Screens are driven
 * through toolbar items, row presses and context-menu dialogs, and the results are read back from
 * recycler rows, started intents and dialog texts.
 */
package com.mivorio.dev341420.app387170;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The screens as a user runs them: the launcher, the two audio screens, share and track info. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String P = "com.mivorio.dev341420.app387170.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name, so every intent for the same class reaches one controller.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The last segment of each PlaylistManager action that settle dispatches, for example LOAD or
     * EXPAND, in dispatch order.
     */
    private final List<String> managed = new ArrayList<>();
    /**
     * Index 0 is AudioService's START intent and index 1 the cache service; settle compares
     * started intents against both.
     */
    private final Intent[] binds = {new Intent(P + "audio.action.START", null, app, AudioService.class),
            new Intent(app, AudioCacheService.class)};
    private HttpServer server;
    /**
     * The body served at /7.html, set before each track info lookup of a stream.
     */
    private String page;
    /**
     * Starts at zero so the server answers at once; one test replaces it with a latch of one to
     * hold the response back.
     */
    private CountDownLatch hold = new CountDownLatch(0);

    /** The one running instance of the intent's service, created on first use as Android does. */
    private Service service(Intent intent) throws Exception {
        // The intent must name its component, since the service class is loaded by that name.
        String name = intent.getComponent().getClassName();
        if (!running.containsKey(name))
            running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
        return running.get(name).get();
    }

    /** The screens bind the real AudioService and AudioCacheService. */
    @Before
    public void bindServices() throws Exception {
        for (Intent i : binds)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), service(i).onBind(i));
        // The host's media: an asset's file descriptor is known by its offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
        // Clears the descriptor transform set in bindServices so it does not carry over into other
        // tests.
        DataSource.reset();
    }

    /** Runs the main looper and hands the started services their intents until done holds. */
    private void settle(BooleanSupplier done) throws Exception {
        // At most 1000 rounds with 10 ms sleeps, about ten seconds, before failing with the
        // manager actions seen so far.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                if (s.filterEquals(binds[0]) || s.filterEquals(binds[1]))
                    continue; // Robolectric lists the bound intents among the started ones
                if (s.getAction() != null && s.getAction().contains("PlaylistManager"))
                    managed.add(s.getAction().substring(s.getAction().lastIndexOf('.') + 1));
                // Creates the service on first sight, then delivers the intent through withIntent,
                // using the round number as start id.
                service(s);
                running.get(s.getComponent().getClassName()).withIntent(s).startCommand(0, i);
            }
            // done is checked only after the queue is drained, so pending service starts are
            // dispatched even when the condition already holds.
            if (done.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("not settled; playlist manager intents " + managed);
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    /** The titles of the rows on screen. */
    private static List<String> rows(Activity a) {
        List<String> titles = new ArrayList<>();
        // Reads only the rows laid out as children, so the list is what is on screen, not the
        // whole adapter.
        for (int i = 0; i < list(a).getChildCount(); i++)
            titles.add(((TextView) list(a).getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    private static AudioItem item(Activity a, int row) {
        return ((TrackListAdapter) list(a).getAdapter()).getItem(row);
    }

    private static MenuItem option(Activity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Long-presses a row and picks the context menu's item of that title. */
    private static void pick(Activity a, int row, int title) {
        // The long press opens a framework AlertDialog listing the context items; an entry is
        // chosen by comparing its shown text with the string resource.
        assertTrue(list(a).getChildAt(row).performLongClick());
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals(a.getString(title)))
                shadowOf(items).performItemClick(i);
    }

    private static String shared(Activity a) {
        // The share must have started an ACTION_SEND activity; its EXTRA_TEXT is the shared text.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void savePng(Activity activity, String name) throws Exception {
        // Idles first so the window is laid out and has a size before the decor view is drawn into
        // an ARGB_8888 bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; parent folders are created as needed, and
        // an existing PNG is overwritten.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + " saved as " + file.getAbsolutePath());
    }

    /** The start command (README): the launcher as Android starts it, printed and saved as PNG; its entries and Up. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startsFromTheLauncher() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The content view's first child is the list of entries, and its children are the entry
        // TextViews in order.
        ListView entries = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < entries.getChildCount(); i++)
            texts.add(((TextView) entries.getChildAt(i)).getText().toString());
        System.out.println("MainActivity \"" + main.getTitle() + "\" shows " + texts);
        assertEquals(List.of("Podcast", "Audio Tracks", "Open in the store"), texts);
        savePng(main, "MainActivity");

        // Entry 2, the store entry, opens the default market link because no installer is set.
        shadowOf(entries).performItemClick(2);
        assertEquals("market://details?id=com.mivorio.dev341420.app387170",
                shadowOf(main).getNextStartedActivity().getDataString());
        // Entries 1 and 0 open the two audio screens; each screen is built from the started intent
        // and must show the entry's text as its toolbar title.
        for (int i = 1; i >= 0; i--) {
            shadowOf(entries).performItemClick(i);
            Intent open = shadowOf(main).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName())
                    .asSubclass(Activity.class), open).setup().get();
            Toolbar bar = (Toolbar) screen.findViewById(R.id.toolbar);
            assertEquals(texts.get(i), bar.getTitle());
            if (i == 1) {
                System.out.println("Audio180530 shows " + rows(screen));
                savePng(screen, "Audio180530");
            }
            // Every ImageButton child of the toolbar is clicked, which here is the Up arrow; Up
            // must start MainActivity and finish the screen.
            for (int c = 0; c < bar.getChildCount(); c++)
                if (bar.getChildAt(c) instanceof ImageButton)
                    bar.getChildAt(c).performClick(); // the Up arrow
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void audio174091LoadsExpandsSavesRefreshesAndReloads() throws Exception {
        ActivityController<Audio174091> first = Robolectric.buildActivity(Audio174091.class).setup();
        Audio174091 screen = first.get();
        assertEquals("Podcast", screen.getSupportActionBar().getTitle());
        // Waits until the manager's stored status reads SAVED, after the load and expand steps
        // checked next.
        settle(() -> Audio174091_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        // NOT_LOADED (no saved copy) asks for EXPAND; the unreachable feed adds no tracks.
        assertEquals(List.of("LOAD", "EXPAND"), managed);
        assertEquals(List.of("Tone A", "Tone E", "Live Radio"), rows(screen));
        // The expanded playlist was saved under this name in the app's files directory.
        assertTrue(new File(app.getFilesDir(), "Audio174091_playlist.json").exists());

        managed.clear();
        // While the manager works, the refresh item shows an action view; it is removed when the
        // request ends, which settle waits for.
        assertTrue(screen.onOptionsItemSelected(option(screen, R.id.refresh)));
        assertNotNull(MenuItemCompat.getActionView(option(screen, R.id.refresh)));
        settle(() -> MenuItemCompat.getActionView(option(screen, R.id.refresh)) == null);
        // A refresh sends EXPAND alone, with no LOAD before it.
        assertEquals(List.of("EXPAND"), managed);

        // managed records intents when settle dispatches them, not when they are started, so
        // intents queued during this teardown appear in the list together with the new screen's
        // intents.
        first.pause().stop().destroy();
        managed.clear();
        Audio174091 next = Robolectric.buildActivity(Audio174091.class).setup().get();
        settle(() -> rows(next).size() == 3);
        // The next screen shows the three saved rows again, with its LOAD falling between two SAVE
        // requests.
        assertEquals(List.of("SAVE", "LOAD", "SAVE"), managed);
    }

    @Test
    public void audio180530BuildsItsListAtOnce() throws Exception {
        Audio180530 screen = Robolectric.buildActivity(Audio180530.class).setup().get();
        assertEquals("Audio Tracks", screen.getSupportActionBar().getTitle());
        // The list is filled without any playlist manager, so idling the main looper alone is
        // enough to show the rows, and there is no refresh item.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Tone C", "Tone G", "Live Radio"), rows(screen));
        assertNull(option(screen, R.id.refresh));
        // One settle round dispatches and records any started service intent; none is expected.
        settle(() -> true);
        assertEquals(List.of(), managed);
    }

    @Test
    public void shareSendsListeningTo() throws Exception {
        Audio180530 screen = Robolectric.buildActivity(Audio180530.class).setup().get();
        settle(() -> true);
        // With nothing playing, the options item shares the first track's title.
        assertTrue(screen.onOptionsItemSelected(option(screen, R.id.share)));
        assertEquals("Listening to Tone C", shared(screen));
        // Row 2 is the stream; its share text adds the stream URL after the title.
        pick(screen, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to Live Radio http://stream.example.org:8000/live", shared(screen));
        Audio174091 other = Robolectric.buildActivity(Audio174091.class).setup().get();
        settle(() -> rows(other).size() == 3);
        pick(other, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone E", shared(other));

        // While a track plays, the options item shares the service's now-playing text (and a stream's URL).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A click on row 2 plays the stream through the bound AudioService; settle then waits
        // until the service reports it is prepared.
        list(other).getChildAt(2).performClick();
        AudioService audio = (AudioService) service(binds[0]);
        settle(audio::isPrepared);
        assertTrue(other.onOptionsItemSelected(option(other, R.id.share)));
        assertEquals("Listening to Live Radio http://stream.example.org:8000/live", shared(other));
    }

    /** Picks the row's Track info item: the progress dialog, then the info dialog's visible texts. */
    private String info(Activity a, int row) throws Exception {
        pick(a, row, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog comes first; the info dialog replaces it as the latest dialog once
        // the lookup ends.
        assertEquals(a.getString(R.string.getting_track_info), shadowOf((ProgressDialog) progress).getMessage());
        settle(() -> ShadowDialog.getLatestDialog() != progress);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        // Only visible views are joined, each followed by '|', so hidden fields leave nothing;
        // title and description alone give "title|description|".
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE)
                texts.append(view.getText()).append('|');
        }
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Android prepares a managed dialog on each showDialog, Robolectric only when it creates it.
        a.removeDialog(2);
        return texts.toString();
    }

    private void trackInfo(Activity a, String folder) throws Exception {
        AudioItem tone = item(a, 0), live = item(a, 2);
        // Because of the transform set in bindServices, the DataSource built here has the same key
        // as the one the app's retriever uses for this asset, so the metadata added below reaches
        // the dialog.
        AssetFileDescriptor asset = app.getAssets().openFd(folder + "/" + tone.uri);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        assertEquals(tone.title + "|Mivorio|Tones|2017|" + tone.description + "|", info(a, 0));
        // A missing asset yields no metadata, so only the title and the description are shown.
        tone.uri = "missing.wav";
        assertEquals(tone.title + "|" + tone.description + "|", info(a, 0));
        // For a FILE track with an HTTP uri, metadata is looked up by the URL string; only the
        // artist is registered, so album and year stay hidden.
        tone.source = AudioItem.Source.FILE; // a podcast episode
        tone.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode.mp3";
        ShadowMediaMetadataRetriever.addMetadata(tone.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Feed");
        assertEquals(tone.title + "|Feed|" + tone.description + "|", info(a, 0));

        // Page fields: 12 current listeners, 1 for online, 40 peak, 100 maximum, 33 in all, 128
        // kbps, then the song title, whose own comma is kept; the title text gains the song after
        // a blank line.
        page = "<html><body>12,1,40,100,33,128,Artist - Song, Live</body></html>";
        // The uri points at the loopback server, whose /7.html handler supplies page.
        live.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        assertEquals("Live Radio\n\nArtist - Song, Live|The stream is online\nListeners: 12 now, 33 in all\n"
                + "Peak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps|Live stream|", info(a, 2));
        // A page without the listed values hides the stream status text entirely.
        page = "<html><body>Server offline</body></html>";
        assertEquals("Live Radio|Live stream|", info(a, 2));
    }

    /** A loopback stream server whose /7.html gives page, once hold lets it. */
    private void serve() throws Exception {
        // Port 0 picks a free port; tests read it back to build track URIs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // Blocks the response until hold is released, so a test can act while a lookup is
                // still running.
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            // The body length is sent first, and closing the exchange ends the response.
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @Test
    public void trackInfoOfStreamsAndAssetsOnBothScreens() throws Exception {
        serve();
        // Each screen's track info is checked against the screen's own asset folder.
        Audio180530 screen = Robolectric.buildActivity(Audio180530.class).setup().get();
        settle(() -> true);
        trackInfo(screen, "Audio180530");
        Audio174091 other = Robolectric.buildActivity(Audio174091.class).setup().get();
        settle(() -> rows(other).size() == 3);
        trackInfo(other, "Audio174091");
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
        serve();
        // The server holds back its answer, so the lookup is still running when the progress
        // dialog is cancelled.
        hold = new CountDownLatch(1);
        page = "<html><body>12,1,40,100,33,128,Artist - Song</body></html>";
        Audio180530 screen = Robolectric.buildActivity(Audio180530.class).setup().get();
        settle(() -> true);
        item(screen, 2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        pick(screen, 2, R.string.audio_context_menu_track_info);
        TrackInfoTask<?, ?> lookup = screen.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // The response is released only after the cancel, so the lookup ends as a cancelled task.
        hold.countDown();
        settle(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(lookup.isCancelled());
        // No info dialog followed the cancelled lookup: the progress dialog is still the latest
        // one, and it is no longer showing.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }
}
