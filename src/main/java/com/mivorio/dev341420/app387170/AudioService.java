/*
 * Keeps one PlayerControl for the current AudioItem and walks a Playlist. play decides between
 * loading and resuming, load releases any old player and prepares the new source asynchronously,
 * and onPrepared seeks and switches to Playing, the step that calls player.start. Every state
 * change goes through setState, which mirrors the state into the playlist and broadcasts
 * STATE_CHANGED. release drops the player, the foreground notification and the audio focus
 * together, and stop, onError and onDestroy all use it. The protected on... hooks are empty here
 * and are called at fixed points.
 */
package com.mivorio.dev341420.app387170;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist (assets, remote files, live streams) with MediaPlayer and tells
 * the screens through broadcasts. The screens bind it with audio.action.START and send it the
 * play, pause, stop, skip and previous actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum FocusState { NoFocus, Focused }

    private static final String PREFIX = "com.mivorio.dev341420.app387170.";
    private static final String CHANNEL_ID = "audio";

    /**
     * Assigned only through setState in this class, so the playlist copy and the STATE_CHANGED
     * broadcast stay in step.
     */
    PlaybackState state = PlaybackState.Stopped;
    PlayerControl player;
    AudioFocusHelper focus;
    /**
     * Set to NoFocus by AudioFocusHelper on a loss and by abandonFocus. load asks for focus again
     * only while it is not Focused.
     */
    FocusState focusState = FocusState.NoFocus;
    /** Where the next prepared track starts (ms) when resuming; reset to 0 once used. */
    int startPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True by default, so onPrepared seeks to a positive startPosition.
     */
    private boolean resuming = true;
    private Notification notification;
    /**
     * True between showNotification and release. updateNotification re-posts only while it is set.
     */
    private boolean foreground;

    @Override
    public void onCreate() {
        super.onCreate();
        focus = new AudioFocusHelper(this, this);
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Each action is matched against its full prefixed string, and an unknown action is
            // ignored.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (getActionPrevious().equals(action) && playlist != null) {
                playlist.moveToPrevious();
                play(intent);
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    public String getActionPrevious() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** The item playing goes on; the new playlist takes effect with the next track. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** false: the next prepared track starts at startPosition without seeking to a kept offset. */
    void setResuming(boolean resuming) {
        this.resuming = resuming;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isPrepared() {
        return player != null && player.isPrepared();
    }

    /** The service plays no cached files: every track but an asset comes from its URL. */
    boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return currentItem != null && state != PlaybackState.Stopped ? currentItem.title : "";
    }

    String getTitle() {
        return currentItem != null && currentItem.title.length() > 0
                ? currentItem.title : getString(R.string.app_name);
    }

    int getPosition() {
        // Returns -1 while no prepared player exists, for example during Preparing or after stop.
        return isPrepared() ? player.getPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int ms) {
        // Without a prepared, seekable player the offset is kept for the next prepared track. For
        // example, seekTo(30000) during Preparing starts that track at 30 s while resuming is
        // true.
        if (isPrepared() && player.isSupported(PlayerControl.Operation.SEEK_TO)) {
            player.seekTo(ms);
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        } else {
            startPosition = ms;
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    int getPlayerKind() {
        return 0;
    }

    int getRecordKind() {
        // Used as the notification id by both startForeground and notify, so both act on the same
        // notification.
        return 1;
    }

    /**
     * Plays the TRACK_INDEX track (default: the current one). A paused item resumes, a playing or
     * preparing one goes on; any other item is loaded.
     */
    void play(Intent intent) {
        AudioItem item = currentItem;
        if (playlist != null) {
            // When TRACK_INDEX is missing, the current index is passed back, so a plain PLAY keeps
            // the playlist position.
            playlist.setCurrentIndex(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX",
                    playlist.getCurrentIndex()));
            item = playlist.getCurrent();
        }
        if (item == null) {
            return;
        }
        // A different track (by uri and title) or a Stopped service reloads. The same track while
        // Preparing or Playing falls through, and nothing happens.
        if (!AudioItem.sameTrack(item, currentItem) || state == PlaybackState.Stopped) {
            load(item);
        } else if (state == PlaybackState.Paused) {
            // setState(Playing) resumes the paused player through its call to player.start.
            setState(PlaybackState.Playing);
            updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            showNotification();
        }
    }

    /** Loads the item, an asset from the playlist's folder or else its URL, and prepares it. */
    private void load(AudioItem item) {
        // If focus is refused, loading still goes on and focusState stays NoFocus.
        if (focusState != FocusState.Focused && focus.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
        // Only one player exists at a time, and the old one is released before currentItem is
        // replaced.
        if (player != null) {
            player.release();
        }
        currentItem = item;
        // The stream flag is given at creation. pause and seekTo later ask the player through
        // isSupported which operations it allows.
        player = new PlayerControl(this, item.source.isStream());
        try {
            if (item.isAsset()) {
                // Assets are opened under the playlist's folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3". Without a playlist, the uri is the asset path itself.
                String folder = playlist != null ? playlist.folder + "/" : "";
                AssetFileDescriptor fd = getAssets().openFd(folder + item.uri);
                player.setDataSource(fd);
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // A source that cannot be opened takes the player-error path: release, Stopped and an
            // ERROR broadcast, with a null MediaPlayer.
            onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        // Preparing is broadcast before prepareAsync. The now-playing text is the raw title, which
        // is empty for a URL from handleUrl.
        setState(PlaybackState.Preparing);
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.title));
        onUrlChanged(item.uri);
        // Returns at once, and the track starts only when onPrepared runs.
        player.prepareAsync();
    }

    void pause(boolean byUser) {
        if (state == PlaybackState.Playing) {
            // A live stream can't pause: it stops.
            if (!player.isSupported(PlayerControl.Operation.PAUSE)) {
                stop();
                return;
            }
            player.pause();
            setState(PlaybackState.Paused);
            // The text loses its playing suffix, but the notification stays in the foreground
            // while paused.
            updateNotification(getTitle());
        }
    }

    void skip() {
        // A false moveToNext or a null current item stops playback instead of loading.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)
                && playlist.getCurrent() != null) {
            load(playlist.getCurrent());
        } else {
            stop();
        }
    }

    void stop() {
        release();
        setState(PlaybackState.Stopped);
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", ""));
        onPlaybackReset();
    }

    /** Restarts the current track from 0. */
    void rewind() {
        if (currentItem != null) {
            load(currentItem);
        }
    }

    /** Plays the single URL of the intent's data. */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // The playlist is dropped, so the URL plays as an untitled FILE and onCompletion stops
            // after it.
            playlist = null;
            load(new AudioItem(url, "", "", AudioItem.Source.FILE));
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            // Also the path a focus loss takes, through AudioFocusHelper.
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            play(intent);
        }
    }

    /** Entering Playing starts the prepared player. */
    void setState(PlaybackState s) {
        state = s;
        if (playlist != null) {
            playlist.playerState = s;
        }
        // start runs before the broadcast, so receivers of Playing see a started player.
        if (s == PlaybackState.Playing && isPrepared()) {
            player.start();
        }
        // CURRENT_ITEM is the AudioItem as a Parcelable and is null before the first load.
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", s.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", getPlayerKind())
                .putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
        if (s == PlaybackState.Playing) {
            onPlaybackStarted();
        }
    }

    public void onPrepared(MediaPlayer mp) {
        // The seek happens before setState(Playing) starts the player. For example, startPosition
        // 45000 begins playback at 45 s.
        if (resuming && startPosition > 0 && player.isSupported(PlayerControl.Operation.SEEK_TO)) {
            player.seekTo(startPosition);
        }
        // Cleared even when not applied, so an offset never carries over to a later track.
        startPosition = 0;
        setState(PlaybackState.Playing);
        onTrackChanged(getTitle(), player.getDuration());
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    /** The next track by the playlist's repeat and shuffle modes, or a stop at the end. */
    public void onCompletion(MediaPlayer mp) {
        onPlaybackEnded();
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC)
                && playlist.getCurrent() != null) {
            load(playlist.getCurrent());
        } else {
            stop();
            onFinish();
        }
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        setState(PlaybackState.Stopped);
        // The message names the track through getTitle, which falls back to the app name for an
        // untitled item.
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.audio_error_playing, getTitle())));
        onPlaybackError();
        // Returning true tells MediaPlayer the error is handled, so it does not go on to call
        // onCompletion.
        return true;
    }

    void onFinish() {
        abandonFocus();
    }

    /** The ongoing notification; it opens the playlist's activity when the playlist names one. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android O a channel is required. Creating it again with the same id on each update
        // is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        if (playlist != null && playlist.tag != null) {
            // playlist.tag is taken as the class name of an activity in this app.
            Intent intent = new Intent().setClassName(this, playlist.tag);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        notification = builder.build();
        // Before showNotification, the notification is only built and kept, and startForeground
        // posts it later.
        if (foreground) {
            manager.notify(getRecordKind(), notification);
        }
    }

    void showNotification() {
        startForeground(getRecordKind(), notification);
        foreground = true;
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackReset() {
    }

    protected void onPlaybackEnded() {
    }

    protected void onPlaybackError() {
    }

    protected void onUrlChanged(String url) {
    }

    protected void onTrackChanged(String title, long durationMs) {
    }

    /** Releases the player, the notification and the audio focus. */
    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (foreground) {
            // true also removes the notification.
            stopForeground(true);
            foreground = false;
        }
        abandonFocus();
    }

    private void abandonFocus() {
        if (focus != null) {
            focus.abandonFocus();
        }
        // Reset even when focus is null, so the next load asks for focus again.
        focusState = FocusState.NoFocus;
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast gets CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        sendBroadcast(intent);
    }
}
