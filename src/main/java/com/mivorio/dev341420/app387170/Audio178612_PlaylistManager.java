/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus in the volatile field and in private shared preferences, so
 * the static helpers can query progress from any ContextWrapper. Results go out as broadcasts:
 * loaded, expanded, saved, not loaded, or a generic error that carries the status name. The loaded
 * or expanded playlist is kept in a static field, and EXPAND and SAVE work on whatever it holds,
 * so a LOAD or setCurrentPlaylist call must come first. A CANCEL intent is caught in
 * onStartCommand on the main thread and flags whatever load or expansion is running.
 */
package com.mivorio.dev341420.app387170;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178612_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * The fields below are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so every later request on this
	 * instance reports a cancellation.
	 */
	private volatile boolean cancelled;

	public Audio178612_PlaylistManager() {
		super("Audio178612_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*
	 * Static methods.
	 */

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN until setStatus has written a value; the stored string is the enum
		// constant name written by setStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences("com.mivorio.dev341420.app387170.Audio178612.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPref != null) && sharedPref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/*
	 * Inherited lifecycle methods.
	 */

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A load that is still pending or running is marked cancelled. During SAVING the field
		// holds the save file, so it is left alone and the save can finish.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev341420.app387170.Audio178612.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String path = intent.getStringExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				final long maxAge = intent.getLongExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty path fails at once; broadcastError leaves out the filename
				// extra when the path is null.
				if (path == null || "".equals(path)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				} else {
					final Playlist playlist = loadPlaylist(path, maxAge);
					// Cancellation is checked after loadPlaylist returns and takes precedence,
					// replacing whatever status the load set.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev341420.app387170.Audio178612.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before sending, so receivers calling
							// getCurrentPlaylist see the new one; the status stays FRESH from
							// loadPlaylist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.FILENAME", path);
							sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev341420.app387170.Audio178612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra carries the reason loadPlaylist recorded, for example
						// STALE or NOT_FOUND.
						broadcastIntent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.FILENAME", path);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev341420.app387170.Audio178612.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				final String playlistId;
				final String path;
				boolean saveAfterExpanding = false;
				if (playlist != null) {
					playlistId = playlist.id;
					// These four extras name string-array resources that hold parallel track
					// filenames, titles, descriptions and types for the expander.
					final int fileResId = intent.getIntExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResId = intent.getIntExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					path = intent.getStringExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.FILENAME");
					// A null path also passes this test, but savePlaylist later rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(path)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// A CANCEL that arrived before expansion started ends the request without
					// building an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field so onStartCommand and onDestroy
							// can cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] filenames = resources.getStringArray(fileResId);
								final String[] titles = resources.getStringArray(titleResId);
								final String[] descriptions = resources.getStringArray(descResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The playlist's base URL, limits and shuffle mode are copied so
								// the expanded playlist keeps them.
								expander.baseUrl = playlist.baseUrl;
								expander.maxTracks = playlist.maxTracks;
								expander.maxCount = playlist.maxCount;
								expander.shuffleMode = playlist.shuffleMode;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation during expansion wins over any result the expander built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev341420.app387170.Audio178612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs within the same request, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, path);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev341420.app387170.Audio178612.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String path = intent.getStringExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.FILENAME");
				// savePlaylist does its own checks for a null playlist or an empty path.
				savePlaylist(playlist, path);
			} else if ("com.mivorio.dev341420.app387170.Audio178612.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker is still busy. The CANCEL intent is then queued as well, and onHandleIntent
		// ignores it.
		if ((intent != null) && "com.mivorio.dev341420.app387170.Audio178612.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Private methods.
	 */
	private Playlist loadPlaylist(String path, long maxAge) {
		Playlist playlist = null;
		// Stored in the field so a CANCEL or onDestroy can mark this load cancelled while it runs.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Example: maxAge is one day (86,400,000 ms) and the file's timestamp is two hours
				// before now, so age is 7,200,000, which gives FRESH. A timestamp later than now
				// gives a negative age, which gives STALE.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, path);
				// A cancelled load leaves the status at LOADING and returns null; onHandleIntent
				// then reports CANCELLED_LOADING.
				if (!playlistFile.isCancelled()) {
					if (!playlistFile.hasError()) {
						// A non-positive maxAge accepts the stored playlist regardless of its age.
						final long age = now - playlistFile.timestamp;
						if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
							playlist = playlistFile.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, apart from other I/O failures.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String path) {
		// A null playlist, or a null or empty path, falls through to the ERROR_SAVING broadcast
		// below.
		if (playlist != null && path != null && !"".equals(path)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load file in the field, so onDestroy sees SAVING and does not cancel
			// it.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev341420.app387170.Audio178612.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.FILENAME", path);
				sendBroadcast(broadcastIntent);
				// Returns early so the failure path below runs only after a rejected argument or
				// an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev341420.app387170.Audio178612.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// status before any broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String path, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev341420.app387170.Audio178612.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use the status name to tell failures apart, since every error shares this one
		// action.
		broadcastIntent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.STATUS", status.name());
		if (path != null) {
			broadcastIntent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.FILENAME", path);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
