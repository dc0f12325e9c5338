package com.mivorio.dev341420.app387170;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the offline cache: its status, saved playback position, target file and whether
 * that file holds a finished download.
 */
public class CacheItem implements Parcelable {

    public enum Status {
        /**
         * Status values are stored by name in parcels and in the saved cache file, so renaming one
         * stops older data from being read.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    boolean saved;
    Status status = Status.NONE;
    int progress;
    /**
     * Empty means the entry has no target file; isCached relies on this.
     */
    String targetPath = "";

    /** A fresh entry for an item the cache does not know. */
    static CacheItem empty() {
        // Always a new object, so a caller writing to it changes nothing shared.
        return new CacheItem();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Same order as createFromParcel: saved as 0 or 1, the status name, progress, then
        // targetPath.
        out.writeInt(saved ? 1 : 0);
        out.writeString(status.name());
        out.writeInt(progress);
        out.writeString(targetPath);
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            CacheItem item = new CacheItem();
            item.saved = in.readInt() != 0;
            item.status = Status.valueOf(in.readString());
            item.progress = in.readInt();
            item.targetPath = in.readString();
            return item;
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
