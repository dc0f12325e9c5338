/*
 * Runs on the IntentService worker thread: it takes the parcelled map from the intent and writes
 * it through AudioCacheMap.writeTo into a file opened with MODE_PRIVATE, which replaces earlier
 * content. The outcome word becomes the last part of the broadcast action. AudioCacheLoader reads
 * the same file back.
 */
package com.mivorio.dev341420.app387170;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of AUDIO_CACHE to the app's private file FILENAME and broadcasts SAVED
 * or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PACKAGE = "com.mivorio.dev341420.app387170";
    private static final String EXTRA_AUDIO_CACHE = PACKAGE + ".extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = "SAVED";
        try {
            // close() in the finally flushes the buffer, so a failure while flushing also ends as
            // ERROR.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            try {
                cache.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PACKAGE + ".AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
