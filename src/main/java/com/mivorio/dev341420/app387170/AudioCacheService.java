/*
 * Keeps an in-memory map of audio cache items and drives separate downloader, saver and loader
 * services through intents, reporting results to the rest of the app as AudioCache broadcasts. A
 * download request marks the item QUEUED and starts FileDownloader. FileDownloaderReceiver turns
 * that service's replies into item statuses and rebroadcasts them. Cache files are saved and
 * loaded by AudioCacheSaver and AudioCacheLoader, and their replies count only when they name the
 * file held in savingFile or loadingFile. Switching files saves the loaded file first and parks
 * the requested one in pendingFile. onCreate registers the receivers, and onDestroy unregisters
 * them and saves the loaded file.
 */
package com.mivorio.dev341420.app387170;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every ProgressIndicator method is passed on to the cache field. Once cache is null (after
 * onDestroy), getters return empty defaults (empty item, empty string, false, NONE) and setters do
 * nothing.
 */
public class AudioCacheService extends Service implements ProgressIndicator {
    private final Handler handler = new Handler();
    /**
     * Name of the cache file whose map is in cache. It is set only by a matching LOADED reply, and
     * switchCacheFile treats an empty value as nothing loaded yet.
     */
    private String loadedFile = "";
    /**
     * Starts as an empty map so the service works before any file is loaded. A LOADED reply
     * replaces it with the loader's map, and onDestroy sets it to null.
     */
    private ProgressIndicator cache = new AudioCacheMap();

    /**
     * File that switchCacheFile wants loaded once the running save ends; an empty string means
     * none is waiting.
     */
    private String pendingFile = "";

    /**
     * Does nothing for an empty name or a null cache, or when the same file is already being
     * saved, so repeated requests start only one saver per file. The whole map goes to
     * AudioCacheSaver as an extra, and the outcome comes back through AudioCacheSaverReceiver.
     */
    private void startSave(String fileName) {
        if (fileName == null || fileName.length() <= 0 || this.cache == null || fileName.equals(this.savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The field is typed as the interface, but an intent extra needs the concrete
        // AudioCacheMap value, hence the cast.
        intent.putExtra("com.mivorio.dev341420.app387170.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
        intent.putExtra("com.mivorio.dev341420.app387170.extra.FILENAME", fileName);
        // savingFile is recorded before the saver starts so that its reply can be matched against
        // it.
        this.saving = true;
        this.savingFile = fileName;
        startService(intent);
    }

    @Override
    public final CacheItem getItem(String item) {
        return this.cache != null ? this.cache.getItem(item) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return this.cache != null ? this.cache.getCacheDirPath() : "";
    }

    /**
     * Optional outside listener. The status listeners installed in onCreate and on LOADED call it
     * after sending the STATUS_CHANGE broadcast.
     */
    private ProgressIndicator.Listener listener;

    @Override
    public final void setListener(ProgressIndicator.Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String item, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(item, progress);
        }
    }

    @Override
    public final void setItemState(String item, int status, CacheItem.Status state) {
        if (this.cache != null) {
            this.cache.setItemState(item, status, state);
        }
    }

    @Override
    public final void setStatus(String item, CacheItem.Status state) {
        if (this.cache != null) {
            this.cache.setStatus(item, state);
        }
    }

    @Override
    public final void setTargetPath(String item, String path) {
        if (this.cache != null) {
            this.cache.setTargetPath(item, path);
        }
    }

    @Override
    public final void setSaved(String item, boolean saved) {
        if (this.cache != null) {
            this.cache.setSaved(item, saved);
        }
    }

    /**
     * Returns true when the item was either found on disk or handed to the downloader. It returns
     * false for a null cache, an empty item or unavailable storage. Example: with overwrite false,
     * an item that is cached and whose file still exists ends as READY plus an ALREADY_IN_CACHE
     * broadcast, and nothing is downloaded. With overwrite true, or a cached entry whose file is
     * gone, the item is queued for a new download.
     */
    public final boolean download(final String item, boolean overwrite, boolean autoplay) {
        if (this.cache != null && item != null && item.length() > 0) {
            if (!overwrite && this.cache.isCached(item)) {
                String path = this.cache.getTargetPath(item);
                // isCached reflects only the map, so the file itself is checked. When it is
                // missing, control falls through and the item is downloaded again.
                if (new File(path).exists()) {
                    this.cache.setStatus(item, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev341420.app387170.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.mivorio.dev341420.app387170.extra.FROM_URI", item);
                    intent.putExtra("com.mivorio.dev341420.app387170.extra.TO_PATH", path);
                    intent.putExtra("com.mivorio.dev341420.app387170.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            if (CacheSettings.isStorageAvailable()) {
                this.cache.setStatus(item, CacheItem.Status.QUEUED);
                // The cache directory is created before a target path inside it is chosen, so the
                // downloader has a directory to write into.
                new File(this.cache.getCacheDirPath()).mkdirs();
                // A new target path is created for each download and stored in the map, and the
                // extra below reads it back from the map.
                String path = this.cache.createTargetPath(item);
                this.cache.setTargetPath(item, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev341420.app387170.extra.FROM_URI", item);
                intent.putExtra("com.mivorio.dev341420.app387170.extra.TO_PATH", this.cache.getTargetPath(item));
                intent.putExtra("com.mivorio.dev341420.app387170.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev341420.app387170.extra.AUTOPLAY", autoplay);
                // The downloader always gets OVERWRITE false. The overwrite argument here only
                // decides whether the on-disk check above is skipped.
                intent.putExtra("com.mivorio.dev341420.app387170.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev341420.app387170.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic error broadcast with an empty FILE extra. It is sent when the saver or loader
     * reports an error, or when a download error arrives without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev341420.app387170.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev341420.app387170.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name string, so receivers must compare or parse it by name.
     */
    final void broadcastStatus(String item, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev341420.app387170.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev341420.app387170.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev341420.app387170.extra.FILE", item);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String item) {
        return this.cache != null ? this.cache.hasItem(item) : false;
    }

    @Override
    public final boolean isCached(String item) {
        return this.cache != null ? this.cache.isCached(item) : false;
    }

    @Override
    public final CacheItem.Status getStatus(String item) {
        return this.cache != null ? this.cache.getStatus(item) : CacheItem.Status.NONE;
    }

    @Override
    public final String getTargetPath(String item) {
        return this.cache != null ? this.cache.getTargetPath(item) : "";
    }

    @Override
    public final String getFileName(String item) {
        return this.cache != null ? this.cache.getFileName(item) : "";
    }

    @Override
    public final String createTargetPath(String item) {
        return this.cache != null ? this.cache.createTargetPath(item) : "";
    }

    /**
     * Acts only on items the current map already holds, so events for URIs not in the map are
     * dropped. Each downloader action gets at most one handling branch, because the action strings
     * differ.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app387170.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String item = intent.getStringExtra("com.mivorio.dev341420.app387170.extra.FROM_URI");
                if (item != null && item.length() > 0 && AudioCacheService.this.cache.hasItem(item)) {
                    String path = intent.getStringExtra("com.mivorio.dev341420.app387170.extra.TO_PATH");
                    // DOWNLOADING is stored in the map before the AudioCache DOWNLOADING broadcast
                    // goes out with the same URI and path.
                    AudioCacheService.this.cache.setStatus(item, CacheItem.Status.DOWNLOADING);
                    Intent reply = new Intent();
                    reply.setAction("com.mivorio.dev341420.app387170.AudioCache.broadcast.DOWNLOADING");
                    reply.addCategory("android.intent.category.DEFAULT");
                    reply.putExtra("com.mivorio.dev341420.app387170.extra.FROM_URI", item);
                    reply.putExtra("com.mivorio.dev341420.app387170.extra.TO_PATH", path);
                    AudioCacheService.this.sendBroadcast(reply);
                }
            }
            if ("com.mivorio.dev341420.app387170.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String item = intent.getStringExtra("com.mivorio.dev341420.app387170.extra.FROM_URI");
                if (item != null && item.length() > 0 && AudioCacheService.this.cache.hasItem(item)) {
                    String path = intent.getStringExtra("com.mivorio.dev341420.app387170.extra.TO_PATH");
                    // The item is marked saved and set to DOWNLOADED. The autoplay flag echoed by
                    // the downloader (false if absent) is passed on, so the receiver of the reply
                    // can decide whether to play.
                    AudioCacheService.this.cache.setSaved(item, true);
                    AudioCacheService.this.cache.setStatus(item, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev341420.app387170.extra.AUTOPLAY", false);
                    Intent reply = new Intent();
                    reply.setAction("com.mivorio.dev341420.app387170.AudioCache.broadcast.DOWNLOADED");
                    reply.addCategory("android.intent.category.DEFAULT");
                    reply.putExtra("com.mivorio.dev341420.app387170.extra.FROM_URI", item);
                    reply.putExtra("com.mivorio.dev341420.app387170.extra.TO_PATH", path);
                    reply.putExtra("com.mivorio.dev341420.app387170.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(reply);
                }
            } else if ("com.mivorio.dev341420.app387170.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String item = intent.getStringExtra("com.mivorio.dev341420.app387170.extra.FROM_URI");
                if (item != null && item.length() > 0 && AudioCacheService.this.cache.hasItem(item)) {
                    AudioCacheService.this.cache.setStatus(item, CacheItem.Status.CANCELLED);
                }
            } else if ("com.mivorio.dev341420.app387170.FileDownloader.broadcast.ERROR".equals(action)) {
                String item = intent.getStringExtra("com.mivorio.dev341420.app387170.extra.FROM_URI");
                if (item != null && item.length() > 0 && AudioCacheService.this.cache.hasItem(item)) {
                    AudioCacheService.this.cache.setStatus(item, CacheItem.Status.ERROR);
                    // A non-empty message from the downloader is forwarded in the FILE extra of
                    // the ERROR broadcast. Without one, the generic error with an empty FILE is
                    // sent instead.
                    String message = intent.getStringExtra("com.mivorio.dev341420.app387170.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent reply = new Intent();
                        reply.setAction("com.mivorio.dev341420.app387170.AudioCache.broadcast.ERROR");
                        reply.addCategory("android.intent.category.DEFAULT");
                        reply.putExtra("com.mivorio.dev341420.app387170.extra.FILE", message);
                        AudioCacheService.this.sendBroadcast(reply);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the file the saver is writing, or empty (null before onCreate) when no save is
     * running. It blocks duplicate saves in startSave and selects which saver replies count.
     */
    private String savingFile;

    /**
     * Set true by startSave and cleared together with savingFile when a saver reply matches or the
     * service is destroyed.
     */
    private boolean saving;

    /**
     * SAVED, CANCELLED and ERROR all end the save the same way and differ only in the broadcast
     * sent. A pending file is therefore loaded even when the save failed or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app387170.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev341420.app387170.extra.FILENAME");
                // Only the reply for the file named in savingFile ends the save; after clearing
                // the save state, any file left waiting by switchCacheFile is loaded.
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    Intent reply = new Intent();
                    reply.setAction("com.mivorio.dev341420.app387170.AudioCache.broadcast.SAVED");
                    reply.addCategory("android.intent.category.DEFAULT");
                    reply.putExtra("com.mivorio.dev341420.app387170.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(reply);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev341420.app387170.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev341420.app387170.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev341420.app387170.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev341420.app387170.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Non-null only while registered; onDestroy uses this to unregister it exactly once.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Starts AudioCacheLoader for fileName unless that same file is already loading. The new map
     * replaces the cache only when the LOADED reply names loadingFile, so a reply for an older
     * request is ignored.
     */
    final void loadCache(String fileName) {
        // loadingFile is null before onCreate and empty when idle, and equals() is false for both,
        // so either state allows a load.
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev341420.app387170.extra.FILENAME", fileName);
            this.loading = true;
            this.loadingFile = fileName;
            startService(intent);
            // The requested file is now being loaded, so it must no longer wait for a save reply.
            if (fileName.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }
    }

    /**
     * Switches the service to the cache file fileName. With nothing loaded yet, it is loaded at
     * once. With a different file loaded, the current one is saved first, and fileName waits in
     * pendingFile until the saver reports back. With fileName already loaded, any pending switch
     * is dropped.
     */
    public final void switchCacheFile(String fileName) {
        // Example: with "a.dat" loaded, switchCacheFile("b.dat") sets pendingFile to "b.dat" and
        // saves "a.dat". The SAVED reply for "a.dat" calls loadCache("b.dat"), and the LOADED
        // reply for "b.dat" makes it loadedFile. An empty name is ignored.
        if (fileName.length() > 0) {
            if (this.loadedFile == null || this.loadedFile.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(this.loadedFile)) {
                // save the current cache first; the requested one is loaded once saving has finished
                this.pendingFile = fileName;
                startSave(this.loadedFile);
            } else {
                // The requested file is already loaded, so a switch still waiting for a save is
                // dropped.
                this.pendingFile = "";
            }
        }
    }

    /**
     * Set true by loadCache and cleared when a matching loader reply arrives or the service is
     * destroyed.
     */
    private boolean loading;

    /**
     * File the loader is reading, or empty (null before onCreate) when idle. Only loader replies
     * naming it are acted on.
     */
    private String loadingFile;

    /**
     * On LOADED, the map from the intent becomes the cache. It is a new object that lacks the
     * listener set in onCreate, so an equivalent listener is attached before the LOADED broadcast.
     * CANCELLED and ERROR leave both the map and loadedFile unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app387170.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev341420.app387170.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.loadedFile = fileName;
                    // The previous map is dropped here without saving. Only switchCacheFile saves
                    // it beforehand, while LOAD_CACHE and a direct loadCache call do not.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev341420.app387170.extra.AUDIO_CACHE");
                    if (fileName.equals(AudioCacheService.this.pendingFile)) {
                        AudioCacheService.this.pendingFile = "";
                    }
                    AudioCacheService.this.cache.setListener(new ProgressIndicator.Listener() {
                        @Override
                        public final void onStatusChanged(String item, CacheItem.Status status) {
                            AudioCacheService.this.broadcastStatus(item, status);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(item, status);
                            }
                        }
                    });
                    Intent reply = new Intent();
                    reply.setAction("com.mivorio.dev341420.app387170.AudioCache.broadcast.LOADED");
                    reply.addCategory("android.intent.category.DEFAULT");
                    reply.putExtra("com.mivorio.dev341420.app387170.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(reply);
                    // The loading state is cleared only after the new map and listener are in
                    // place, so a repeat request for this file is refused until then.
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.dev341420.app387170.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev341420.app387170.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.dev341420.app387170.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev341420.app387170.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * A cancel request is sent only while the item's status is DOWNLOADING; for QUEUED or any
     * other status nothing happens. This method never changes the status itself; that happens only
     * if a CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String item) {
        if (this.cache != null && item != null && item.length() > 0) {
            CacheItem.Status status = this.cache.getStatus(item);
            if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
                // The intent names the CANCEL action, has no data URI and targets FileDownloader
                // explicitly.
                Intent intent = new Intent("com.mivorio.dev341420.app387170.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev341420.app387170.extra.FROM_URI", item);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when the cache is null, the item is empty, storage is unavailable or the item
     * is not cached. Otherwise it returns true, even when the target path is empty and nothing is
     * done. True means the request was accepted: an existing file is deleted on FileDeleteTask and
     * the outcome arrives later in the callback.
     */
    public final boolean deleteCachedFile(final String item) {
        if (this.cache != null && item != null && item.length() > 0 && CacheSettings.isStorageAvailable() && this.cache.isCached(item)) {
            final String path = this.cache.getTargetPath(item);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // On success, the map is reset to unsaved and READY, and DELETED is broadcast
                    // with the URI and path. On failure, an ERROR broadcast carries a localized
                    // message with the path and the item in FILE.
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onResult(boolean result) {
                            if (result) {
                                // A service destroyed meanwhile has no cache left to update.
                                if (AudioCacheService.this.cache != null) {
                                    AudioCacheService.this.cache.setSaved(item, false);
                                    AudioCacheService.this.cache.setStatus(item, CacheItem.Status.READY);
                                }
                                Intent intent = new Intent();
                                intent.setAction("com.mivorio.dev341420.app387170.AudioCache.broadcast.DELETED");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.putExtra("com.mivorio.dev341420.app387170.extra.FROM_URI", item);
                                intent.putExtra("com.mivorio.dev341420.app387170.extra.TO_PATH", path);
                                AudioCacheService.this.sendBroadcast(intent);
                                return;
                            }
                            String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                            Intent intent = new Intent();
                            intent.setAction("com.mivorio.dev341420.app387170.AudioCache.broadcast.ERROR");
                            intent.addCategory("android.intent.category.DEFAULT");
                            intent.putExtra("com.mivorio.dev341420.app387170.extra.ERROR_MESSAGE", message);
                            intent.putExtra("com.mivorio.dev341420.app387170.extra.FILE", item);
                            AudioCacheService.this.sendBroadcast(intent);
                        }
                    }).execute(path);
                } else {
                    // With no file on disk, only the map is reset to unsaved and READY,
                    // synchronously and without a DELETED broadcast.
                    this.cache.setSaved(item, false);
                    this.cache.setStatus(item, CacheItem.Status.READY);
                }
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Shared by the saver and loader receivers to report a cancelled save or load with its file
     * name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev341420.app387170.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev341420.app387170.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A null cache or the EMPTY instance (compared by reference) is replaced by a fresh map,
        // so the listener below is attached to a map this service owns.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // Every status change goes out as a STATUS_CHANGE broadcast first and is then passed to
        // the outside listener, if one is set.
        this.cache.setListener(new ProgressIndicator.Listener() {
            @Override
            public final void onStatusChanged(String item, CacheItem.Status status) {
                AudioCacheService.this.broadcastStatus(item, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(item, status);
                }
            }
        });
        IntentFilter intentFilter;
        if (this.downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev341420.app387170.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev341420.app387170.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev341420.app387170.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev341420.app387170.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerLocalReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev341420.app387170.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev341420.app387170.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev341420.app387170.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerLocalReceiver(this.saverReceiver, intentFilter);
                // Save and load state are reset when their receivers are registered, so no reply
                // can match a leftover file name.
                this.saving = false;
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev341420.app387170.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app387170.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev341420.app387170.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerLocalReceiver(this.loaderReceiver, intentFilter);
                this.loading = false;
                this.loadingFile = "";
            }
        }
    }

    /**
     * From API 33 on, a receiver registered at run time must say whether it is exported; this one
     * is not. Below 33 it takes only broadcasts from senders holding this app's signature
     * permission, so either way only this app's broadcasts reach it.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * The receivers are unregistered first and savingFile is reset, so startSave is not skipped
     * because of an earlier save of the same file. Its reply then has no receiver here. startSave
     * must run before cache is set to null, because it returns early for a null cache. When
     * nothing was loaded, the empty loadedFile means no save is made.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }
        startSave(this.loadedFile);
        if (this.cache != null) {
            this.cache.setListener(null);
        }
        // From here on, every ProgressIndicator method returns its default, and the delete
        // callback skips its map update.
        this.cache = null;
    }

    /**
     * START only starts the service. SAVE_CACHE and LOAD_CACHE fall back to a default file name.
     * DOWNLOAD reads OVERWRITE and AUTOPLAY with false as default. Unknown actions are ignored.
     * START_NOT_STICKY means Android does not recreate the service after killing it unless intents
     * are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev341420.app387170.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev341420.app387170.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev341420.app387170.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty FILENAME extra falls back to this fixed default cache file
                // name.
                fileName = "com.mivorio.dev341420.app387170_cache.dat";
            }
            startSave(fileName);
        } else if (action.equals("com.mivorio.dev341420.app387170.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev341420.app387170.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.dev341420.app387170_cache.dat";
            }
            // Unlike switchCacheFile, this loads at once without saving the current map first.
            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev341420.app387170.AudioCache.action.SET_ITEM")) {
            // SET_ITEM is accepted but does nothing
        } else {
            if (action.equals("com.mivorio.dev341420.app387170.AudioCache.action.DOWNLOAD")) {
                download(intent.getStringExtra("com.mivorio.dev341420.app387170.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev341420.app387170.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev341420.app387170.extra.AUTOPLAY", false));
            } else if (action.equals("com.mivorio.dev341420.app387170.AudioCache.action.DELETE")) {
                deleteCachedFile(intent.getStringExtra("com.mivorio.dev341420.app387170.extra.FROM_URI"));
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Non-null only while the loader receiver is registered; onDestroy unregisters it and clears
     * the load state.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
}
