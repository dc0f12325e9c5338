/*
 * Reads an AudioItem from the intent and opens it either from the app's assets or from its URL. It
 * then writes the item as a new audio row of the media store, under the folder for the requested
 * sound type. From API level Q the row is added first and the bytes go through its output stream;
 * below Q the bytes go to a file in the public folder first and the row then points at that file.
 * Once the row exists, its URI becomes the default sound of that type.
 */
package com.mivorio.dev341420.app387170;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared ringtone, notification or alarm folder through the media store
 * (a public-folder file below Android 10) and makes it the default sound of that type; answers
 * with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev341420.app387170.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type counts as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // TYPE_NOTIFICATION and TYPE_ALARM pick their own folders; any other value, TYPE_RINGTONE
        // included, picks the ringtones folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the URI's last path segment, e.g. sounds/bell.ogg gives bell.ogg; its
        // extension also gives the MIME type, which MimeTypeMap leaves null for an extension it
        // doesn't know.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one of the three flags is true for the three known types; any other type value
        // sets none of them.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        try {
            Uri uri;
            // Only the asset path gets the folder prefix: a network item is opened from item.uri
            // as it stands.
            String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
            InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
            try {
                // From Q the media store places the file itself from DISPLAY_NAME and
                // RELATIVE_PATH, so the row must exist before there is anywhere to write.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = insert(values);
                    copy(in, getContentResolver().openOutputStream(uri));
                } else {
                    // Below Q the file is written first, and its absolute path goes into DATA when
                    // the row is added.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("Cannot create " + dir);
                    }
                    File file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = insert(values);
                }
            } finally {
                // The input is closed whether or not the copy or the insert throws; copy closes
                // the output itself.
                in.close();
            }
            // Reached only when the bytes were written and the row was added; an IOException on
            // the way skips setting the default and sends ERROR instead.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(RINGTONE_SET));
        } catch (IOException e) {
            sendBroadcast(new Intent(ERROR));
        }
    }

    /** Adds the row to the media store's audio table. */
    private Uri insert(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null URI means the media store refused the row; throwing an IOException sends it down
        // the same ERROR path as a failed copy.
        if (uri == null) {
            throw new IOException("The media store did not add " + values);
        }
        return uri;
    }

    /** Writes all of in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // Stops at the first read that returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
