/*
 * These tests run the ringtone-setting intent service end to end under Robolectric. Each test
 * starts it once through set(), takes its single broadcast answer, and then checks the default
 * tone that RingtoneManager reports and the media store row behind it. The receiver registered in
 * setUp collects both the success and the error action into answers, and set() drains that list
 * one entry per call. The remote case is served by a local HTTP server.
 */
package com.mivorio.dev341420.app387170;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by the receiver and set(). set() removes the answer it returns, so the list is empty
     * again after each passing call.
     */
    private final List<Intent> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // Both actions share one filter, so a failure also lands in answers instead of leaving
        // set() with a count of zero.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { answers.add(intent); }
        }, filter);
    }

    /** Starts the service with the extras a screen sends and returns its answer. */
    private Intent set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio180530")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // handleIntent runs the service's intent handling on the test thread, so any broadcast has
        // been sent before the next line.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Broadcasts to a registered receiver are delivered on the main looper. Without this idle,
        // answers would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call must produce exactly one broadcast, whether success or error.
        assertEquals(1, answers.size());
        return answers.remove(0);
    }

    /** The name, folder and flags of the media store's row at uri. */
    private String row(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Builds a string such as "tone_523.wav in Notifications 010". The three digits are
            // IS_RINGTONE, IS_NOTIFICATION and IS_ALARM in that order, so 010 means notification
            // only and 001 means alarm only.
            return c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)) + " in "
                    + c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)) + " "
                    + c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE))
                    + c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION))
                    + c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM));
        }
    }

    @Test
    public void assetBecomesTheDefaultNotificationThroughTheMediaStore() throws Exception {
        // The asset is read from the folder plus the name, the same pair set() sends as extras, so
        // the stored copy can be compared byte for byte.
        byte[] asset = readAll(app.getAssets().open("Audio180530/tone_523.wav"));
        assertEquals(SetRingtoneService.RINGTONE_SET, set(new AudioItem("tone_523.wav", "Beep", "", AudioItem.Source.ASSET), RingtoneManager.TYPE_NOTIFICATION).getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(asset, readAll(app.getContentResolver().openInputStream(uri)));
        // The stored row must carry the wav MIME type, not a generic one.
        assertEquals("audio/x-wav", app.getContentResolver().getType(uri));
        assertEquals("tone_523.wav in " + Environment.DIRECTORY_NOTIFICATIONS + " 010", row(uri));
    }

    @Test
    public void remoteFileIsDownloadedIntoTheAlarms() throws Exception {
        byte[] body = {1, 2, 3, 4};
        // Port 0 lets the system pick a free port, which is read back when building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tones/remote.wav", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/remote.wav";
            // A FILE item with an http URL must be downloaded. The row name "remote.wav" checked
            // below is the URL's last path segment.
            assertEquals(SetRingtoneService.RINGTONE_SET, set(new AudioItem(url, "Remote", "", AudioItem.Source.FILE), RingtoneManager.TYPE_ALARM).getAction());
        } finally {
            // The server stops in finally so a failed assertion does not leave it bound.
            server.stop(0);
        }
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertArrayEquals(body, readAll(app.getContentResolver().openInputStream(uri)));
        assertEquals("remote.wav in " + Environment.DIRECTORY_ALARMS + " 001", row(uri));
    }

    @Test
    public void missingAssetBroadcastsErrorAndLeavesTheDefault() {
        Intent answer = set(new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET), RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.ERROR, answer.getAction());
        // After a failure the external audio table must hold no rows.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // Null because nothing has set a ringtone default in this fresh test environment.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // The stream is closed even if reading throws.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
