/*
 * Handles download requests one at a time on the IntentService worker thread, while cancels arrive
 * on the main thread through onStartCommand. The two threads share currentUri and cancelled. A
 * request checks the target file and the overwrite flag, sends the HTTP request with an optional
 * Accept header, and rejects non-200 replies and listed MIME types. It then broadcasts DOWNLOADING
 * and copies the body in 8 KB blocks. Every broadcast carries FROM_URI, DOWNLOADING and DOWNLOADED
 * add TO_PATH, DOWNLOADED also echoes AUTOPLAY, and ERROR carries the exception text.
 */
package com.mivorio.dev341420.app387170;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into the file TO_PATH, one download at a time, and reports DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR by broadcast. A CANCEL for the running download is handled in
 * onStartCommand; the transfer stops at its next block and the partial file is removed.
 */
public class FileDownloader extends IntentService {

    private static final String PACKAGE = "com.mivorio.dev341420.app387170";
    private static final String ACTION_CANCEL = PACKAGE + ".FileDownloader.action.CANCEL";
    private static final String BROADCAST = PACKAGE + ".FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PACKAGE + ".extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PACKAGE + ".extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = PACKAGE + ".extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = PACKAGE + ".extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE + ".extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    /** Volatile: onStartCommand runs on the main thread, onHandleIntent on the worker thread. */
    private volatile String currentUri = "";
    /**
     * Set by onStartCommand, cleared when each download begins, and read between blocks.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // Only the running download can be cancelled. A CANCEL for a queued or unknown URI is
            // ignored, and that request still runs later.
            if (uri != null && uri.equals(currentUri)) {
                cancelled = true;
            }
        }
        // A CANCEL still reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any intent with an action, CANCEL included, is skipped, because download requests carry
        // no action.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        // Clears any cancel flag left by an earlier download before this one is marked as running.
        cancelled = false;
        currentUri = from;
        File file = new File(to);
        boolean written = false;
        HttpURLConnection connection = null;
        try {
            // An existing file is kept unless OVERWRITE is true. This goes out as ERROR with
            // written still false, so that file is not deleted.
            if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
                throw new IOException(to + " already exists");
            }
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 counts. A 404 becomes an ERROR whose message reads "HTTP 404 Not Found",
            // and a 206 fails too.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // The MIME type is compared without its parameters (charset ...).
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // For example, "audio/MPEG; charset=x" is compared as "audio/mpeg", so the list must
            // hold lowercase types. A missing Content-Type or a missing list skips the check.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // Sent once, after every check passes and before any byte is read. No progress
            // broadcast follows.
            Intent downloading = broadcast("DOWNLOADING", from);
            downloading.putExtra(EXTRA_TO_PATH, to);
            sendBroadcast(downloading);
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                // Set as soon as the file is opened, since by then FileOutputStream has created or
                // truncated it.
                written = true;
                try {
                    byte[] buffer = new byte[8192];
                    // The flag is tested before each read, so a cancel takes effect after the
                    // block in progress, at most 8192 bytes later.
                    for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (cancelled) {
                // A cancelled download never reports DOWNLOADED, and CANCELLED carries only
                // FROM_URI.
                file.delete();
                sendBroadcast(broadcast("CANCELLED", from));
            } else {
                Intent downloaded = broadcast("DOWNLOADED", from);
                downloaded.putExtra(EXTRA_TO_PATH, to);
                downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                sendBroadcast(downloaded);
            }
        } catch (IOException e) {
            // Only a file this download wrote is removed, never one that was there before.
            if (written) {
                file.delete();
            }
            Intent error = broadcast("ERROR", from);
            // e.toString() includes the class, for example "java.io.IOException: HTTP 404 Not
            // Found".
            error.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared in every case, so a CANCEL arriving between downloads matches nothing.
            currentUri = "";
        }
    }

    private static Intent broadcast(String name, String from) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        return intent;
    }
}
