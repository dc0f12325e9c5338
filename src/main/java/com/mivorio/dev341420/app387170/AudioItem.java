/*
 * Holds one playlist entry's URI, texts and Source, and parcels them field by field so an item can
 * ride in the service's broadcasts. Whether an item is cacheable or shows its URI depends only on
 * an http or https prefix, not on its Source. Track identity is uri plus title, and the shared
 * EMPTY instance never matches anything, itself included.
 */
package com.mivorio.dev341420.app387170;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file or a live stream.
 */
public final class AudioItem implements Parcelable {

    enum Source {
        ASSET, FILE, STREAM;

        boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Returned by empty(). sameAs checks for it by reference.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    String uri;
    String title;
    String description;
    String artist = "";
    String album = "";
    String year = "";
    Source source;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    boolean isCacheable() {
        return isHttp();
    }

    boolean shouldShowUri() {
        return isHttp();
    }

    private boolean isHttp() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** Same uri and same title; the shared empty item matches nothing. */
    boolean sameAs(AudioItem other) {
        // For example, two items with the same uri but titles "A" and "B" are different tracks.
        return other != null && this != EMPTY && other != EMPTY
                && uri.equals(other.uri) && title.equals(other.title);
    }

    static boolean sameTrack(AudioItem a, AudioItem b) {
        // A null first item never matches, and sameAs rejects a null second one.
        return a != null && a.sameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Source is set last because the parcel stores it last, as its enum name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
