package com.mivorio.dev341420.app387170;

import android.os.Environment;

/**
 * The offline cache's settings. The app has no screen to change them: downloaded files are kept
 * and queued downloads are resumed.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    /** The cache folder lives on external storage, which must be mounted for reading and writing. */
    static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts; MEDIA_MOUNTED_READ_ONLY and every other state give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files are kept between runs. */
    static boolean isEnabled() {
        return true;
    }

    /** Items still QUEUED are downloaded again by the screens' sync tasks. */
    static boolean isDownloadQueueEnabled() {
        return true;
    }
}
