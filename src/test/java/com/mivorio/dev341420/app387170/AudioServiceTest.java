/*
 * Robolectric tests that drive AudioService and SoundboardService through start commands and
 * record every broadcast they send. A receiver registered in setUp appends each state, position,
 * text, track and error broadcast to sent, and last reads back the latest one of a given action.
 * bind makes a new service, reaches its instance through its binder and gives it Audio180530's
 * list; command then starts it with an action from the service's getters and runs the main looper
 * so its broadcasts arrive. Every track lasts 1000 ms, so elapse(1000) plays one to its end. The
 * last test checks that the no-ad interstitial helper runs its action once for each timing.
 */
package com.mivorio.dev341420.app387170;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev341420.app387170.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast in arrival order, kept across binds within a test; JUnit makes a new
     * instance per test, so each test starts empty.
     */
    private final List<Intent> sent = new ArrayList<>();
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    /**
     * Raised by one for each command and never reset within a test.
     */
    private int startId;

    @Before
    public void setUp() {
        // Every track the host plays lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String action : new String[] {"POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + action);
        // With the default category in the filter, broadcasts that carry it still match; those
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
    }

    /** Binds the service as the screens do and hands it the Audio180530 list: two tones and a live stream. */
    private Playlist bind(Class<? extends AudioService> type) {
        Intent start = new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(type, start).create().bind();
        // The binder's reference leads to the service instance itself, so the test can call its
        // methods directly.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).reference.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // Key and tag are set before addTracks builds the list.
        expander.key = "Audio180530/playlist_647668_341420_180530";
        expander.tag = P + "Audio180530";
        Playlist playlist = expander.addTracks(app, R.array.Audio180530_track_files, R.array.Audio180530_track_titles,
                R.array.Audio180530_track_descriptions, R.array.Audio180530_track_types).build();
        service.setPlaylist(playlist);
        return playlist;
    }

    private void command(String action, Intent intent) {
        // Sets the action on the intent, starts the service with the next start id, and runs the
        // looper so queued broadcasts arrive.
        controller.withIntent(intent.setAction(action)).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        command(service.getPlayAction(), new Intent().putExtra(P + "extra.TRACK_INDEX", index));
    }

    private void elapse(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent last(String action) {
        // Stays null when no broadcast of that action was received.
        Intent found = null;
        for (Intent intent : sent)
            if (intent.getAction().equals(P + "broadcast." + action))
                found = intent;
        return found;
    }

    private String lastState() {
        return last("STATE_CHANGED").getStringExtra(P + "extra.STATE");
    }

    @Test
    public void playsPausesResumesSeeksMovesAndStops() {
        Playlist playlist = bind(AudioService.class);
        // With awaitingItem set, the registered receiver records the item paused first as
        // pendingItem.
        InterstitialHelperBase.awaitingItem = true;
        InterstitialHelperBase.registerStateReceiver(app);

        play(0);
        // The first broadcast of the test reports Preparing, before the later Playing.
        assertEquals("Preparing", sent.get(0).getStringExtra(P + "extra.STATE"));
        assertEquals("Playing", lastState());
        AudioItem first = last("STATE_CHANGED").getParcelableExtra(P + "extra.CURRENT_ITEM");
        assertTrue(first.sameAs(playlist.get(0)));
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(1000, service.getDuration());
        assertTrue(shadowOf(service).getLastForegroundNotification().extras
                .getString("android.text").endsWith("(playing)"));

        // 300 ms played before the pause; 300 more while paused leave the position at 300.
        elapse(300);
        command(service.getPauseAction(), new Intent());
        assertEquals("Paused", lastState());
        assertTrue(InterstitialHelperBase.pendingItem.sameAs(playlist.get(0)));
        elapse(300);
        assertEquals(300, service.getPosition());
        // Play on the paused track resumes it, so the position stays at 300 instead of returning
        // to 0.
        play(0);
        assertEquals("Playing", lastState());
        assertEquals(300, service.getPosition());

        service.seekTo(100);
        // The looper run delivers the position broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(100, service.getPosition());

        command(service.getSkipAction(), new Intent());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.getCurrentItem().sameAs(playlist.get(1)));
        assertEquals("Playing", lastState());
        // A lost focus pauses; the receiver keeps the first paused item only.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paused", lastState());
        assertTrue(InterstitialHelperBase.pendingItem.sameAs(playlist.get(0)));
        command(service.getActionPrevious(), new Intent());
        assertTrue(service.getCurrentItem().sameAs(playlist.get(0)));
        assertEquals("Playing", lastState());

        command(service.getStopAction(), new Intent());
        assertEquals("Stopped", lastState());
        assertEquals("", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // The position reads -1 once stopped.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        InterstitialHelperBase.unregisterStateReceiver(app);
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        // states and next follow the order of values(): after track 2, the last one, ends, the
        // first mode stops on it, the second plays it again and the third wraps to index 0.
        String[] states = {"Stopped", "Playing", "Playing"};
        int[] next = {2, 2, 0};
        for (int i = 0; i < modes.length; i++) {
            Playlist playlist = bind(AudioService.class);
            service.setRepeatMode(modes[i]);
            play(2);
            // 1000 ms is one whole track.
            elapse(1000);
            assertEquals(modes[i].name(), states[i], lastState());
            assertEquals(modes[i].name(), next[i], playlist.getCurrentIndex());
        }
        // From the first track the next one plays whatever the mode.
        Playlist playlist = bind(AudioService.class);
        play(0);
        elapse(1000);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
    }

    @Test
    public void soundboardRestartsPausesAndResumes() {
        bind(SoundboardService.class);
        // The URL action plays the intent's data, and the broadcast reports player type 1.
        command(P + "soundboard.action.URL", new Intent().setData(Uri.parse("http://127.0.0.1/bell.mp3")));
        assertEquals("Playing", lastState());
        assertEquals(1, last("STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", 0));

        elapse(400);
        // 400 ms into playback, PLAY restarts from position 0.
        command(P + "soundboard.action.PLAY", new Intent());
        assertEquals(0, service.getPosition());
        assertEquals("Playing", lastState());

        // The conditional actions change the state only when it differs: PLAY_IF_PAUSED does
        // nothing while playing, and a second PAUSE_IF_PLAYING leaves it paused.
        command(P + "soundboard.action.PLAY_IF_PAUSED", new Intent());
        assertEquals("Playing", lastState());
        command(P + "soundboard.action.PAUSE_IF_PLAYING", new Intent());
        assertEquals("Paused", lastState());
        command(P + "soundboard.action.PAUSE_IF_PLAYING", new Intent());
        assertEquals("Paused", lastState());
        command(P + "soundboard.action.PLAY_IF_PAUSED", new Intent());
        assertEquals("Playing", lastState());

        // A source that can't be opened stops with an error.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/gone.mp3"), new IOException());
        command(P + "soundboard.action.URL", new Intent().setData(Uri.parse("http://127.0.0.1/gone.mp3")));
        assertEquals("Stopped", lastState());
        assertNotNull(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void interstitialActionRunsOnceForEachTiming() {
        int[] timings = {InterstitialActionTiming.BEFORE_SHOW, InterstitialActionTiming.AFTER_SHOW,
                InterstitialActionTiming.ON_DISMISS, InterstitialActionTiming.ON_DISMISS_OR_FAIL};
        for (int timing : timings) {
            // A one-element array, so the lambda can count runs.
            int[] runs = {0};
            NoAdInterstitialHelper helper = new NoAdInterstitialHelper(timing);
            // The activity is only built, never started; it is there to satisfy show's parameter.
            helper.show(Robolectric.buildActivity(android.app.Activity.class).get(), () -> runs[0]++);
            // Dismissal and failure are both signalled, yet each timing must run the action
            // exactly once.
            helper.onAdDismissed();
            helper.onAdFailed();
            assertEquals(1, runs[0]);
        }
    }
}
