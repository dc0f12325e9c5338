/*
 * Background intent service that loads a playlist file, expands the current playlist from
 * string-array resources, saves a playlist, and cancels work in progress, announcing each outcome
 * by broadcast. Load, expand and save requests run one at a time on the worker thread in
 * onHandleIntent, while cancel intents are caught in onStartCommand on the main thread and flag
 * the shared volatile fields so running work can notice them. The playlist last loaded or expanded
 * lives in a static field that other classes read and replace through getCurrentPlaylist and
 * setCurrentPlaylist. Each status change is kept in memory and committed to private shared
 * preferences, so the static helpers can query it from any context without binding to the service.
 */
package com.mivorio.dev341420.app387170;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio174091_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the last status under the key "STATUS".
     */
    private static final String SHARED_PREFERENCES = "com.mivorio.dev341420.app387170.Audio174091.PlaylistManager";

    /**
     * Actions this service accepts; CANCEL is acted on in onStartCommand, the other three in
     * onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts, all sent with the default category; ERROR carries the status name plus
     * the filename or playlist id when one is known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.broadcast.ERROR";

    /**
     * FILENAME is read from request intents and echoed back in broadcasts, while STATUS and
     * PLAYLIST_ID appear only in broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app387170.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app387170.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app387170.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app387170.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app387170.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app387170.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app387170.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev341420.app387170.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app387170.PlaylistManager.extra.PLAYLIST_ID";
	
    /**
     * Written on the worker thread and cancelled from the main thread, which is why these fields
     * are volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a cancel intent and never cleared on this instance, so later load or expand requests
     * on the same instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status that broadcasts read; setStatus keeps it in step with the
     * stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio174091_PlaylistManager() {
        super("Audio174091_PlaylistManager");
    }

    static Playlist getCurrentPlaylist(){
    	return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// With no extra the maximum age is one day; zero or a negative value turns the age
            	// check off in loadPlaylist.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	// A null or empty filename skips loading entirely and is reported as
            	// ERROR_LOADING.
            	if (filename != null && !("".equals(filename))){
            		Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                	// Cancellation is checked after loading, through the flag, the file or the
                	// expander, and it wins even when a playlist was read, so currentPlaylist is
                	// left unchanged.
                	if (!cancelled && !(playlistFile != null && playlistFile.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())){
                		if (loadedPlaylist != null){
                    		if (loadedPlaylist != null) {
                    			Intent broadcastIntent = new Intent();
                    			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    			currentPlaylist = loadedPlaylist;
                    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    			sendBroadcast(broadcastIntent);
                    		}
                			
                		} else {
                			// The status extra, already set inside loadPlaylist, gives the reason,
                			// such as STALE or NOT_FOUND.
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                			sendBroadcast(broadcastIntent);
                		}
                	} else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
            	} else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	}
        	} else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = null;
        		// The static field is read once so a concurrent setCurrentPlaylist cannot swap the
        		// source midway through expansion.
        		Playlist source = currentPlaylist;
            	if (source != null) {
                	String playlistId = source.id;
                	
                    // Callers must pass all four ids; a missing extra reads as 0, which names no
                    // resource, and getStringArray throws for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this empty-string test, so with the save flag set,
                    // savePlaylist later rejects it with ERROR_SAVING.
                    boolean save = !("".equals(filename))
                    		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel that arrived earlier stops expansion before any expander is
                    // created.
                    if (cancelled){
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, source.id);
                		return;
                    } else if (source != null){
    	                Resources res = getResources();
    	                if (res != null){
    	                	// The expander is stored in the field before expanding so
    	                	// onStartCommand and onDestroy can cancel it while it runs.
    	                	playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
    	                	if (playlistExpander != null){
    		                    String[] files = res.getStringArray(filesResId);
    		                    String[] titles = res.getStringArray(titlesResId);
    		                    String[] descriptions = res.getStringArray(descriptionsResId);
    		                    String[] trackTypes = res.getStringArray(trackTypesResId);
    		                    Playlist.PlaylistExpander expander = playlistExpander;
    		                    // Copies the source metadata so the expanded playlist keeps the
    		                    // description, category, author and artwork as well as the id and
    		                    // title.
    		                    expander.description = source.description;
    		                    expander.category = source.category;
    		                    expander.author = source.author;
    		                    expander.artwork = source.artwork;
    		                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
    	                	} else {
    	                		playlist = null;
    	                	}
    	                }
                    }

                    // The expander may be cancelled from the main thread while expand or build
                    // runs, and that takes priority over any playlist built.
                    if (playlistExpander != null && playlistExpander.isCancelled()){
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                    } else if (playlist != null){
                		setStatus(PlaylistStatus.EXPANDED);
                		if (playlist != null) {
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// The source is replaced only after a successful expansion, and the
                			// broadcast carries the playlist id rather than a filename.
                			currentPlaylist = playlist;
                			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                			sendBroadcast(broadcastIntent);
                		}
                    	// Saving comes after the EXPANDED broadcast, so receivers hear about the
                    	// expansion before any SAVED or ERROR broadcast.
                    	if (save){
	                		savePlaylist(playlist, filename);
                    	}
                    } else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                    }
            	} else {
            		// With no current playlist, the error broadcast carries neither a filename nor
            		// an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
        	} else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever playlist is current; a null playlist or a null or empty filename
            	// fails inside savePlaylist.
            	savePlaylist(currentPlaylist, filename);
        	} else if (ACTION_CANCEL.equals(action)) {
        		// cancelling is handled in onStartCommand
        	}
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null){
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)){
    			cancelled = true;
    	        if (playlistFile != null){
    	            // The loader is cancelled by switching its load mode, the expander through its
    	            // own cancel method.
    	            playlistFile.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
    	        }
    	        if (playlistExpander != null){
    	            playlistExpander.cancel();
    	        }
    			this.stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file is read without cancellation or error and is no older
     * than maxAge; otherwise it returns null and leaves a status giving the reason. For example,
     * with a one-day limit of 86,400,000 ms, a timestamp 25 hours old gives an age of 90,000,000
     * ms, so the status is STALE and the result null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
        // Stored in the field before loading so a cancel request can reach this loader.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null){
	        try {
	        	// The time is taken before loading so the load's own duration does not count
	        	// toward the playlist's age.
	        	long now = System.currentTimeMillis();
	        	playlistFile.load(this, filename);
	            if (!playlistFile.isCancelled() && !playlistFile.hasError()){
	            	long age = now - playlistFile.timestamp;
	            	// a non-positive max age accepts a playlist of any age
	            	if (maxAge > 0 && (age < 0 || age > maxAge)){
	            		setStatus(PlaylistStatus.STALE);
	            	} else {
	                    playlist = playlistFile.createPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	            	}
	            } else if (playlistFile.hasError()){
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }

    /**
     * Validates the input, wraps the playlist in a new file object and writes it, broadcasting
     * SAVED on success and ERROR on bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename){
    	if (playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    		return;
    	}
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field, but the SAVING status keeps onDestroy from cancelling this file
        // while it is written.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null){
	        try {
	            playlistFile.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            Intent intent = new Intent();
	            intent.setAction(BROADCAST_PLAYLIST_SAVED);
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            intent.putExtra(EXTRA_FILENAME, filename);
	            sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(filename, null);
			}
        }
    }

    /**
     * commit writes synchronously, so the stored status is updated before setStatus returns and
     * any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status){
    	this.status = status;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    	if (preferences != null){
    		Editor editor = preferences.edit();
    		if (editor != null){
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }

    static boolean isExpanding(ContextWrapper context){
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; the stored value persists after the
     * service stops, so it reports the last recorded state.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    	if (preferences != null){
    		if (preferences.contains("STATUS")){
    			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null){
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist){
    	Audio174091_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null
            && (playlistFile.isPending() || playlistFile.isRunning())){
            playlistFile.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())){
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
