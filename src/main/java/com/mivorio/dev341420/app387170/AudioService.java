package com.mivorio.dev341420.app387170;

import android.app.Service;

/**
 * Placeholder: the playback issue writes this service; only the state enum is here so far.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public android.os.IBinder onBind(android.content.Intent intent) {
        return null;
    }
}
