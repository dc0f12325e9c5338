/*
 * Fetches a live stream server's status page on a background thread, then hands the parsed
 * ResolvedTrack or an error code to its callback on the main thread. doInBackground records the
 * URL and the error code in fields that onPostExecute reads afterwards. A null result is what
 * selects the error path. A cancelled task reports only to callbacks that are
 * StreamTrackInfoListeners.
 */
package com.mivorio.dev341420.app387170;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/** Reads a live stream's status from scheme://host:port/7.html of its server. */
final class StreamTrackInfoTask extends TrackInfoTask<String, ResolvedTrack> {

    private final TrackLookup.TrackLookupCallback callback;
    private String streamUrl;
    private int errorCode;

    StreamTrackInfoTask(TrackLookup.TrackLookupCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ResolvedTrack doInBackground(String... urls) {
        // Only the first URL is used.
        streamUrl = urls[0];
        URL page;
        try {
            URL stream = new URL(streamUrl);
            // startsWith lets both http and https through; any other scheme counts as a bad URL,
            // as does a string that URL can't parse.
            if (!stream.getProtocol().startsWith("http")) {
                throw new MalformedURLException(streamUrl);
            }
            // The stream's path and query are dropped: a stream on host h, port 8000, path /live
            // reads h:8000/7.html. With no port in the URL, getPort gives -1, which means the
            // scheme's default port.
            page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            errorCode = TrackLookup.ERROR_BAD_URL;
            return null;
        }
        String html;
        try {
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // SHOUTcast servers give the page only to browsers.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 answer reports the HTTP status itself, which can't collide with
                    // the negative ERROR_ codes.
                    errorCode = connection.getResponseCode();
                    return null;
                }
                html = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = TrackLookup.ERROR_IO;
            return null;
        }
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // The closing tag is searched for after the opening one, so a closing tag placed earlier
        // is not paired with it.
        int end = lower.indexOf("</body>", start + 1);
        try {
            if (start < 0 || end < 0) {
                throw new IllegalArgumentException("No body");
            }
            return ResolvedTrack.parse(html.substring(start + "<body>".length(), end));
        } catch (IllegalArgumentException e) {
            errorCode = TrackLookup.ERROR_NO_STATUS;
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ResolvedTrack track) {
        if (track != null) {
            callback.onResolved(track);
        } else {
            callback.onError(streamUrl, errorCode);
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after a cancel; callbacks of any other
        // type hear nothing.
        if (callback instanceof StreamTrackInfoListener) {
            ((StreamTrackInfoListener) callback).onCancelled();
        }
    }
}
