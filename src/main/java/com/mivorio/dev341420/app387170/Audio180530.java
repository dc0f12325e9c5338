/*
 * Shows a track list with a player bar, drives playback through a bound audio service and shows
 * per-track cache state through a bound cache service. The playlist is built directly from
 * resource arrays, or, when those arrays mark it expandable, it is loaded, rebuilt and saved by a
 * playlist manager service. The manager's results arrive as broadcasts that swap in the new
 * Playlist, sync it with the service's list and refresh the adapter. onStart binds both services
 * and registers three receivers; onStop undoes all of it, so every callback assumes it runs
 * between those two calls. Ringtone, notification and alarm actions carry their request code and
 * track index in two pending fields across a write-settings screen and a storage permission
 * prompt, and track info goes through dialog 3, a progress dialog, and then dialog 2, which shows
 * the result.
 */
package com.mivorio.dev341420.app387170;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registered as the click listener for the player buttons and as the adapter's row-click and
 * row-context-menu listener, so adapter events come back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio180530 extends MivorioActivity
    implements View.OnClickListener, TrackListAdapter.ItemClickListener,
                TrackListAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    /**
     * Each receiver is non-null only while registered: onStart creates and registers it only when
     * the field is null, and onStop unregisters it and nulls the field, so a stop and start pair
     * cannot register the same receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set only by onServiceConnected; serviceStartRequested is set as soon as bindService is
     * called, so onStart does not bind again while a connection is still pending, and onStop
     * unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * True between the cache service's onServiceConnected and onStop or a disconnect; onStart
     * binds again whenever it is false.
     */
    private boolean cacheBound;
    /**
     * Both references are unwrapped from the ServiceBinder in the connection callbacks;
     * audioService is nulled in onDestroy and is otherwise kept after a disconnect.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, saved as
     * "StatusText" and shown again by onCreate after a restore.
     */
    private String statusText;
    /**
     * Whether the playlist is handled by the playlist manager service; it decides whether onStop
     * saves the list, whether onRestart reloads it and whether the refresh menu item stays.
     */
    private boolean playlistExpandable;
    /**
     * When true, the service connection or refreshTrackList starts playing track 0 and then clears
     * it; onCreate resets it to false.
     */
    private boolean pendingRestore;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Refresh menu item, or null when the menu was built without it; refreshPending remembers a
     * spinner request made before the menu existed, and needRefreshAction decides whether the menu
     * keeps the item.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needRefreshAction;
    
    private Playlist playlist;
    private ProgressIndicator loader;
    
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * -1 means no request is pending; otherwise the code is 1, 2 or 3 for ringtone, notification
     * or alarm and the index is the list position, both kept across the settings screen and the
     * permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from preferences in each onStart.
     */
    private PlaylistPlayer playerType = PlaylistPlayer.STREAM;

    /**
     * Starting values only; applyThemeColors replaces both from the toolbar theme or the swatch
     * text color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Gates for the context-menu entries and the share action; the ringtone entry also needs a
     * cellular radio.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Toggled on each blinker run so the current-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; task callbacks post dialog changes through it
     * so they run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Empty override without a super call, so leaving the activity through the Home key runs
     * nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }
   
    /**
     * -1 until onCreate resolves the app title resource; the share actions use it to name the app
     * when no track text is available.
     */
    int defaultTitleId = -1;

    /**
     * On connect it adopts or hands over the playlist so the list shows what the service plays,
     * then refreshes the seek bar, blinking and mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.reference.get();
            
            serviceBound = true;
            
            // Must follow the assignment above, because updateSeekBar disables the bar while
            // audioService is null.
            updateSeekBar();
            
            // onStop stops the blinking, so a paused session restarts it here when the activity
            // comes back.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            
            // If the service has no tracks it takes this list; if it already holds the same
            // playlist, this activity adopts the service's instance so the current index and state
            // shown match what is playing, and the adapter is pointed at it. A different playlist
            // on the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResuming(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResuming(false);
                        TrackListAdapter adapter = (TrackListAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                
                // A restore requested before the service was bound starts from the first track
                // once the playlist reconciliation above is done.
                if (pendingRestore) {
                    playTrackAt(0);
                    pendingRestore = false;
                }
            }
            
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * On connect it selects a cache file named for this activity and starts a CacheRefreshTask
     * that fixes stale cache entries for the current list.
     */
    private ServiceConnection cacheServiceConnection =
                new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.reference.get();
            
            cacheBound = true;
            
            // Switching the cache file must come before the task starts, since the task reads and
            // writes entries through this service.
            cacheService.switchCacheFile("Audio180530_cache.dat");
            // The task reads the activity's fields directly; it returns false without doing
            // anything when playlist or cacheService is still null.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio180530.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * The Runnable's period is set by PeriodicRunner; startBlinking and stopBlinking start and
     * stop it.
     */
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                // Shows the label when the flag is true and hides it otherwise, then flips the
                // flag, so consecutive runs alternate.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else{
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Polls the service's position into the bar and label, and reposts itself every 1000 ms only
     * while the service reports playing, so polling ends on its own once playback stops;
     * updateSeekBar posts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the label then reads 0:00 while -1 is
                // passed to the bar as is.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Starts blinking the current time while playback is paused.
    private void startBlinking() {
        // The time label blinks while playback is paused.
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Also forces the label visible so it is not left hidden in the middle of a blink; does
     * nothing while the label has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the bar up again because onStop nulls the seekBar field.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both modes come from the shared preferences written by setShuffleMode and setRepeatMode, not
     * from the playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * False without a cache service or with a null or empty key; otherwise true only if the file
     * at the cache service's target path for the key exists on disk.
     */
    private boolean isCached(String key) {
        return cacheService != null && key != null && key.length() > 0
                && new File(cacheService.getTargetPath(key)).exists();
    }
    
    /**
     * Background pass over the playlist that brings cache entries in line with disk and playback:
     * it clears saved flags whose file is gone, restarts queued downloads, resets stale playing
     * statuses and marks the current track. It returns whether anything was written, and
     * onPostExecute then redraws the rows.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio180530 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Both are needed; with either missing the task reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isDownloadQueueEnabled();
                // With a service, statuses are reconciled against what it plays; without one, the
                // else branch only clears saved flags.
                if (activity.audioService != null) {
                    boolean onCurrentPlaylist =
                        activity.playlist.isSamePlaylist(
                                activity.audioService.getPlaylist());
                    // When this list is not the service's, the empty item is compared instead;
                    // isCurrentTrack is only used together with onCurrentPlaylist, so its value
                    // does not matter in that case.
                    AudioItem currentTrack = onCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int n = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so onStop's cancel ends it early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.get(i);
                        if (track == null) {
                            continue;
                        }
                        // The track URI is the cache key throughout.
                        String key = track.uri;
                        boolean isCurrentTrack = track.sameAs(currentTrack);
                        if (activity.cacheService.hasItem(key)) {
                            CacheItem entry = activity.cacheService.getItem(key);
                            // Drop saved entries whose file is gone or caching is off.
                            if (entry.saved && !(cacheEnabled && activity.isCached(key))) {
                                activity.cacheService.setSaved(key, false);
                                changed = true;
                            }
                            CacheItem.Status status = entry.status;
                            // Queued entries restart their download only when the download queue
                            // setting is on and only for cacheable, non-stream tracks; the last
                            // argument false matches the AUTOPLAY value used for a plain download
                            // in onContextItemSelected.
                            if (queueEnabled &&
                                    status == CacheItem.Status.QUEUED) {
                                if (track.isCacheable() && !track.source.isStream()) {
                                    activity.cacheService.download(
                                        track.uri, false, false);
                                }
                            } else if ((status == CacheItem.Status.PLAYING ||
                                    status == CacheItem.Status.STREAMING) &&
                                    (!onCurrentPlaylist || !isCurrentTrack)) {
                                // A PLAYING or STREAMING status on a track the service is not
                                // playing from this list is stale and is reset to STOPPED.
                                activity.cacheService.setStatus(
                                    key, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track gets STREAMING, PLAYING or PAUSED from the service
                        // state; changed is set even when the status was already the same, so a
                        // playing track always triggers a list redraw. A stopped service leaves
                        // the status as it is.
                        if (onCurrentPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(
                                        key, CacheItem.Status.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setStatus(
                                        key, CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(
                                    key, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the saved-flag cleanup runs; statuses are
                    // left untouched.
                    int n = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.get(i);
                        if (track != null) {
                            String key = track.uri;
                            if (activity.cacheService.hasItem(key)
                                    && activity.cacheService.getItem(key).saved
                                    && !(cacheEnabled && activity.isCached(key))) {
                                activity.cacheService.setSaved(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean)result;
            // The list is redrawn only for a finished, uncancelled run that changed something and
            // while the list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Kept so onStop can cancel the running pass.
     */
    private CacheRefreshTask cacheTask;

    /**
     * A color of -1 means no swatch color, so the controls bar keeps its background; the text
     * color is applied either way, and -1 there makes applyThemeColors fall back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout =
                    (LinearLayout)
                    findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Inflates the player bar, wires the buttons and list, restores saved UI state, then either
     * starts loading the managed playlist or builds the static one, and finally sets up volume
     * keys, ads, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio180530_activity_title);
        
        // The stub carries the music_controls id; setting the inflated id to NO_ID leaves the
        // inflated root's own id in place instead of replacing it.
        final ViewStub stub =
            (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are found once here; updatePlayPauseButtons looks them up again only if these
        // fields are still null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button =
                (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
       
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list uses a vertical LinearLayoutManager; refreshTrackList attaches the adapter once
        // a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the share actions pass it to AppInfo.getTitle as the
        // fallback title.
        if (defaultTitleId == -1) {
            defaultTitleId = AppInfo.getTitleResId(this);
        }

        // True when a track info lookup was pending at save time; together with showingTrackInfo
        // it shortens the age limit of the playlist load below.
        boolean showingTrackInfoWasSaved = false;
        // The keys read here must match those written in onSaveInstanceState, including the
        // "LastBad7Html" key for lastBadStreamUrl.
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.
                    getBoolean("ShowingTrackInfo");
            lastBadStreamUrl =
                savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.
                  getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfoWasSaved = true;
            }
            trackInfoTitle =
                savedInstanceState.
                    getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.
                    getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.
                    getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.
                    getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.
                    getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.
                    getInt("TrackInfoScrollY", 0);
            statusText =
                savedInstanceState.
                    getString("StatusText");
            // Restores the title text that was on screen before the recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so onCreateOptionsMenu can start the spinner once the refresh item exists.
            refreshPending =
                savedInstanceState.
                    getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.
                    getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.
                    getBoolean("PlaylistIsExpandable");
        }

        pendingRestore = false;
        
        // Only starts its own load or build when the manager is idle; otherwise the manager's
        // pending broadcast delivers the playlist later.
        if (!Audio180530_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is not loading or expanding.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio180530_track_types,
                            R.array.Audio180530_track_files);
            // Playlist.isExpandable decides from the track type and file arrays whether the list
            // goes through the manager service.
            if (playlistExpandable) {
                // Load the saved copy, refreshing it when it is too old.
                needRefreshAction = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; with the info dialog open or a
                // lookup pending, the age limit passed is 0 instead.
                long maxAgeMillis = 24 * 60 * 60 * 1000; // 1 day
                if (showingTrackInfo || showingTrackInfoWasSaved) {
                    maxAgeMillis = 0;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Show static copy of the playlist.
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);
                // Same key as expandPlaylist uses, so both ways of building the list give it the
                // same identity.
                builder.key = "Audio180530/playlist_647668_341420_180530";
                Playlist.PlaylistExpander tracks = builder.addTracks(this,
                                    R.array.Audio180530_track_files,
                                    R.array.Audio180530_track_titles,
                                    R.array.Audio180530_track_descriptions,
                                    R.array.Audio180530_track_types);
                // The static list is built here on the main thread from four resource arrays and
                // shown right away, with the saved shuffle and repeat modes applied.
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.tag = getClass().getName();
                playlist = tracks.build();
                refreshTrackList();
            }
        } else {
            // The manager is loading or expanding.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after a restore the saved flags are kept,
                // since the manager is still working from that earlier state.
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio180530_track_types,
                                R.array.Audio180530_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restart the spinner if an update is still in progress.
            if (Audio180530_PlaylistManager.isExpanding(this)) {
                // The spinner request is remembered in refreshPending until the menu item exists.
                startRefreshSpinner();
            }
        }
        
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.setupAds(this,
                (LinearLayout)findViewById(
                    R.id.contentAdLayout));
        
        // The rotation is recorded from the default display at creation.
        final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a real text
        // color.
        applyThemeColors(-1);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back; the dialog's scroll offset is taken from the live
     * view only while dialog 2 is showing, and otherwise no offset is written, so a restore starts
     * it at 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a lookup is pending, so onCreate can tell from a null value that none
        // was running.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels a running info lookup so its callback cannot open dialogs on a finished activity;
     * the services were already unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Binds the playback and cache services and registers the three receivers; each step is
     * guarded so a repeated start does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        // serviceStartRequested stays true until onStop, covering the gap before
        // onServiceConnected sets serviceBound.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            
            // The START action with PLAYER_TYPE set to 0 goes to the service through the bind.
            Intent serviceIntent =
                new Intent("com.mivorio.dev341420.app387170.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev341420.app387170.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Bound on every start because onStop unbinds it.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Covers every action the service broadcasts; AudioServiceReceiver ignores them unless the
        // service holds this playlist.
        if (audioReceiver == null) {
            // Detect player state changes.
            IntentFilter filter = new IntentFilter(
                  "com.mivorio.dev341420.app387170.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app387170.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app387170.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app387170.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app387170.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                  "com.mivorio.dev341420.app387170.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app387170.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        // Five outcomes from the playlist manager: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
        // On a first start audioService is still null, so this disables the bar until
        // onServiceConnected calls it again.
        updateSeekBar();
    }
    
    /**
     * Saves the managed playlist, cancels the cache pass, unbinds both services, stops blinking,
     * unregisters all receivers, drops cached views and stops the spinner, undoing everything
     * onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio180530_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled before the cache service is unbound, so the pass stops at its next loop check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still connecting is undone too.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // The next onStart's connection starts the blinking again if playback is still paused.
        stopBlinking();
        // Each receiver is unregistered and nulled so the next onStart registers a fresh one.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Ensure references are discarded.
        titleView = null;
        // Nulling these makes setTrackTitle and updateSeekBar look the views up again after the
        // restart.
        seekBar = null;
        
        stopRefreshSpinner();
    }
    
    /**
     * For a managed playlist, uses the manager's last status: EXPANDED rebuilds the list, SAVED
     * reloads the saved copy with a one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetSession();
            PlaylistStatus status =
                    Audio180530_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000); // 1 day
            }
        }
    }

    /**
     * Saves the list's scroll position and current track every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        // Cleared here and set in onRetainCustomNonConfigurationInstance, which runs only when the
        // activity is being recreated for a configuration change.
        retainingInstance = false;
    }
    
    private boolean retainingInstance;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * State of the two info dialogs: the field values survive recreation through the instance
     * state, while the view belongs to the current dialog 2.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before showDialog(3) and cleared when a result, an
     * error or a cancel arrives.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while dialog 2 is open; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;

    /**
     * Runs each time a managed dialog is shown: for id 2 it fills the info fields, and for id 3 it
     * starts the lookup, so every show of the progress dialog begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the five sections follows the same rule: heading, divider line and text are
            // shown only when the value is non-empty, and otherwise all three are GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        // An empty title still shows a placeholder instead of a blank line.
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading, line;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                // SHOUTcast metadata
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        
                        // Restore the scroll position once layout has settled
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.
                                findViewById(R.id.scrollview);
                        // Posted so the scroll runs after layout has measured the new text;
                        // ScrollView clamps scrollTo to the content size, so an earlier scroll
                        // could land short of the saved offset.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Gets the track info and shows it.
            final AudioItem track = pendingTrackInfoItem;
            // Without a track, the progress dialog is removed in a posted step, so the removal
            // runs after preparation returns.
            if (track != null) {
                if (track.source.isStream()) {
                    final String uriString = track.uri;
                    // A URL recorded in lastBadStreamUrl skips the network fetch and shows only
                    // the title and description.
                    if (differsFromLastBadUrl(uriString)) {
                        // Fetch the stream's metadata in the background.
                        pendingTrackInfoItem = track;
                        // Completion and error both end in showTrackInfo, which closes dialog 3
                        // and opens dialog 2; a cancel only clears the pending state.
                        StreamTrackInfoListener listener =
                            new StreamTrackInfoListener(){
    
                            @Override
                            void onCompletion(final ResolvedTrack info) {
                                showTrackInfo(track, info);
                            }
    
                            @Override
                            void onCancelled() {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                            }
    
                            @Override
                            void onError() {
                                showTrackInfo(track,
                                        ResolvedTrack.empty());
                            }
    
                        };
                        StreamTrackInfoTask task =
                            new StreamTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(uriString);
                    } else {
                        // Show info we have.
                        showTrackInfo(track, ResolvedTrack.empty());
                    }
                } else {
                    // Use different methods to get track info,
                    // depending on location of source file.
                    pendingTrackInfoItem = track;
                    // Local tracks use a different task depending on whether the file is an app
                    // asset or a network URL; both report through the same listener.
                    final TrackInfoCallback listener = new TrackInfoLoadedListener(Audio180530.this, track);
                    String uriString = track.uri;
                    if (track.isAsset()) {
                        TrackInfoAssetTask task =
                            new TrackInfoAssetTask(listener);
                        trackInfoTask = task;
                        try {
                            // The asset path is prefixed with the playlist folder when one is set,
                            // so folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String path = uriString;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd =
                                getAssets().openFd(path);
                            task.execute(afd);
                        } catch(IOException e) {
                            // If the asset cannot be opened, the pending lookup is dropped and a
                            // fallback runnable is posted for the track instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(Audio180530.this, track));
                            }
                        }
                    } else {
                        // Network-dependent URL
                        TrackInfoNetworkTask task =
                                new TrackInfoNetworkTask(listener);
                        // Any other non-stream URI is fetched over the network.
                        trackInfoTask = task;
                        task.execute(uriString);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * The running lookup, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written on one thread is seen by reads on another; it is saved and
     * restored with the instance state.
     */
    volatile String lastBadStreamUrl;

    /** Drops the pending lookup, as showTrackInfo does first. */
    void clearTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The info dialog opens at its top. */
    void prepareTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Scrolls the info dialog's text to trackInfoScrollY. */
    void updateTrackInfoViews() {
        // Does nothing until dialog 2 has been created and its view kept.
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        }
    }

    /**
     * May be called from the lookup tasks' callbacks; the pending state is cleared at once, while
     * all dialog and field changes are posted to the main thread.
     */
    void showTrackInfo(final AudioItem track,
            final ResolvedTrack info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    
                    // Stream info appends its description after a blank line, so title "Radio"
                    // with description "Jazz" becomes "Radio", an empty line, then "Jazz".
                    final String sep = System.getProperty("line.separator");
                    // Only a result other than the ResolvedTrack.empty() instance fills the status
                    // block; an error or an empty result keeps just the title.
                    if (info != null && info != ResolvedTrack.empty()) {
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = track.title + sep + sep +
                                    info.getDescription();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Five lines: online when serverStatus is non-zero and offline when it is
                        // 0, then current and total listeners, peak listeners, maximum listeners
                        // and bitrate.
                        trackInfoShoutcast =
                            (info.serverStatus != 0 ?
                                getString(R.string.metadata_status_online)
                                :
                                getString(R.string.metadata_status_offline)) +
                            sep +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.totalListeners) +
                            sep +
                            getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) +
                            sep +
                            getString(R.string.metadata_max_listeners,
                                    info.maxListeners) +
                            sep +
                            getString(R.string.metadata_bitrate,
                                    info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // Set to 0 so the dialog opens at its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }
    
    /**
     * False for a null URI; true for any URI other than the last one recorded as bad.
     */
    private boolean differsFromLastBadUrl(String uriString) {
        return (uriString != null && !uriString.equals(lastBadStreamUrl));
    }
    
    /**
     * Builds the share text. For example, title "Song" with artist "A" and year "1999" gives "Song
     * (A, 1999)", followed by " uri" when the item asks for its URI. With no title, the URI alone
     * is used. The result is wrapped in the listening_to string; with neither, it is empty, so
     * callers fall back to the station name.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Title (artist, album, year), followed by the URI when it should be shown.
        String track = "";
        // A null item leaves the result empty.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist =
                    (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                track = title;
                // Only the parts present are joined: album "B" with year "2001" and no artist
                // gives "Song (B, 2001)", and year alone gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    track += " (";
                    if (hasArtist) {
                        track += artist;
                        if (hasAlbum) {
                            track += ", " + album;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasAlbum) {
                        track += album;
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                }
                // The URI follows after a space, as in "Song (A) uri".
                if (item.shouldShowUri()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
            } else {
                // With no title, the URI alone is used, and an empty URI leaves the result empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    track = uri;
                }
            }
         }
        // An empty result lets callers put in the app title instead.
        return track.length() > 0 ? getString(R.string.listening_to, track) : "";
    }
    
    /**
     * Managed dialogs are created once per id and kept until removeDialog; dialog 3 is removed
     * after each lookup, so the next request creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == 2) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields.
            trackInfoView =
                LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true).
                            setView(trackInfoView).
                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    showingTrackInfo = false;
                                }
                            }).
                            setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }).create();
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the task and discards the dialog; if no task is
            // running, the cancel changes nothing.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Each entry's item id carries the list position and its group id selects the action: 6 info,
     * 1 ringtone, 2 notification, 3 alarm and 4 share. An invalid position adds no entries, and a
     * null item gets a generic header and no info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.get(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a cellular radio.
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the list position from the item id and dispatches on the group id; known groups return
     * true and unknown groups go to the superclass. NO_POSITION (-1) means no row, so the
     * superclass handles it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();

        if (position != RecyclerView.NO_POSITION) {
            // A position of interest has been selected.
            switch (item.getGroupId()) {
                // With write-settings access the storage step follows at once; otherwise the
                // settings screen is shown first and onActivityResult resumes. The group number 1,
                // 2 or 3 is reused as the request code.
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Sharing uses buildNowPlayingText for the row, or "listening to" with the app
                // title when that text is empty.
                case 4: // share the track with another app
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.get(position);
                            if (selected != null) {
                                String shareText = buildNowPlayingText(selected);
                                if (shareText.length() == 0) {
                                    String appTitle = 
                                        AppInfo.getTitle(this, defaultTitleId);
                                    shareText =
                                        getString(R.string.listening_to, appTitle);
                                }
                                shareIntent =
                                    new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // The track is stored before showDialog(3), because onPrepareDialog reads it to
                // start the lookup.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem track = playlist.get(position);
                        if (track != null) {
                            pendingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // The bound cache service is called directly; without it, a DOWNLOAD intent starts
                // the service with the AUTOPLAY extra true, the same value passed as the last
                // download argument. Streams and non-cacheable tracks are skipped.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem track = playlist.get(position);
                        if (track != null &&
                                track.isCacheable() &&
                                !track.source.isStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {
                                // Let the cache service handle the download.
                                Intent intent = new Intent(
                                        "com.mivorio.dev341420.app387170.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev341420.app387170.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra(
                                        "com.mivorio.dev341420.app387170.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem track = playlist.get(position);
                        if (track != null &&
                                track.isCacheable() &&
                                !track.source.isStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                            } else {
                                // Let the cache service handle the download.
                                Intent intent = new Intent(
                                        "com.mivorio.dev341420.app387170.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev341420.app387170.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra(
                                        "com.mivorio.dev341420.app387170.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // A download is cancelled only while the cache service is bound.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.get(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback at the row.
                case 14:
                    playTrackAt(position);
                    break;
                case 15:
                    playTrackAt(position);
                    break;
                // Pausing acts only when this list is the service's and the row is its current
                // track.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(position)) {
                            audioService.startPosition = 0;
                            audioService.setResuming(false);
                            Intent intent =
                                new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(position)) {
                            audioService.startPosition = 0;
                            audioService.setResuming(false);
                            Intent intent =
                                new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the row now playing it seeks to 0 and clears the saved progress; for any
                // other row it only clears the progress, which needs the cache service. The rows
                // are redrawn when either happened.
                case 18: // reset position
                    if (audioService != null && playlist != null) {
                        boolean refreshList;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(position)) {
                            audioService.startPosition = 0;
                            audioService.setResuming(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.
                                    setProgress(playlist.getKey(position), 0);
                            }
                            refreshList = true;
                        } else if (cacheService != null) {
                            cacheService.
                                setProgress(playlist.getKey(position), 0);
                            refreshList = true;
                        } else {
                            refreshList = false;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // The cached file is deleted through the bound service, or through a DELETE intent
                // that starts it.
                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem track = playlist.get(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev341420.app387170.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev341420.app387170.extra.FROM_URI",
                                        track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the player state
     * name and current index, in this activity's private preferences; refreshTrackList scrolls
     * back to "listIndex". commit writes synchronously.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int viewIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (viewIndex == RecyclerView.NO_POSITION) {
                viewIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", viewIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The bar is looked up afresh and enabled only while the service holds this playlist; when the
     * service is prepared it takes duration, position and title, and starts progress polling if
     * playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is fetched only when the view reference was dropped, as onStop and
                    // playTrackAt do, so a fresh now-playing text replaces the old one.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 means no position yet, shown as 0:00; the same -1 rule applies to the
                    // duration below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // A service that is not yet prepared shows an empty bar.
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it still holds this playlist; the label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Share is pinned to the bar when enabled; the refresh item stays only for a managed playlist
     * and picks up a spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share prefers the service's now-playing text, skipping the no_track placeholder, and adds
     * the URI when the item asks for it. Otherwise it uses this list's current track, and with no
     * text at all it uses the app title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.shouldShowUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrent());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to,
                                AppInfo.getTitle(this, defaultTitleId))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            // Shuffle choices leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Always answers with the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved preferences, with OFF for
     * any other repeat value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int id = (shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL) ?
                            R.id.shuffle_mode_off :
                            R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Play hands this list to the service with its current index, or 0 when there is no list; prev
     * and next go to the service while it holds this list and otherwise only move this list's
     * cursor. The indicators toggle shuffle and cycle repeat from OFF to ONE_TRACK to ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                intent.putExtra("com.mivorio.dev341420.app387170.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev341420.app387170.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                    audioService.getActionPrevious(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                    audioService.getSkipAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(
                        Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist matches with this one; the
     * playback state itself is not checked.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the cursor, then takes the track from the adapter at the same index; nothing starts
     * without an adapter, a track there or a service. titleView is dropped so the next seek-bar
     * update fetches the new title, and an unbound service is bound with the play intent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem track =
                (adapter != null) ? 
                    ((TrackListAdapter)adapter).
                        getItem(index) :
                    null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResuming(false);
                Intent intent =
                    new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev341420.app387170.extra.TRACK_INDEX",
                        index);
                startService(intent);
                // Display will be updated via broadcast.
                titleView = null;
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The pause button shows only while playing from this list; in every other case the play
     * button shows, so exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean controlledByThisService = 
            playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (controlledByThisService) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (controlledByThisService) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a stream and, for a ringtone, that a cellular radio exists; only then does
     * SetRingtoneService get the item, folder and type.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem track =
                        playlist.isValidIndex(index) ?
                            playlist.get(index) :
                            null;
                if (track != null) {
                    if (track.source.isStream()) {
                        String typeName = ringtoneTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(
                                this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev341420.app387170.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev341420.app387170.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev341420.app387170.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = ringtoneTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager constants that the callers pass.
     */
    private String ringtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Applies the mode to this list and to the service's list, saves it as "PLAYLIST_MODE" and
     * shows the toast when one is given; the menu passes null, so no toast appears there.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String optionalToast) {
    
        // Change display's state.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        // Change service's state.
        Playlist servicePlaylist = (audioService != null) ?
                audioService.getPlaylist() :
                null;
        // The service's list is reshuffled only when hasSameOrder reports it differs from this
        // list, so a list just shuffled above is not shuffled twice when the service's list
        // already matches it.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = (playlist != null) ?
                        !servicePlaylist.hasSameOrder(playlist) :
                        true;
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev341420.app387170.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putString("PLAYLIST_MODE", shuffleMode.name());
               editor.commit();
            }
        }
    
        if (optionalToast != null && optionalToast.length() > 0) {
            showToast(optionalToast);
        }
    }

    /**
     * Pushes the mode to the service and this list, updates the indicator and saves it as
     * "REPEAT_MODE" in the same preferences file that loadRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String optionalToast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    
        updateRepeatIndicator(repeatMode);
        
        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev341420.app387170.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putString("REPEAT_MODE",
                       repeatMode.name());
               editor.commit();
            }
        }
    
        if (optionalToast != null && optionalToast.length() > 0) {
            showToast(optionalToast);
        }
    }
    
    /**
     * SHUFFLE keeps the current drawable and only tints it active; the other modes set the shuffle
     * icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().
                                getDrawable(R.drawable.
                                        ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon and
     * differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().
                                getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().
                                getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                                getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    
                    indicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing more
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Request code 50 is the write-settings screen; access is checked with canWriteSettings rather
     * than the result code, and the pending ringtone request goes on to the storage step or is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Continue with the storage permission step
                    requestStorageThenSetRingtone(
                            pendingRequestCode,
                            pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle permission requests here so that we know if the
     * requested permission has been granted in order to be able to
     * perform operations that require the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Request codes 1 to 3 map to ringtone, notification and alarm; the pending fields are
        // cleared after every result, including codes handled by the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult
                        (requestCode, permissions, grantResults);
        }
        // We are done with these requests.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestStorageThenSetRingtone(
            final int requestCode, final int trackIndex) {
        // Recorded first, because the rationale dialog and onRequestPermissionsResult read the
        // request back from these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Audio180530.this,
                                            new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode);
            }
        } else {
            // With storage already granted, the action runs at once and the pending request is
            // cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // We are done with these requests.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks first, then opens the system write-settings screen for this package with request code
     * 50; declining or cancelling drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode,
            final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(
                                    Uri.parse("package:com.mivorio.dev341420.app387170"));
                            // The pending values are kept for onActivityResult().
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                
            });
    }
    
    /**
     * Show dialog asking user if they are sure, with
     * OK and Cancel buttons.
     *
     * @param confirmationMessage Message to display above buttons.
     * @param listener Listener for onClick click event.
     * @param cancelListener Listener for the cancel event.
     */
    private void showConfirmDialog(String confirmationMessage,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which value it
        // receives.
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(confirmationMessage).
            setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Before API 23 (M) the write-settings permission is not granted at run time, so it counts as
     * held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The stored name must match a RepeatMode constant, because valueOf throws for any other
     * string; OFF is the default when nothing is saved.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev341420.app387170.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // Same rule as loadRepeatMode, with SEQUENTIAL as the default and the "PLAYLIST_MODE" key.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev341420.app387170.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Asks the playlist manager to rebuild the playlist
     * from the track resources and save it afterwards.
     */
    private void expandPlaylist() {
        // The manager receives an empty template playlist with the shared key, saved modes and tag
        // through a static setter, plus the resource array ids and file name; it saves after
        // expanding and answers with PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent(
                "com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio180530_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(this);
        builder.key = "Audio180530/playlist_647668_341420_180530";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.tag = getClass().getName();
        Audio180530_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio180530_track_files);
        intent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio180530_track_titles);
        intent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio180530_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio180530_track_types);
        intent.putExtra(
                "com.mivorio.dev341420.app387170.PlaylistManager.extra.FILENAME",
                "Audio180530_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Save playlist to cache.
     */
    private void savePlaylist() {
        // The playlist is passed through the manager's static setter, not in the intent;
        // PLAYLIST_SAVED is the reply, and the receiver ignores it.
        Intent intent =
            new Intent("com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.action.SAVE", null,
                this, Audio180530_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev341420.app387170.PlaylistManager.extra.FILENAME",
                "Audio180530_playlist.json");
        Audio180530_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads playlist from cache.
     * @param maxAgeMillis maximum age of the saved copy
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
        // the receiver rebuild the list.
        Intent intent = new Intent(
                "com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.action.LOAD",
                null,
                this,
                Audio180530_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev341420.app387170.PlaylistManager.extra.FILENAME",
                "Audio180530_playlist.json");
        intent.putExtra(
                "com.mivorio.dev341420.app387170.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Attaches the adapter the first time, or points the existing one at the current playlist,
     * then scrolls back to the saved row.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new TrackListAdapter(this,
                            this, this, playlist, R.layout.audio_list_row_audio180530));
            } else {
                TrackListAdapter adapter =
                  (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int viewIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(viewIndex);
                }
            }

            // A pending restore starts track 0 only when the service is stopped, or paused on
            // another list, so a paused session on this list is left alone.
            if (pendingRestore && playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                pendingRestore = false;
            }
        }
    }
    
    // Inner classes used by this activity //

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist; state changes update the
     * bar, buttons, blinking and title, and then redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev341420.app387170.broadcast.STATE_CHANGED".equals(action)) {
                    String state =
                        intent.getStringExtra(
                            "com.mivorio.dev341420.app387170.extra.STATE");
                    // valueOf throws if the STATE extra is missing or names no PlaybackState.
                    AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar restarts progress polling when playback resumes.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev341420.app387170.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int newPosition =
                            intent.getIntExtra(
                                "com.mivorio.dev341420.app387170.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormat.format(newPosition));
                    }
                } else if ("com.mivorio.dev341420.app387170.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle =
                        intent.getStringExtra(
                            "com.mivorio.dev341420.app387170.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; while stopped, any other incoming
                    // text is replaced by an empty title, unless the title already shows no_track.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(
                                            getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.mivorio.dev341420.app387170.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev341420.app387170.broadcast.ERROR".equals(action)) {
                    // Service errors are shown in the title line.
                    String errorMessage =
                        intent.getStringExtra(
                            "com.mivorio.dev341420.app387170.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev341420.app387170.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev341420.app387170.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Shows the progress view in the refresh item when it exists; otherwise it records the request
     * so onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }
    
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: false without a service, true
                // when the service has no list, and otherwise whether the service's list matches
                // the old local one.
                boolean isCurrentPlaylist = (audioService != null) ?
                        (audioService.getPlaylist() != null) ?
                                audioService.getPlaylist().isSamePlaylist(playlist) :
                                true :
                        false;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The new list takes the saved modes, is synced with the service's current track,
                // shown, indicators updated and written back through savePlaylist.
                Playlist loaded =
                    Audio180530_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Set shuffle mode and repeat mode from user's last choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistPosition(Audio180530.this, playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    savePlaylist();
                    // The service receives the new list only when it was playing the old one or
                    // had none.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // Restart blinking if the service is paused now
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist is not on cache, so rebuild it
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case without the write-back or seek-bar update; the spinner
                // stops whether or not a list arrived.
                boolean isCurrentPlaylist = (audioService != null) ?
                        (audioService.getPlaylist() != null) ?
                                audioService.getPlaylist().isSamePlaylist(playlist) :
                                true :
                        false;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expanded =
                    Audio180530_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    // Set shuffle mode and repeat mode from user's last choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistPosition(Audio180530.this, playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed.
            } else if ("com.mivorio.dev341420.app387170.Audio180530.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error =
                    intent.getStringExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        
    }

    /**
     * PHONE_TYPE_NONE means no radio; a missing TelephonyManager is treated as having one.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager != null) ?
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE :
                true;
    }

    private void applyThemeColors(final int textColor) {
        if (textColor == -1) {
            // With -1 the active color is the toolbar theme's primary text color; if the theme
            // attribute does not resolve, the current value is kept.
            int themeResId =
                ThemeUtils.resolveThemeResId(
                    this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor =
                    ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.obtainTheme(
                            this, themeResId));
            }
        } else {
            activeColor = textColor;
        }

        // The inactive color starts equal to the active one and is replaced by the theme's
        // secondary text color when the theme resolves.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor =
                    ThemeUtils.getSecondaryTextColor(
                        ThemeUtils.obtainTheme(
                            this, themeResId), activeColor);
        }

        ImageView btn;
        btn = (ImageView)findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView text;
        text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        btn = (ImageView)findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start with the inactive tint until updateShuffleIndicator and
        // updateRepeatIndicator tint them by mode.
        btn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    // Sync display's playlist with service's playlist
    private static void syncPlaylistPosition(Audio180530 audio, Playlist playlist) {
        // Callers have already stored the new list in audio.playlist, so both names refer to it
        // here; the service always ends up holding it, unless its list has other tracks.
        if (audio.audioService != null && playlist != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // If the service already holds this very list, no index search is needed and only
                // its state is copied.
                if (!servicePlaylist.isSameAs(audio.playlist)) {
                    // Only if same tracks as on service's list.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        // A different track set means the service keeps its own list.
                        return;
                    }
                    int curIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept if it points at the service's current item;
                    // otherwise the item is looked up in the new list, first as an item and then
                    // by URI. For example, an item with URI "u" at position 5 of the new list
                    // gives index 5.
                    if (curIndex == -1 || !AudioItem.sameTrack(
                            servicePlaylist.get(curIndex),
                            audio.audioService.getCurrentItem())) {
                        AudioItem currentTrack = audio.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            curIndex = playlist.indexOf(currentTrack);
                            if (curIndex == -1) {
                                curIndex = playlist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }
                    // An index that is not found (-1) leaves the new list's cursor unchanged.
                    if (playlist.isValidIndex(curIndex)) {
                        playlist.setCurrentIndex(curIndex);
                    }
                }
                // The list takes the service's playback state so the rows show whether its current
                // track is playing, paused or stopped.
                playlist.playerState =
                        audio.audioService.getState();
            }
            audio.audioService.setPlaylist(playlist);
            audio.audioService.startPosition = 0;
        }
    }
}
