/*
 * Runs on the IntentService worker thread: it opens the private file, decodes it with
 * AudioCacheMap.readFrom and broadcasts the result. A missing file becomes an empty map, while any
 * other IOException switches the reply's action to ERROR. Each reply carries back the requested
 * FILENAME so a receiver can match it to its request.
 */
package com.mivorio.dev341420.app387170;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME that AudioCacheSaver wrote and broadcasts LOADED with the
 * AudioCacheMap in AUDIO_CACHE (an empty one when there is no file yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PACKAGE = "com.mivorio.dev341420.app387170";
    private static final String EXTRA_AUDIO_CACHE = PACKAGE + ".extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent broadcast = new Intent(PACKAGE + ".AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap cache;
            try {
                // The finally below closes the stream even when readFrom throws, so a partial or
                // broken file is reported as ERROR rather than as an empty map.
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    cache = AudioCacheMap.readFrom(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                // No file yet is not an error: the reply is LOADED with an empty map.
                cache = new AudioCacheMap();
            }
            broadcast.putExtra(EXTRA_AUDIO_CACHE, cache);
        } catch (IOException e) {
            // The ERROR reply keeps the LOADED extras minus AUDIO_CACHE, which was never put.
            broadcast.setAction(PACKAGE + ".AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
