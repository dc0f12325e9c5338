/*
 * Holds one screen's tracks in display order, a separate play order and a current index, and steps
 * through them under shuffle and repeat rules. PlaylistExpander builds a playlist from resource
 * arrays, reading podcast feeds over HTTP. PlaylistFile saves a playlist as JSON in private
 * storage and reads it back. Both fill a playlist while holding the lock on the Playlist class,
 * the monitor sync() waits on. The expander and the loader keep volatile modes that are checked
 * during long work, so another thread can stop them by marking them cancelled.
 */
package com.mivorio.dev341420.app387170;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen in display order, the order they play in, and the current track.
 * Made by {@link PlaylistExpander#build()} and {@link PlaylistFile#createPlaylist(Context)}.
 */
final class Playlist {

    /**
     * Under SHUFFLE, stepping follows order; under SEQUENTIAL it follows display indices.
     */
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats only a track that ended by itself; ALL_TRACKS also wraps past the last
     * track on automatic advances.
     */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ExpansionMode { AUTOMATIC }

    /**
     * AUTOMATIC means the track ended by itself and MANUAL that the user asked to move; moveToNext
     * treats them differently under ONE_TRACK and at the end of the list.
     */
    enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * Identifies the list for isSamePlaylist; a null id never matches.
     */
    String id;
    String title;
    String folder;
    String tag;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Descriptive fields copied in by build() and carried through save and load; the stepping
     * methods do not use them.
     */
    String description, category, author, artwork, subtitle, source, baseUrl;
    int maxTracks, maxCount;
    long timestamp;

    /**
     * Tracks in display order; current and every entry of order index into this list.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /** Play order: the display indices in the order they play when shuffled. */
    private int[] order = new int[0];
    /**
     * -1 means no current track; build() sets 0 for a non-empty list.
     */
    private int current = -1;

    /**
     * One generator shared by all playlists for shuffle().
     */
    private static final Random random = new Random();

    int size() {
        return tracks.size();
    }

    AudioItem get(int i) {
        // Out-of-range indices, including -1, give null instead of throwing.
        return isValidIndex(i) ? tracks.get(i) : null;
    }

    boolean isValidIndex(int i) {
        return i >= 0 && i < tracks.size();
    }

    int getCurrentIndex() {
        return current;
    }

    void setCurrentIndex(int i) {
        // An invalid index is ignored and the current track stays.
        if (isValidIndex(i))
            current = i;
    }

    AudioItem getCurrent() {
        return get(current);
    }

    boolean isCurrent(int i) {
        return isValidIndex(i) && i == current;
    }

    String getKey(int i) {
        AudioItem item = get(i);
        // The key is the track's uri, null for an invalid index.
        return item != null ? item.uri : null;
    }

    /** Position of the current track in the order it plays in. */
    private int playPosition() {
        // Without shuffle the play position is the display index itself.
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return current;
        // Linear search of order for the current display index; -1 when current is -1 or absent
        // from order.
        for (int k = 0; k < order.length; k++)
            if (order[k] == current)
                return k;
        return -1;
    }

    private void moveToPlayPosition(int k) {
        // Inverse of playPosition: under shuffle a play position maps through order, else it is
        // the display index.
        current = (shuffleMode == ShuffleMode.SHUFFLE) ? order[k] : k;
    }

    void moveToPrevious() {
        if (tracks.isEmpty())
            return;
        int k = playPosition();
        // Wraps backwards: from play position 0, or from -1 when nothing is current, it goes to
        // the last position; with three tracks, 0 becomes 2.
        moveToPlayPosition(k <= 0 ? tracks.size() - 1 : k - 1);
    }

    /**
     * Moves on in play order. A track that ended by itself repeats under ONE_TRACK; past the last
     * track the list starts again under ALL_TRACKS or on the user's request, and else stays.
     */
    boolean moveToNext(AdvanceReason reason) {
        if (tracks.isEmpty())
            return false;
        // An automatic advance under ONE_TRACK returns true with the index unchanged, so the same
        // track is next; a manual advance still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        // With no current track playPosition gives -1, so k is 0 and the first track in play order
        // follows.
        int k = playPosition() + 1;
        if (k >= tracks.size()) {
            // Example with three tracks at play position 2: k is 3, so an automatic advance with
            // repeat OFF returns false and stays, while a manual one, or ALL_TRACKS, wraps to 0.
            if (reason == AdvanceReason.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            k = 0;
        }
        moveToPlayPosition(k);
        return true;
    }

    /** New random play order that starts with the current track. */
    void shuffle() {
        int n = tracks.size();
        // Rebuilt at the list's current size, so order stays a permutation of all display indices.
        order = new int[n];
        for (int i = 0; i < n; i++)
            order[i] = i;
        // Fisher–Yates: each step swaps position i with a random j in 0..i, giving every
        // permutation equal chance.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // Swaps the current index into play position 0: order [2,0,1] with current 1 matches at
        // k=2 and becomes [1,0,2]. With current -1 nothing moves.
        for (int k = 1; k < n; k++) {
            if (order[k] == current) {
                order[k] = order[0];
                order[0] = current;
            }
        }
    }

    boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so two lists with the same id but different tracks still count as the
        // same.
        return other != null && id != null && id.equals(other.id);
    }

    boolean hasSameOrder(Playlist other) {
        // Equal when sizes, play orders and each track by sameAs all match; titles, modes and
        // current are not compared.
        if (other == null || other.size() != size() || !Arrays.equals(order, other.order))
            return false;
        for (int i = 0; i < size(); i++)
            if (!tracks.get(i).sameAs(other.tracks.get(i)))
                return false;
        return true;
    }

    boolean isSameAs(Playlist other) {
        return other == this;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++)
            if (tracks.get(i).sameAs(item))
                return i;
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++)
            if (tracks.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /** True when the list names a podcast feed, whose tracks are fetched by a playlist manager. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only the types array is inspected, and the loop stops at the shorter array, so a podcast
        // type past the end of the files array is ignored.
        for (int i = 0; i < types.length && i < files.length; i++)
            if ("podcast".equals(types[i]))
                return true;
        return false;
    }

    /**
     * Waits for a playlist that another thread is filling (build() and PlaylistFile hold this
     * lock while they do), so the fields read next are current.
     */
    static synchronized void sync() {
    }

    /** Builds a playlist from the track arrays; podcast feeds are fetched and read. */
    static final class PlaylistExpander {
        /**
         * PENDING until expand() first runs, RUNNING while it adds, DONE when it finishes; once
         * cancel() sets CANCELLED, expand() stops at its next check.
         */
        private enum Mode { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Becomes the playlist id and, up to its first slash, its folder.
         */
        String key;
        String title;
        String tag;
        ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String description, category, author, artwork, subtitle, source, baseUrl;
        int maxTracks, maxCount;

        /**
         * Gathered across expand() calls; build() copies them into the playlist's own list, so
         * tracks added later do not reach an earlier playlist.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() may run on a different thread from expand().
         */
        private volatile Mode mode = Mode.PENDING;
        /**
         * The open feed connection, kept so cancel() can disconnect it from another thread; null
         * when no feed is being read.
         */
        private volatile HttpURLConnection connection;

        PlaylistExpander(Context context) {
            // Takes the title of an Activity, else an empty title; the key stays null.
            title = (context instanceof Activity) ? String.valueOf(((Activity) context).getTitle()) : "";
        }

        PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            // All four arrays are read by index up to the files array's length, so the others must
            // be at least as long.
            return expand(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander adds nothing; repeated calls on a live one append to the same
            // track list.
            if (mode == Mode.CANCELLED)
                return this;
            mode = Mode.RUNNING;
            for (int i = 0; i < files.length && mode != Mode.CANCELLED; i++) {
                // The type picks the source: podcast reads a feed, stream and file make STREAM and
                // FILE tracks, and any other type is an asset. A podcast row's title and
                // description go unused.
                if ("podcast".equals(types[i]))
                    addFeed(files[i]);
                else if ("stream".equals(types[i]))
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.STREAM));
                else if ("file".equals(types[i]))
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.FILE));
                else
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.ASSET));
            }
            // DONE only when no cancel came during the loop.
            if (mode != Mode.CANCELLED)
                mode = Mode.DONE;
            return this;
        }

        /** Adds each item's enclosure as a file track; a feed that can't be read adds none. */
        private void addFeed(String url) {
            // Items gather here and join tracks only after the whole feed parses, so a failure or
            // a cancel midway adds none of them.
            List<AudioItem> items = new ArrayList<AudioItem>();
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Both timeouts are 15 seconds, so a stalled server ends this feed with an
                // IOException rather than blocking.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser detect it from the document.
                    parser.setInput(in, null);
                    String itemTitle = "", itemDescription = "", enclosure = null;
                    boolean inItem = false;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        // Checked once per event so cancel() stops parsing; the finally blocks
                        // still close the stream and disconnect.
                        if (mode == Mode.CANCELLED)
                            return;
                        String name = parser.getName();
                        if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                            inItem = true;
                            // Each item starts fresh, so a field missing from one item is not
                            // carried over from the one before; a title or description outside any
                            // item, such as the channel's, is skipped.
                            itemTitle = "";
                            itemDescription = "";
                            enclosure = null;
                        } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
                            // nextText() reads the element's text and moves the parser to its end
                            // tag.
                            itemTitle = parser.nextText().trim();
                        } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
                            itemDescription = parser.nextText().trim();
                        } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
                            // Only the enclosure's url attribute is kept; a later enclosure in the
                            // same item replaces it.
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                            inItem = false;
                            // An item without an enclosure is dropped.
                            if (enclosure != null)
                                items.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.Source.FILE));
                        }
                    }
                } finally {
                    in.close();
                }
                tracks.addAll(items);
            } catch (IOException e) {
                // A feed that cannot be fetched or parsed is only logged, and expand() goes on
                // with the next row.
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                if (connection != null)
                    connection.disconnect();
                // Cleared so cancel() finds no connection once this feed is over.
                connection = null;
            }
        }

        void cancel() {
            mode = Mode.CANCELLED;
            // Read into a local because addFeed may clear the field between the null check and the
            // disconnect.
            HttpURLConnection open = connection;
            if (open != null)
                open.disconnect();
        }

        boolean isCancelled() {
            return mode == Mode.CANCELLED;
        }

        boolean isPending() {
            return mode == Mode.PENDING;
        }

        boolean isRunning() {
            return mode == Mode.RUNNING;
        }

        Playlist build() {
            // Holds the Playlist class lock, the monitor sync() waits on, while the playlist is
            // filled.
            synchronized (Playlist.class) {
                Playlist playlist = new Playlist();
                playlist.id = key;
                playlist.title = title;
                // Key music/rock gives folder music, a key without a slash is used whole, and a
                // null key stays null.
                playlist.folder = (key != null && key.indexOf('/') >= 0) ? key.substring(0, key.indexOf('/')) : key;
                playlist.tag = tag;
                playlist.expansionMode = expansionMode;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.description = description;
                playlist.category = category;
                playlist.author = author;
                playlist.artwork = artwork;
                playlist.subtitle = subtitle;
                playlist.source = source;
                playlist.baseUrl = baseUrl;
                playlist.maxTracks = maxTracks;
                playlist.maxCount = maxCount;
                // Copies track references; the AudioItem objects themselves are shared with the
                // expander.
                playlist.tracks.addAll(tracks);
                playlist.timestamp = System.currentTimeMillis();
                // A non-empty list starts at display index 0; an empty one has no current track.
                playlist.current = tracks.isEmpty() ? -1 : 0;
                // Starts as the identity order; shuffle() then reorders it and keeps track 0, the
                // current one, first.
                playlist.order = new int[tracks.size()];
                for (int i = 0; i < tracks.size(); i++)
                    playlist.order[i] = i;
                if (shuffleMode == ShuffleMode.SHUFFLE)
                    playlist.shuffle();
                return playlist;
            }
        }
    }

    /** Reads and writes a playlist as JSON in the app's private files folder. */
    static final class PlaylistFile {
        /**
         * PENDING before any work, RUNNING during a load or save, then DONE or ERROR; finish()
         * leaves CANCELLED in place.
         */
        enum LoadMode { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        volatile LoadMode loadMode = LoadMode.PENDING;
        /**
         * Timestamp of the playlist last loaded or written, set only when that succeeds.
         */
        volatile long timestamp;
        /**
         * Source for save(); save() needs it, so the no-argument form suits only load().
         */
        private final Playlist playlist;
        /**
         * Result of the last successful load, read by createPlaylist(); null until then.
         */
        private volatile Playlist loaded;

        PlaylistFile() {
            playlist = null;
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return loadMode == LoadMode.CANCELLED;
        }

        boolean hasError() {
            return loadMode == LoadMode.ERROR;
        }

        boolean isPending() {
            return loadMode == LoadMode.PENDING;
        }

        boolean isRunning() {
            return loadMode == LoadMode.RUNNING;
        }

        private void finish(LoadMode result) {
            if (loadMode != LoadMode.CANCELLED)
                loadMode = result;
        }

        void load(Context context, String name) throws IOException {
            if (isCancelled())
                return;
            loadMode = LoadMode.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(name);
            try {
                byte[] buffer = new byte[8192];
                // Reads 8 KiB at a time until end of stream; a cancel ends the reading early.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
            } catch (IOException e) {
                finish(LoadMode.ERROR);
                throw e;
            } finally {
                in.close();
            }
            // Parsing holds the Playlist class lock, so sync() waits for a load in progress.
            synchronized (Playlist.class) {
                try {
                    JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    Playlist p = new Playlist();
                    // Optional fields fall back to null, or an empty title; a key that save() left
                    // out because its value was null comes back as null.
                    p.id = json.optString("id", null);
                    p.title = json.optString("title", "");
                    p.folder = json.optString("folder", null);
                    p.tag = json.optString("tag", null);
                    // The three mode names are required exact enum constant names: a missing key
                    // throws JSONException and an unknown name IllegalArgumentException, and both
                    // end in ERROR.
                    p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                    p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    p.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
                    p.description = json.optString("description", null);
                    p.category = json.optString("category", null);
                    p.author = json.optString("author", null);
                    p.artwork = json.optString("artwork", null);
                    p.subtitle = json.optString("subtitle", null);
                    p.source = json.optString("source", null);
                    p.baseUrl = json.optString("baseUrl", null);
                    p.maxTracks = json.optInt("maxTracks");
                    p.maxCount = json.optInt("maxCount");
                    // timestamp, tracks, order and current are required as well.
                    p.timestamp = json.getLong("timestamp");
                    JSONArray items = json.getJSONArray("tracks");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject t = items.getJSONObject(i);
                        // Each track needs uri, title, description and a Source name; artist,
                        // album and year are optional and default to empty strings.
                        AudioItem item = new AudioItem(t.getString("uri"), t.getString("title"),
                                t.getString("description"), AudioItem.Source.valueOf(t.getString("source")));
                        item.artist = t.optString("artist");
                        item.album = t.optString("album");
                        item.year = t.optString("year");
                        p.tracks.add(item);
                    }
                    // Order and current are restored as saved, not rebuilt, so a shuffled order
                    // survives.
                    JSONArray order = json.getJSONArray("order");
                    p.order = new int[order.length()];
                    for (int k = 0; k < p.order.length; k++)
                        p.order[k] = order.getInt(k);
                    p.current = json.getInt("current");
                    // Set only after every field has parsed, so a failed load leaves the earlier
                    // result in place.
                    loaded = p;
                    timestamp = p.timestamp;
                    finish(LoadMode.DONE);
                } catch (JSONException e) {
                    finish(LoadMode.ERROR);
                } catch (IllegalArgumentException e) {
                    finish(LoadMode.ERROR);
                }
            }
        }

        /** The playlist that load() read. */
        Playlist createPlaylist(Context context) {
            // The context is not used; each call returns the same object.
            return loaded;
        }

        void save(Context context, String name) throws IOException {
            loadMode = LoadMode.RUNNING;
            String text;
            // The whole JSON text is built before the file is opened, so a JSON failure leaves the
            // existing file untouched.
            try {
                JSONObject o = new JSONObject();
                o.put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                        .put("tag", playlist.tag).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("expansionMode", playlist.expansionMode.name())
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("author", playlist.author).put("artwork", playlist.artwork)
                        .put("subtitle", playlist.subtitle).put("source", playlist.source)
                        .put("baseUrl", playlist.baseUrl).put("maxTracks", playlist.maxTracks)
                        .put("maxCount", playlist.maxCount).put("timestamp", playlist.timestamp)
                        .put("current", playlist.current);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year)
                            .put("source", item.source.name()));
                }
                o.put("tracks", items);
                JSONArray order = new JSONArray();
                for (int index : playlist.order)
                    order.put(index);
                o.put("order", order);
                text = o.toString();
            } catch (JSONException e) {
                finish(LoadMode.ERROR);
                // A JSON failure reaches the caller as an IOException wrapping it.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier contents and keeps the file readable only by this
            // app.
            OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
                // The timestamp and DONE follow only a complete write; a write failure marks ERROR
                // and rethrows, and the stream is closed either way.
                timestamp = playlist.timestamp;
                finish(LoadMode.DONE);
            } catch (IOException e) {
                finish(LoadMode.ERROR);
                throw e;
            } finally {
                out.close();
            }
        }
    }
}
