package com.mivorio.dev341420.app387170;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass, running on a background thread,
 * that manages Playlists.
 * The Service can load Playlists from files, expand lightweight Playlists into
 * full-sized ones using string-array resources, and save them again.
 * Activities can communicate with this Service through {@link Intent}s. The Service then
 * broadcasts the results, which can be picked up by BroadcastReceivers in any component.
 */
public class Audio180530_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared with every component in the process and outlives this service
     * instance. EXPAND reads it as its input, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private static final String PREF_STORE_NAME =
            "com.mivorio.dev341420.app387170.Audio180530.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";


    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String ACTION_LOAD =
            "com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev341420.app387170.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE =
            "com.mivorio.dev341420.app387170.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev341420.app387170.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev341420.app387170.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev341420.app387170.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev341420.app387170.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev341420.app387170.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev341420.app387170.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev341420.app387170.PlaylistManager.extra.STATUS";

    private static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR =
            "com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.action.CANCEL";

    /**
     * 86,400,000 milliseconds, which still fits in an int.
     */
    static final int MILLISECS_IN_A_DAY = 1000 * 3600 * 24;

    public Audio180530_PlaylistManager()
    {
        super("Audio180530_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        // Load a Playlist from a file, if there is one,
        // AND if it is not too old (determined by maxAge in milliseconds).
        storage = new Playlist.PlaylistFile();
        if (storage != null)
        {
            try
            {
                // The clock is read before loading, so the time spent reading the file does not
                // add to the file's age.
                long time = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.hasError())
                {
                    // A cancelled load leaves the status as the caller set it (LOADING), so the
                    // caller decides what to report; a failed one is ERROR_LOADING.
                    if (storage.hasError())
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long age = time - storage.timestamp;
                // A maxAge of zero or less turns the age check off. A timestamp in the future
                // (negative age) counts as stale. For example, with a maxAge of 86,400,000 and a
                // file saved 25 hours ago, the status becomes STALE and null is returned.
                if (maxAge > 0 && (age < 0 || age > maxAge))
                    updateStatus(PlaylistStatus.STALE);
                else
                {
                    playlist = storage.createPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException e)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Helper which can be used by any Context to determine
    // the Service's current processing-status through SharedPreferences.
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefStore =
                context.getSharedPreferences(Audio180530_PlaylistManager.PREF_STORE_NAME,
                        Context.MODE_PRIVATE);
        // With no stored key the result is UNKNOWN. A stored name that matches no enum constant
        // makes valueOf throw IllegalArgumentException.
        if (prefStore != null && prefStore.contains(PREF_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefStore.getString(PREF_KEY_STATUS,
                                            PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // Helper which can be used by any Context to determine whether the Service
    // is currently expanding a Playlist.
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Helper which can be used by any Context to determine whether the Service
    // is currently loading or expanding a Playlist.
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Helper which can be used by any Context to determine whether the Service
    // is currently saving or expanding a Playlist.
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Save a Playlist to a file under the given filename.
        if (playlist == null || filename == null || "".equals(filename))
        {
            // The playlist or the filename is not available.
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // The storage field is replaced, so a cancel from onStartCommand targets this save object
        // rather than an earlier load.
        storage = new Playlist.PlaylistFile(playlist);
        if (storage != null)
        {
            try
            {
                storage.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                // Report to each Context that a Playlist has been saved.
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefStore =
                getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE);
        if (prefStore != null)
        {
            SharedPreferences.Editor editor = prefStore.edit();
            if (editor != null)
            {
                editor.putString(PREF_KEY_STATUS, status.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        // Report an error, with the current status, to each Context.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error carries the current status, so callers must call updateStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // If the Service currently processes the PlaylistFile storage or
        // the PlaylistExpander expander, pull the plug.
        // The Playlist remains sound, but, of course the processing must be done anew.
        if (status != PlaylistStatus.SAVING && storage != null
                && (storage.isRunning() || storage.isPending()))
        {
            storage.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename;
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Written before the filename is validated, so readers see LOADING for the whole
                // request.
                updateStatus(PlaylistStatus.LOADING);

                // Get the name of the Playlist-file to load and its maxAge.
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MILLISECS_IN_A_DAY);
                if (filename == null || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result. A playlist that loaded fully is
                    // still discarded if a cancel arrived meanwhile.
                    if (cancelled || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Report to each Context that a Playlist has been loaded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before broadcasting, so receivers that
                            // call getCurrentPlaylist() see the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // Report to each Context that a Playlist has NOT been loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Written first, so isExpanding and isSavingOrExpanding report true for the whole
                // expansion.
                updateStatus(PlaylistStatus.EXPANDING);
                // A local snapshot of the static field, so a concurrent setCurrentPlaylist does
                // not change the input partway through.
                Playlist lightPlaylist = currentPlaylist;
                if (lightPlaylist == null)
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String playlistId = lightPlaylist.id;
                    // Expand the active Playlist and optionally save it under `filename`.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is only requested for a non-empty filename. A null filename still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean doSave = !"".equals(filename) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    Playlist playlist = null;
                    // This checks only the flag set by onStartCommand. The expander's own
                    // cancellation is checked after expanding.
                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lightPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (lightPlaylist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                expander = new Playlist.PlaylistExpander(lightPlaylist.id,
                                        lightPlaylist.title);
                                if (expander != null)
                                {
                                    String[] filenames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = lightPlaylist.description;
                                    expander.subtitle = lightPlaylist.subtitle;
                                    expander.category = lightPlaylist.category;
                                    expander.source = lightPlaylist.source;
                                    playlist = expander.
                                            expand(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancelled expansion takes precedence over any playlist it may have
                    // produced.
                    if (expander != null && expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            // Report to each Context that a Playlist has been expanded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the expanded playlist replaces the light one before
                            // receivers are told.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers may hear of the
                        // expansion before the save finishes or fails.
                        if (doSave)
                        {
                            // Save the expanded Playlist under `filename`.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING if the playlist or filename
                // is missing.
                updateStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            // Cancelling is handled in onStartCommand.
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do here, since the work was done in onStartCommand.
            }
        }
    }

    /**
     * Handles a cancel request immediately, before it is queued for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If the Service currently processes the PlaylistFile storage or
        // the PlaylistExpander expander, pull the plug.
        // The Playlist remains sound, but, of course the processing must be done anew.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // This flag is only ever set to true, so it stays set for the rest of this instance's
            // life.
            cancelled = true;
            if (storage != null)
            {
                storage.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels running work again.
            stopSelf();
        }
        // The cancel intent is still queued. It reaches onHandleIntent, where the CANCEL branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
