/*
 * Keeps per-URL cache state in CacheItems that entry() creates on first write. Readers return
 * defaults (an empty CacheItem, NONE, "") for unknown URLs without adding them. The status setters
 * decide under the lock whether the status really changed and call the listener only after leaving
 * it. The entries travel in two layouts, both a count followed by the entries: writeTo/readFrom
 * for the file handled by AudioCacheSaver and AudioCacheLoader, and writeToParcel/CREATOR for
 * intents.
 */
package com.mivorio.dev341420.app387170;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The offline cache's entries, keyed by item URL. The screens' sync tasks use it from a background
 * thread while AudioCacheService's receivers use it on the main thread, so every access holds the
 * map's lock; the listener is called outside it. Only the entries are parcelled and saved, not
 * the listener.
 */
public class AudioCacheMap implements ProgressIndicator, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private ProgressIndicator.Listener listener;

    public AudioCacheMap() {
    }

    /** The item's entry, made when missing; the caller holds the lock. */
    private CacheItem entry(String item) {
        CacheItem cacheItem = items.get(item);
        if (cacheItem == null) {
            cacheItem = new CacheItem();
            items.put(item, cacheItem);
        }
        return cacheItem;
    }

    @Override
    public synchronized CacheItem getItem(String item) {
        CacheItem cacheItem = items.get(item);
        // An unknown URL gets a new CacheItem that is not stored, so changing it leaves the map
        // untouched.
        return cacheItem != null ? cacheItem : CacheItem.empty();
    }

    /** The audio folder in the app's cache directory on external storage. */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    @Override
    public synchronized void setListener(ProgressIndicator.Listener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String item, int progress) {
        entry(item).progress = progress;
    }

    @Override
    public void setItemState(String item, int progress, CacheItem.Status status) {
        ProgressIndicator.Listener changed;
        synchronized (this) {
            CacheItem cacheItem = entry(item);
            cacheItem.progress = progress;
            // The listener is captured only when the status differs. Setting DOWNLOADING twice
            // notifies once, and setting NONE on a new entry notifies nobody.
            changed = cacheItem.status != status ? listener : null;
            cacheItem.status = status;
        }
        // The listener runs after the lock is released, so it does not hold the map's lock while
        // it works.
        if (changed != null) {
            changed.onStatusChanged(item, status);
        }
    }

    @Override
    public void setStatus(String item, CacheItem.Status status) {
        ProgressIndicator.Listener changed;
        synchronized (this) {
            CacheItem cacheItem = entry(item);
            changed = cacheItem.status != status ? listener : null;
            cacheItem.status = status;
        }
        if (changed != null) {
            changed.onStatusChanged(item, status);
        }
    }

    @Override
    public synchronized void setTargetPath(String item, String path) {
        entry(item).targetPath = path;
    }

    @Override
    public synchronized void setSaved(String item, boolean saved) {
        entry(item).saved = saved;
    }

    @Override
    public synchronized boolean hasItem(String item) {
        // True for any URL a setter has touched, even one still at status NONE.
        return items.containsKey(item);
    }

    @Override
    public synchronized boolean isCached(String item) {
        CacheItem cacheItem = items.get(item);
        // Both conditions are needed: setSaved(true) without a target path still reads as not
        // cached.
        return cacheItem != null && cacheItem.saved && cacheItem.targetPath.length() > 0;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String item) {
        CacheItem cacheItem = items.get(item);
        return cacheItem != null ? cacheItem.status : CacheItem.Status.NONE;
    }

    @Override
    public synchronized String getTargetPath(String item) {
        CacheItem cacheItem = items.get(item);
        return cacheItem != null ? cacheItem.targetPath : "";
    }

    /** The URL's last path segment, with every character unsafe in a file name (and a leading dot) as '_'. */
    @Override
    public String getFileName(String item) {
        String name = Uri.parse(item).getLastPathSegment();
        // For example, "my song.mp3" becomes "my_song.mp3", and ".mp3" becomes "_mp3" through the
        // ^\. alternative, since '.' itself is allowed elsewhere.
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]|^\\.", "_") : "";
        return name.length() > 0 ? name : "audio";
    }

    /**
     * The file name in the cache folder, with -1, -2 ... before its extension while that file
     * exists or another item's download is headed there.
     */
    @Override
    public synchronized String createTargetPath(String item) {
        String name = getFileName(item);
        // For example, "track.mp3" gives base "track" and extension ".mp3". A name without a dot
        // has no extension, so the suffix goes at its end.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheDirPath(), name);
        // Tries track.mp3, then track-1.mp3, track-2.mp3 ... until neither a file on disk nor
        // another item's targetPath uses the name. The item's own stored path does not count
        // against it. The name is only reserved once setTargetPath stores it.
        for (int i = 1; file.exists() || isTargetOfOther(file.getAbsolutePath(), item); ++i) {
            file = new File(getCacheDirPath(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isTargetOfOther(String path, String item) {
        // A linear scan over every entry. It runs with the lock held, because its only caller is
        // the synchronized createTargetPath.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(item) && entry.getValue().targetPath.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /** Writes the entries for AudioCacheSaver. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Each entry is written as URL, saved, status name, progress, targetPath, and readFrom
        // reads them in this exact order. writeUTF limits each string to 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem cacheItem = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(cacheItem.saved);
            out.writeUTF(cacheItem.status.name());
            out.writeInt(cacheItem.progress);
            out.writeUTF(cacheItem.targetPath);
        }
    }

    /** Reads what writeTo wrote, for AudioCacheLoader. */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A zero or negative count yields an empty map. A URL repeated in the stream reuses its
        // entry, so the later fields win.
        for (int i = in.readInt(); i > 0; --i) {
            CacheItem cacheItem = map.entry(in.readUTF());
            cacheItem.saved = in.readBoolean();
            // An unknown status name throws IllegalArgumentException from valueOf, not
            // IOException.
            cacheItem.status = CacheItem.Status.valueOf(in.readUTF());
            cacheItem.progress = in.readInt();
            cacheItem.targetPath = in.readUTF();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The layout matches createFromParcel: a count, then URL and CacheItem pairs in
        // CacheItem's own parcel format. The listener is not written.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeString(entry.getKey());
            entry.getValue().writeToParcel(out, flags);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = in.readInt(); i > 0; --i) {
                // Entries go in directly without entry(), since the map is new and not yet shared.
                map.items.put(in.readString(), CacheItem.CREATOR.createFromParcel(in));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
