/*
 * Shows an audio playlist as a track list and drives playback through a bound AudioService, while
 * a bound AudioCacheService keeps per-track download and play status. onStart binds both services
 * and registers three broadcast receivers, and onStop saves the playlist file, cancels the cache
 * sync task and undoes the binds and registrations, so most methods check the service fields for
 * null. The playlist is built from resource arrays, or, when those describe an expandable list,
 * obtained through Audio174091_PlaylistManager intents whose LOADED and EXPANDED broadcasts
 * replace the playlist, hand it to the service and rebuild the adapter. Shuffle and repeat modes
 * live in a shared preferences file and are copied onto the local playlist, the service and the
 * indicator icons. Context menu entries lead to ringtone setting behind write-settings and storage
 * permission steps, to sharing, to cache actions and to a track info dialog filled by background
 * tasks.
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
 * The activity is the click listener for the control buttons, and the adapter reports row taps and
 * context menu creation back through the two TrackListAdapter interfaces.
 */
public class Audio174091 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog. The loading dialog starts the metadata lookup in onPrepareDialog,
     * and the track info dialog shows the result that showTrackInfo stores in the trackInfo
     * fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * These three codes serve both as runtime permission request codes and as pendingRequestCode
     * values; requestStoragePermission and onRequestPermissionsResult map each one to a
     * RingtoneManager type.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it is kept
     * apart from 1 to 3 so the two kinds of result cannot be confused.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day. It goes to loadPlaylist as the saved playlist's
     * maximum age, except when track info is showing or pending at creation, where 0 is passed
     * instead.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECONDS = 86400000L;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Last text put in the title view, kept even while the view is missing; it is saved across
     * recreation and compared with the no_track string by AudioServiceReceiver.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaylistPlayer playerType = PlaylistPlayer.STREAM;

    private AudioService audioService;
    /**
     * Set only when the connection callback arrives, whereas serviceBindRequested is set as soon
     * as bindService is called; together they stop onStart from binding twice while a connection
     * is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private ProgressIndicator progressIndicator;
    private boolean cacheBound;
    /**
     * Non-null from the cache connection onward; the cache menu actions fall back to start-service
     * intents when it is null.
     */
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started anew on every cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Flipped on every blink tick; starting false means the first tick hides the current time.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused.
    private PeriodicRunner blinkTask = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            // timeCurrentView is looked up lazily by setCurrentTimeText, so before the first time
            // update there is no view and the tick does nothing.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Holds the refresh item only when needRefreshAction keeps it in the menu, so the spinner
     * helpers can swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshPending remembers a spinner request made before the menu existed; needRefreshAction
     * decides whether the refresh item stays in the options menu and is true for expandable
     * playlists.
     */
    private boolean refreshPending, needRefreshAction;

    /**
     * playlistExpandable selects the manager-based load, save and expand path. When resumePending
     * is true, the next service connection or refreshTrackList starts track 0 and clears it;
     * onCreate sets it false.
     */
    private boolean playlistExpandable, resumePending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Both colors are replaced in applyThemeColors; the indicators use activeColor for a mode that
     * is on and inactiveColor for one that is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Set from the toolbar swatch and used as the background of the control bar.
     */
    private int accentColor;

    private static boolean firstRun = true;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run there, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Read from the default display in onCreate; -1 means it has not been read.
     */
    private int displayRotation = -1;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * On connect the service object is taken from the binder, the seek bar and buttons are
     * refreshed, the blinking is resumed for a paused service, the local playlist is reconciled
     * with the service's, and the mode indicators are redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;
            // audioService must be assigned before this call, because updateSeekBar only enables
            // the bar once it sees a service playing this playlist.
            updateSeekBar();
            // If the service is paused, start the timer blinking.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // Update the service with the playlist unless it is already on this playlist.
            if (playlist != null && audioService != null) {
                // Three cases: a service with no or an empty playlist is given the local one; a
                // service already on the same playlist lends its instance to the activity; a
                // service on any other playlist is left as it is.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;  // change only on user selection
                    audioService.setResuming(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Adopting the service's instance makes the activity and the service share one
                    // Playlist object, so the current index and player state shown in the list
                    // match what is actually playing.
                    playlist = serviceList;
                    audioService.startPosition = 0;  // change only on user selection
                    audioService.setResuming(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A pending resume plays the first track once a service exists; clearing the flag
                // keeps later reconnections from restarting playback.
                if (resumePending) {
                    playTrackAt(0);
                    resumePending = false;
                }
            }

            // Update the shuffle and repeat indicators.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag drops here; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // ServiceConnection callbacks run on the main thread, which is where AsyncTask.execute
            // below must be called.
            cacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;
            // The cache is pointed at this activity's own data file before the sync task starts,
            // so the task's hasItem and getItem calls see this playlist's entries.
            cacheService.switchCacheFile("Audio174091_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio174091.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The progress indicator is dropped together with the cache binding.
            progressIndicator = null;
        }
    };

    /**
     * Reads REPEAT_MODE from the same preferences file that setRepeatMode writes, defaulting to
     * OFF; a stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException. Example: nothing stored gives "OFF" and so RepeatMode.OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev341420.app387170.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        // The playlist, service and OFF fallbacks are reached only when no preferences object was
        // returned.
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

    /**
     * Mirrors loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; setShuffleMode writes
     * the value read here.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev341420.app387170.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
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
     * True only when a service reference and a local playlist both exist and the service's
     * playlist matches per isSamePlaylist; prev, next, the seek bar, the buttons and the service
     * receiver all act on the service only when this holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Gives the label put into the storage and live-stream toasts of setRingtone; any type other
     * than the three RingtoneManager constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Below API 23 (M) the write-settings permission is granted at install time, so only newer
     * systems need Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A null TelephonyManager counts as having telephony; otherwise any phone type but
     * PHONE_TYPE_NONE does. Ringtones are offered and set only when this is true.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds an empty AUTOMATIC expander with the stored modes, hands it to the manager through
     * its static setter, then sends an EXPAND intent carrying the four track array resource ids,
     * the playlist file name and a save-after-expanding flag. The result comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver, which hides the spinner
     * shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio174091_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same key string is used for the playlist built directly in onCreate.
        expander.key = "Audio174091/playlist_647668_341420_174091";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.tag = getClass().getName();
        Audio174091_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio174091_track_files);
        intent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio174091_track_titles);
        intent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio174091_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio174091_track_types);
        intent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.FILENAME", "Audio174091_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Stores the first completely visible row, NO_POSITION (for example an empty list) becoming 0,
     * plus the player state and current track index, in the activity's own preferences, which are
     * separate from the shared mode file. refreshTrackList scrolls back to listIndex, and commit
     * writes synchronously before the activity goes on.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sends a LOAD intent for the saved playlist file with a maximum age; the manager answers with
     * PLAYLIST_LOADED, handled by adopting the list, or PLAYLIST_NOT_LOADED, handled by expanding
     * from the resource arrays.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.action.LOAD", null,
                this, Audio174091_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.FILENAME", "Audio174091_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 until onCreate fills it from AppInfo; used as the fallback share text when no track
     * description can be built.
     */
    int defaultTitleId = -1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The superclass is able to initialize the Toolbar.
        setToolbarTitle(R.string.Audio174091_activity_title);

        // Inflate the player controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID as the inflated id, the inflated layout keeps the id its own root
            // declares instead of taking the stub's.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // A null inflation result hides the stub so the empty area takes no space.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Any control may be absent from the layout, so each is null-checked before onClick is
        // attached.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Set up the RecyclerView to show the list of tracks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip relayout when
        // items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultTitleId starts at -1, so the title id is looked up once per instance.
        if (defaultTitleId == -1)
            defaultTitleId = AppInfo.getTitleResId(this);

        // True when a metadata lookup was in progress at save time; it forces a zero max age on
        // the playlist load below.
        boolean needTrackInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys, including "LastBad7Html";
        // a key changed on one side must change on the other.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A resume never carries over from a previous instance.
        resumePending = false;

        // Get the playlist, if possible.
        if (!Audio174091_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio174091_track_types, R.array.Audio174091_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch with no dialog passes 86400000; a recreation while track
                // info was showing or being fetched passes 0.
                long maxAgeMilliseconds = (!showingTrackInfo && !needTrackInfo) ?
                        PLAYLIST_MAX_AGE_MILLISECONDS : 0L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Create a non-expandable playlist from the default audio files.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio174091/playlist_647668_341420_174091";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio174091_track_files,
                        R.array.Audio174091_track_titles, R.array.Audio174091_track_descriptions,
                        R.array.Audio174091_track_types);
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.tag = getClass().getName();
                // This path has the playlist at once, so the list is filled without waiting for a
                // broadcast.
                playlist = tracks.build();
                refreshTrackList();
            }
        } else {
            // With saved state these flags were already restored above, so they are only
            // recomputed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio174091_track_types, R.array.Audio174091_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio174091_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor) {
        if (rgb != -1) {
            accentColor = rgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * activeColor comes from the given text color or from the toolbar theme's primary text color;
     * inactiveColor is the theme's secondary text color derived from it, or equals activeColor
     * when the theme cannot be resolved. SRC_IN tinting keeps each icon's shape but replaces its
     * color.
     */
    private void applyThemeColors(int textColor) {
        // -1 means the color is taken from the toolbar theme.
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeResId));
            }
        } else {
            this.activeColor = textColor;
        }

        this.inactiveColor = this.activeColor;
        // A theme resource id of 0 means the toolbar_theme attribute did not resolve, so
        // inactiveColor stays equal to activeColor.
        int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeResId),
                    this.activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start out dimmed; the indicator update methods switch them to
        // activeColor when their mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status re-expands from the
     * resource arrays, SAVED reloads the file if under a day old, and other statuses leave the
     * playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetSession();

            PlaylistStatus status = Audio174091_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind at most once per start; the flags are cleared in onStop so the next start binds
        // again. BIND_AUTO_CREATE starts the service if needed, and the connection arrives later.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev341420.app387170.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev341420.app387170.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // cacheBound turns true only on connection, so this binds whenever no cache connection has
        // arrived yet.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null and is unregistered and nulled in
        // onStop, so broadcasts reach the activity only while it is started.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app387170.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app387170.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app387170.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app387170.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app387170.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app387170.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app387170.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from whatever service reference is held; the connection callback
        // runs it again once the service is bound.
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        // Saving here means the list position and current track survive even when the activity is
        // later killed without onStop.
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only when a lookup is pending, which lets onCreate detect one by a
        // non-null parcelable.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, since only it knows how far the
        // user scrolled.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist file is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && ! Audio174091_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancelling here ends the sync loop early, since it checks isCancelled for each track,
        // and suppresses its list refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both bind flags are reset so that the next onStart binds again. A bind still connecting
        // is undone too.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The next onStart's connection starts the blinking again if playback is still paused.
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Nulling the cached views makes the next start look them up again; a null titleView also
        // makes updateSeekBar refresh the title from the service.
        titleView = null;
        seekBar = null;

        // Also clears refreshPending, so a spinner requested before stopping does not reappear on
        // the next menu creation.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The running lookup is cancelled with interruption allowed.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        // The service reference is kept through onStop and dropped only here.
        audioService = null;
    }

    /**
     * Hands the current playlist to the manager through its static setter and sends SAVE with the
     * same file name that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.action.SAVE", null,
                this, Audio174091_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.FILENAME", "Audio174091_playlist.json");
        Audio174091_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks the submenu item that matches the stored modes each time the menu is prepared.
     * Example: a stored ALL_TRACKS checks repeat_mode_all; a mode the switch does not list leaves
     * repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int shuffleModeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(shuffleModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Group ids tell onContextItemSelected which action was chosen, while each item's id carries
     * the track's list index.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_LOW_MENU_GROUP = 11;
    private static final int DOWNLOAD_HIGH_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_TRACK_MENU_GROUP = 14;
    private static final int PLAY_PAUSE_TRACK_MENU_GROUP = 15;
    private static final int PAUSE_TRACK_MENU_GROUP = 16;
    private static final int STOP_TRACK_MENU_GROUP = 17;
    private static final int REWIND_TRACK_MENU_GROUP = 18;
    private static final int DELETE_TRACK_MENU_GROUP = 19;

    /**
     * These flags gate both the adding of a context entry and its handling.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index leaves the menu empty; the track info entry needs a non-null item, and
        // the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.get(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(RINGTONE_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the track index set when the menu was built; -1 is handed to the
        // superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case TRACK_INFO_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                    break;
                case RINGTONE_MENU_GROUP:
                    if (ringtoneMenuEnabled) {
                        // Each sound type goes straight to the storage permission step when
                        // settings may be written; otherwise the user is first sent to the system
                        // write-settings screen and onActivityResult continues with the storage
                        // step.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, index);
                        }
                    }
                    break;
                case NOTIFICATION_MENU_GROUP:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION, index);
                        }
                    }
                    break;
                case ALARM_MENU_GROUP:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_ALARM, index);
                        }
                    }
                    break;
                case SHARE_MENU_GROUP:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.get(index);
                            if (audioItem != null) {
                                // describeTrack returns "" for an item with neither title nor URI,
                                // and the app title is shared instead.
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getTitle(this, defaultTitleId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Low and high differ only in the last download argument and, in the intent
                // fallback, the AUTOPLAY extra: true for low, false for high. Only cacheable items
                // that are not live streams are downloaded; without a bound cache service the same
                // request goes out as a start-service intent.
                case DOWNLOAD_LOW_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev341420.app387170.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app387170.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev341420.app387170.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case DOWNLOAD_HIGH_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev341420.app387170.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app387170.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev341420.app387170.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_MENU_GROUP:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or through a DELETE
                // start-service intent when no cache service is bound.
                case DELETE_TRACK_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev341420.app387170.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app387170.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Playing and play/pause both start the chosen track from its beginning.
                case PLAY_TRACK_MENU_GROUP:
                    playTrackAt(index);
                    break;
                case PLAY_PAUSE_TRACK_MENU_GROUP:
                    playTrackAt(index);
                    break;
                // Pause and stop act only when the service is on this playlist and the chosen row
                // is its current track, so the entry does nothing on any other row.
                case PAUSE_TRACK_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrent(index)) {
                            audioService.startPosition = 0; // change only on user selection
                            audioService.setResuming(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STOP_TRACK_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrent(index)) {
                            audioService.startPosition = 0; // change only on user selection
                            audioService.setResuming(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current track on this playlist the service seeks to 0 and the stored
                // progress is reset; for any other track only the stored progress is reset, and
                // only when the cache is bound. The list is redrawn so the progress shown matches.
                case REWIND_TRACK_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        RecyclerView.Adapter adapter;
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean notifyNeeded = false;
                        if (isSamePlaylist && playlist.isCurrent(index)) {
                            notifyNeeded = true;
                            audioService.startPosition = 0; // change only on user selection
                            audioService.setResuming(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getKey(index), 0);
                            }
                        } else if (cacheService != null) {
                            notifyNeeded = true;
                            cacheService.setProgress(playlist.getKey(index), 0);
                        }
                        if (notifyNeeded) {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the receiver's
     * no_track checks see the latest text; the view is looked up lazily.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * then telephony unless the type is not a ringtone; only then does SetRingtoneService get the
     * item, folder and type. Example: a notification sound on a device with no phone is set, while
     * a ringtone there gives the Wi-Fi toast.
     */
    private void setRingtone(int index, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.get(index) : null;
                if (item != null) {
                    if (item.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev341420.app387170.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev341420.app387170.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev341420.app387170.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative index such as RecyclerView.NO_POSITION (-1) is ignored.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is shown now that the item is there.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The extra false argument goes to MivorioActivity's own overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The scroll position is saved first so the rebuilt list can return to it.
            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();
                break;
            case R.id.share: {
                handled = true;
                String text = "";
                // Share text comes first from the service's now-playing text while it is prepared,
                // ignoring the no_track string, plus the item URI when shouldShowUri allows;
                // otherwise from the local current track; and if both give nothing, from the app
                // title.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShowUri()) {
                        // Append the URL.
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrent());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getTitle(this, defaultTitleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            // The shuffle cases leave handled false, so the superclass also receives these items.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes count as handled only when a playlist exists; without one the item
            // goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given the local playlist and started at its current index, or
                    // at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0; // change only on user selection
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev341420.app387170.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev341420.app387170.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, prev and next are sent to the service;
                // otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The shuffle button toggles between the two modes and toasts the new one.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service is on this playlist; in every other
        // case, such as the service playing another playlist, play is shown.
        boolean controlledByThisService = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (controlledByThisService) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * The local index is set even when no track is found; the track itself is read through the
     * adapter, so nothing plays before refreshTrackList has created one.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(index) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0; // change only on user selection
                audioService.setResuming(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev341420.app387170.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null; // force a refresh when the requested track starts
                // Binding with the play intent when not bound makes onServiceConnected refresh the
                // controls; when bound, the seek bar is updated at once.
                if ( !serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Stores the pending code and track, then explains the need; OK opens the system
     * write-settings screen for this package, whose result arrives in onActivityResult, while
     * cancel or back clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selection) {
                        switch (selection) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev341420.app387170"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // The user pressed "BACK".
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the pending code and track. Without the storage permission it asks, first showing a
     * rationale dialog when the system says one is due, and the answer arrives in
     * onRequestPermissionsResult. With the permission already held, the sound is set at once and
     * the pending values are cleared.
     */
    private void requestStoragePermission(int requestCode, final int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // An explanation would be appropriate.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selection) {
                                switch (selection) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio174091.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // The user pressed "BACK".
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission was already granted.
            switch (requestCode) {
                case REQUEST_WRITE_RINGTONE:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_NOTIFICATION:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_ALARM:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Other permissions are not handled here.
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // A grant sets the sound type matching the request code for the stored track; the pending
        // values are cleared afterwards for every code, including ones passed to the superclass.
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // The request code is not recognized as one of ours, so
                // let the superclass handle it.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the permission is checked again; if granted,
        // the saved request continues to the storage step, which needs both pending values set, -1
        // meaning none.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // The user did not approve permission to this setting, so
                // clear the request.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * -1 in either field means no sound request is in flight.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Also gives blinkTask its view, since the timer blinks the view found here.
     */
    private void setCurrentTimeText(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(value);
        }
    }

    /**
     * Polls the service position and reschedules itself every 1000 ms only while the service is
     * playing, so the loop ends on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Check again in one second.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * A null or empty message is ignored; otherwise the one Toast is given the new text and shown
     * again.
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

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SEQUENTIAL and unknown modes reset the shuffle icon and dim it; SHUFFLE only tints
            // the current icon with activeColor.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local playlist gets the mode and is reshuffled for SHUFFLE. The service's playlist also
     * gets the mode, but is shuffled only when its order differs from the local one or there is no
     * local playlist, which skips a second shuffle when it already has the local order. The mode
     * is then shown, stored and optionally toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            boolean isDifferentPlaylist = (playlist != null) ? ! servicePlaylist.hasSameOrder(playlist) : true;
            if (mode == Playlist.ShuffleMode.SHUFFLE && isDifferentPlaylist) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev341420.app387170.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in
            // activeColor, and ALL_TRACKS the plain icon in activeColor, so OFF and ALL_TRACKS
            // differ only by tint.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service gets the repeat mode through its own setter, then the local
     * playlist, icon and stored preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev341420.app387170.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back
     * reaches the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service is on this playlist; its maximum is the
            // track duration, and the title is refreshed only when titleView has been nulled,
            // after onStop or playTrackAt.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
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

                    // Starts the one-second polling loop in progressRunnable while playing.
                    if (audioService.isPlaying()) {
                        // Check again in one second.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from the setProgress calls made by the poller
                        // and the receiver, so those never loop back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Called only inside the enabled branch, so a service on another playlist leaves
                // the buttons as they were.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Before onCreateOptionsMenu has run there is no refresh item. The request is then remembered
     * in refreshPending, and onCreateOptionsMenu shows the spinner once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared even when there is no menu item, so a later onCreateOptionsMenu
     * does not bring back a finished refresh.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    /**
     * Creates the adapter on the first call, with the activity as context, click listener and
     * context menu listener, and otherwise swaps in the current playlist. It then scrolls to the
     * row saved by savePlaylistState, 0 when none, and runs a pending resume.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                TrackListAdapter adapter = new TrackListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio174091);
                recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (resumePending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The resume starts track 0 only if the service is stopped, or paused on another
                // playlist; the flag is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                resumePending = false;
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track where possible.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // A service on a different playlist, per isSamePlaylist, is left untouched. Otherwise the
        // service keeps its current index if that still holds the service's current item; if not,
        // the item is searched in the new list, first as an item and then by URI. Example: the
        // service index is 3 but its track now sits at 5, so indexOf gives 5. The player state is
        // copied and the new list is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.sync();
                if (!audioServicePlaylist.isSameAs(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.sameTrack(audioServicePlaylist.get(currentIndex),
                            audioService.getCurrentItem())) {
                        // Use the index of the audio service's current track.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or beyond the new list leaves the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0; // change only on user selection
        }
    }

    /**
     * True only with a bound cache service, a non-empty URL and an existing file at the cache's
     * target path for that URL.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getTargetPath(url)).exists();
    }

    /**
     * Package-private so TrackInfoListener and TrackInfoUpdateRunnable, which are given this
     * activity, can reach the dialog state; pendingTask is the lookup that cancelling and
     * onDestroy stop.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * volatile, so a value written on one thread is seen on another.
     */
    volatile String lastBadStreamUrl;

    /** Drops the pending lookup, as showTrackInfo does first. */
    void clearTrackInfoDialog() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /** The info dialog opens at its top. */
    void prepareTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Scrolls the info dialog's text to trackInfoScrollY. */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills each section from the trackInfo fields; an empty field hides its heading,
                // rule and text so no empty section is shown, and a missing title shows the
                // track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRuleView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistRuleView != null) artistRuleView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                        if (artistRuleView != null) artistRuleView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumRuleView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumRuleView != null) albumRuleView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                        if (albumRuleView != null) albumRuleView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearRuleView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearRuleView != null) yearRuleView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                        if (yearRuleView != null) yearRuleView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastRuleView != null) shoutcastRuleView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastRuleView != null) shoutcastRuleView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRuleView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionRuleView != null) descriptionRuleView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scroll to previous position after text is laid out.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting waits until the new text is laid out, since scrolling
                                // earlier would be limited to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionRuleView != null) descriptionRuleView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_LOADING_TRACK_INFO:
                // Live items fetch stream metadata unless their URL matches lastBadStreamUrl, in
                // which case empty metadata is shown. Assets are read through a file descriptor,
                // and other items are read over the network.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.source.isStream()) {
                        if (differsFromLastBadUrl(item.uri)) {
                            pendingTrackItem = item;
                            StreamTrackInfoListener listener = new StreamTrackInfoListener() {
                                @Override
                                public void onCompletion(ResolvedTrack metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            // The task is kept in pendingTask so cancelling the progress dialog or
                            // destroying the activity can stop it.
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, ResolvedTrack.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoListener(Audio174091.this, item);
                        if (item.isAsset()) {
                            TrackInfoAssetTask task = new TrackInfoAssetTask(listener);
                            pendingTask = task;
                            try {
                                String url = item.uri;
                                String folder = playlist.folder;
                                // An asset in a playlist folder is opened as "folder/uri", for
                                // example "f/a.mp3"; with no folder the URI is the asset path.
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoUpdateRunnable(Audio174091.this, item));
                                }
                            }
                        } else {
                            TrackInfoNetworkTask task = new TrackInfoNetworkTask(listener);
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                            Toast.makeText(Audio174091.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_LOADING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup and removes the dialog, so the next showDialog
                // builds a new one through onCreateDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    void showTrackInfo(final AudioItem item, final ResolvedTrack metadata) {
        // Pending state is cleared at once, while the dialog work is posted to the handler so it
        // runs on the main thread whatever thread calls this.
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    // Without metadata only the item title is shown. With it, a non-empty
                    // now-playing text goes under the title after a blank line, e.g. "T", "", "N";
                    // the server section lists online or offline (serverStatus non-zero means
                    // online), current and total listeners, peak, maximum and bitrate on separate
                    // lines.
                    if (metadata == null || metadata == ResolvedTrack.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        String nowPlaying = metadata.getDescription();
                        if (nowPlaying.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + nowPlaying;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                (metadata.serverStatus != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.totalListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are blanked so values from an earlier dialog do not
                    // remain, and the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Example: title "T", album "A", artist "R", year "Y" gives "T (A, R, Y)". A stream then adds
     * " " and its URL. With no title, the URL alone is used. The result is wrapped in the
     * "listening to" string; with neither, it is empty, so callers fall back to the station name.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        String title = (item != null) ? item.title : null;
        if (title != null && title.length() > 0) {
            description = title;
            String album = (item != null) ? item.album : null;
            String artist = (item != null) ? item.artist : null;
            String year = (item != null) ? item.year : null;
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);
            // Present parts are joined by ", " and missing ones skipped. Example: no album, artist
            // "R", year "Y" gives "T (R, Y)".
            if (haveAlbum || haveArtist || haveYear) {
                description = description + " (";
                if (haveAlbum) {
                    description = description + album;
                    if (haveArtist) {
                        description = description + ", " + artist;
                    }
                    if (haveYear) {
                        description = description + ", " + year;
                    }
                } else if (haveArtist) {
                    description = description + artist;
                    if (haveYear) {
                        description = description + ", " + year;
                    }
                } else if (haveYear) {
                    description = description + year;
                }
                description = description + ")";
            }
            if (item != null && item.shouldShowUri()) {
                // Append the URL.
                if (description.length() > 0) {
                    description = description + " ";
                }
                description = description + item.uri;
            }
        } else {
            // No title, but will a URL work?
            String url = (item != null) ? item.uri : null;
            if (url != null && url.length() > 0) {
                description = item.uri;
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * False for a null URL and for the URL equal to lastBadStreamUrl.
     */
    private boolean differsFromLastBadUrl(String url) {
        boolean isDifferent = false;
        if (url != null && !url.equals(lastBadStreamUrl)) {
            isDifferent = true;
        }
        return isDifferent;
    }

    /**
     * Runs over the playlist in the background, reconciling the cache's per-track saved flag and
     * status with what the service is doing, and returns a Boolean telling onPostExecute whether
     * to redraw the list. It reads activity fields directly through the activity reference set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio174091 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // The saved flag stays only while caching is enabled and the file still exists;
                // otherwise it is cleared.
                boolean keepSavedItems = CacheSettings.isEnabled();
                boolean downloadQueued = CacheSettings.isDownloadQueueEnabled();
                if (activity.audioService != null) {
                    boolean onCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is compared with each
                    // track instead of the service's current item.
                    AudioItem serviceItem = onCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameAsService = item.sameAs(serviceItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.saved && !(keepSavedItems && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setSaved(url, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With queued downloads enabled, QUEUED entries for cacheable,
                                // non-stream tracks are downloaded again; PLAYING or STREAMING
                                // entries for tracks the service is not playing become STOPPED.
                                if (downloadQueued && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) && (!onCurrentPlaylist || !sameAsService)) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track then gets STREAMING, PLAYING or PAUSED
                            // to match the service.
                            if (onCurrentPlaylist && sameAsService) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved-flag cleanup runs.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).saved
                                    && !(keepSavedItems && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setSaved(url, false);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task finished uncancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this playlist, so playback of
            // another playlist does not change this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev341420.app387170.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev341420.app387170.extra.STATE");
                // The STATE extra must carry a PlaybackState name. Preparing shows the title and
                // pause button and resets the time; Stopped resets, shows play and blanks a real
                // title; Playing refreshes the seek bar and its polling; Paused shows play and
                // starts the blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                }
                // The list is redrawn after every state change so row icons follow the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app387170.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev341420.app387170.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev341420.app387170.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev341420.app387170.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string; non-empty text from a stopped service is
                // blanked when a title other than no_track is showing.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev341420.app387170.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev341420.app387170.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev341420.app387170.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev341420.app387170.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev341420.app387170.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist field is replaced, so the service is compared
                // with the old local list.
                boolean playerNeedsUpdate = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio174091_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Apply saved values since they might differ from those in the playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Copy the playlist to permanent storage.
                    savePlaylistFile();
                    if (playerNeedsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // change only on user selection
                    }
                    updateSeekBar();
                    // Resumes the blinking when the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or stale playlist file leads to a new expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like PLAYLIST_LOADED except that the file is not saved here and the seek
                // bar is left alone; the spinner is hidden afterwards.
                boolean playerNeedsUpdate = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio174091_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (playerNeedsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // change only on user selection
                    }
                }
                hideRefreshProgress();
            } else if (!"com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev341420.app387170.Audio174091.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses, only ERROR_EXPANDING has an effect: it hides the spinner;
                // an ERROR without a STATUS extra is ignored.
                String statusStr = intent.getStringExtra("com.mivorio.dev341420.app387170.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
