package com.mivorio.dev341420.app387170;

/**
 * The offline cache's record of its items, keyed by the item's URL: status, saved playback
 * position, target file and whether that file holds a finished download.
 */
public interface ProgressIndicator {

    /** Told of every status change of an item. */
    interface Listener {
        /**
         * Called with the item's URL and its new status.
         */
        void onStatusChanged(String item, CacheItem.Status status);
    }

    /** The item's entry, or an empty one; never null. */
    CacheItem getItem(String item);

    /** Absolute path of the folder the downloads go to. */
    String getCacheDirPath();

    /** The one listener; null detaches it. */
    void setListener(Listener listener);

    /** Stores the item's playback position in milliseconds. */
    void setProgress(String item, int progress);

    /**
     * Stores the playback position (as for setProgress) and the status in one call.
     */
    void setItemState(String item, int progress, CacheItem.Status status);

    void setStatus(String item, CacheItem.Status status);

    void setTargetPath(String item, String path);

    void setSaved(String item, boolean saved);

    /**
     * Whether an entry exists; getItem answers with an empty one even when it doesn't.
     */
    boolean hasItem(String item);

    /** The item was downloaded (saved) to a target path. */
    boolean isCached(String item);

    /**
     * The item's current status as the cache records it.
     */
    CacheItem.Status getStatus(String item);

    String getTargetPath(String item);

    /** A file name for the item, made from its URL. */
    String getFileName(String item);

    /** A path in the cache folder for the item that no file and no other item uses yet. */
    String createTargetPath(String item);
}
