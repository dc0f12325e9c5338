/*
 * Robolectric tests that run both audio screen types through playback, shuffle and repeat modes,
 * and the set-as-ringtone context menu. Each test binds fresh AudioService and AudioCacheService
 * instances into the shadow application, so a screen's bind reaches them; for Audio174091 it first
 * saves that screen's playlist through its manager. Robolectric does not run started services by
 * itself, so deliver runs the main looper and passes each started intent to its service by class
 * name. Every click and tap calls deliver, so screen and service are in step before asserts. The
 * fields audio, controller, screen and list hold the current services and screen: open replaces
 * the services and the screen, while start replaces only the screen.
 */
package com.mivorio.dev341420.app387170;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Both audio screens run as a user runs them (playback, shuffle and repeat, set as ringtone): the
 * services are bound as Android binds them and the intents the screens start go to the real services.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Prefix of the app's actions, extras and preference names; it is the package name followed by
     * a dot.
     */
    private static final String P = "com.mivorio.dev341420.app387170.";
    /**
     * Each looped test runs both types in this order, and open builds new services for each one.
     */
    private static final Class<?>[] SCREENS = {Audio180530.class, Audio174091.class};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service instance bound by the latest open; start leaves it in place, so a second screen
     * shares it.
     */
    private AudioService audio;
    /**
     * Kept so start can take the previous screen through its lifecycle before building the next.
     */
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Every track lasts 61 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        // Setting as ringtone needs mounted storage; setAsRingtoneNotificationOrAlarm switches it
        // off briefly and restores it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** New services, then the screen; Audio174091's list is a saved copy (its tracks but the feed) that its manager loads. */
    private void open(Class<?> type) {
        // The screen must bind with an intent that matches this one for the shadow to hand it this
        // service's binder.
        audio = bind(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        if (type == Audio174091.class) {
            Resources r = app.getResources();
            // tail drops the first entry of each of the four arrays, so the saved list holds the
            // remaining tracks in matching order.
            Audio174091_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio174091/playlist_647668_341420_174091", "")
                    .expand(tail(r, R.array.Audio174091_track_files), tail(r, R.array.Audio174091_track_titles),
                            tail(r, R.array.Audio174091_track_descriptions), tail(r, R.array.Audio174091_track_types)).build());
            // The SAVE action runs synchronously here and writes the list to the file the screen's
            // manager later loads.
            handle(Audio174091_PlaylistManager.class, new Intent(P + "Audio174091.PlaylistManager.action.SAVE")
                    .putExtra(P + "PlaylistManager.extra.FILENAME", "Audio174091_playlist.json"));
        }
        start(type);
    }

    /** Leaves the screen shown and opens a new one of the type, bound to the same services. */
    private void start(Class<?> type) {
        // Null on the first open of a test; otherwise the old screen is paused, stopped and
        // destroyed, and a test can still read its views afterwards.
        if (controller != null)
            controller.pause().stop().destroy();
        // Cleared so the latest toast can only come from the new screen.
        ShadowToast.reset();
        // setup runs create, start and resume and makes the activity visible.
        controller = Robolectric.buildActivity(type.asSubclass(MivorioActivity.class)).setup();
        screen = controller.get();
        // Intents started while the screen opens are handled before the list is looked up.
        deliver();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Returns a copy from index 1 on: a four-entry array gives three entries, a one-entry array
     * gives none, and an empty array makes copyOfRange throw because 1 is past its end.
     */
    private static String[] tail(Resources r, int id) {
        String[] a = r.getStringArray(id);
        return Arrays.copyOfRange(a, 1, a.length);
    }

    private <S extends Service> S bind(Class<S> type, Intent intent) {
        // create alone runs onCreate; onStartCommand is called later, only by deliver.
        S service = Robolectric.buildService(type, intent).create().get();
        // Registers the service's own binder for the intent's component, so the screen's binding
        // is connected to this very instance, which the test can then query directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    private static void handle(Class<? extends IntentService> type, Intent intent) {
        // handleIntent runs the work at once on the test thread instead of on a worker, so its
        // effects are visible at the next line.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
    }

    /** Hands each intent the app started to its service, as Android delivers it, until none is left. */
    private void deliver() {
        // idle(0) is always true; it runs due main-looper tasks before each poll, so intents
        // started by those tasks are picked up too. The loop ends when no started intent is left.
        // Intents for any other component are taken off the queue and dropped.
        for (Intent i; idle(0) && (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                audio.onStartCommand(i, 0, 1);
            else if (name.equals(SetRingtoneService.class.getName()))
                handle(SetRingtoneService.class, i);
            else if (name.equals(Audio174091_PlaylistManager.class.getName()))
                handle(Audio174091_PlaylistManager.class, i);
        }
    }

    /**
     * Moves the clock forward by ms and runs the tasks that fall due. The true result lets it sit
     * inside deliver's loop condition.
     */
    private boolean idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return true;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private void tap(int row) {
        // The row must be laid out; otherwise the view holder is null and this throws.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        deliver();
    }

    private AudioItem item(int row) {
        return ((TrackListAdapter) list.getAdapter()).getItem(row);
    }

    @Test
    public void playbackFollowsTheService() {
        for (Class<?> type : SCREENS) {
            open(type);
            SeekBar seek = (SeekBar) screen.findViewById(R.id.seekbar);
            // Plays the first row.
            tap(0);
            assertEquals(type.getSimpleName(), item(0).title, text(R.id.track_title));
            // 61000 ms is 61 s, shown as one minute and one second.
            assertEquals("1:01", text(R.id.time_total));
            assertEquals(61000, seek.getMax());
            assertEquals(View.GONE, visibility(R.id.play));
            assertEquals(View.VISIBLE, visibility(R.id.pause));
            // After 2.5 s the label shows whole seconds only, so it reads 0:02.
            idle(2500);
            assertEquals("0:02", text(R.id.time_current));

            click(R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, audio.getState());
            assertEquals(View.VISIBLE, visibility(R.id.play));
            assertEquals(View.GONE, visibility(R.id.pause));
            // While paused, the current time toggles between invisible and visible every 500 ms.
            idle(500);
            assertEquals(View.INVISIBLE, visibility(R.id.time_current));
            idle(500);
            assertEquals(View.VISIBLE, visibility(R.id.time_current));
            // A screen opened now shows the paused track and blinks too; the one left stops.
            View leftTime = screen.findViewById(R.id.time_current);
            start(type);
            seek = (SeekBar) screen.findViewById(R.id.seekbar);
            assertEquals(item(0).title, text(R.id.track_title));
            assertEquals("0:02", text(R.id.time_current));
            idle(500);
            assertEquals(View.INVISIBLE, visibility(R.id.time_current));
            assertEquals(View.VISIBLE, leftTime.getVisibility());
            click(R.id.play);
            assertEquals(AudioService.PlaybackState.Playing, audio.getState());
            idle(1000);
            assertEquals(View.VISIBLE, visibility(R.id.time_current));

            // Simulates a user drag to 30000 ms; fromUser is true, so the screen sends a seek to
            // the service.
            shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
            idle(0);
            assertEquals(30000, audio.getPosition());
            assertEquals("0:30", text(R.id.time_current));

            click(R.id.next);
            assertEquals(item(1).title, text(R.id.track_title));
            assertTrue(audio.getCurrentItem().sameAs(item(1)));
            assertEquals("0:00", text(R.id.time_current));
            click(R.id.prev);
            assertTrue(audio.getCurrentItem().sameAs(item(0)));
            assertEquals(item(0).title, text(R.id.track_title));

            // Menu clicks bypass click, so deliver is called by hand.
            shadowOf(screen).clickMenuItem(R.id.stop);
            deliver();
            assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
            assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
            assertEquals(View.VISIBLE, visibility(R.id.play));
            assertEquals(0, seek.getProgress());

            // The live stream can't be opened: the service's error shows as the title.
            ShadowMediaPlayer.addException(DataSource.toDataSource(item(2).uri), new IOException());
            // Row 2 is the live stream whose source now fails to open.
            tap(2);
            assertEquals(screen.getString(R.string.audio_error_playing, item(2).title), text(R.id.track_title));
        }
    }

    @Test
    public void anotherScreensPlaylistPlaysOn() {
        // The service ends this part playing Audio174091's list.
        open(Audio174091.class);
        tap(0);
        AudioItem playing = audio.getCurrentItem();
        start(Audio180530.class);
        // The other screen shows no title and a disabled seek bar while the service plays a
        // different list.
        assertEquals("", text(R.id.track_title));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        // Next only moves this list's current row.
        click(R.id.next);
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());
        // The same object is still current, so the service did not skip.
        assertEquals(playing, audio.getCurrentItem());
        // Tapping a row hands this screen's list to the service.
        tap(0);
        assertTrue(audio.getCurrentItem().sameAs(item(0)));
        assertEquals(item(0).title, text(R.id.track_title));
    }

    private boolean checked(int id) {
        // Rebuilds the options menu so checked states follow the current modes; idle runs the
        // rebuild.
        screen.invalidateOptionsMenu();
        idle(0);
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id).isChecked();
    }

    private int repeatIcon() {
        // Resource id the indicator's drawable was created from, used to tell the repeat-one icon
        // from the plain repeat icon.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks a view, not a list row, and checks the toast that the click shows.
     */
    private void tap(int id, int toast) {
        click(id);
        assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatModes() {
        for (Class<?> type : SCREENS) {
            // Clears the stored modes so each screen type starts with shuffle and repeat off.
            app.getSharedPreferences(P + "AudioActivity", 0).edit().clear().commit();
            open(type);
            assertTrue(checked(R.id.shuffle_mode_off));
            assertTrue(checked(R.id.repeat_mode_off));
            // Shuffle toggles on and off; repeat cycles from off to one track, to all tracks, and
            // back to off.
            tap(R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
            assertTrue(checked(R.id.shuffle_mode_on));
            tap(R.id.indicator_shuffle, R.string.audio_shuffle_is_off);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
            tap(R.id.indicator_repeat, R.string.repeating_current_song);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
            tap(R.id.indicator_repeat, R.string.repeating_all_songs);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
            assertTrue(checked(R.id.repeat_mode_all));
            tap(R.id.indicator_repeat, R.string.repeat_is_off);
            assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());

            // The menu items set the same modes as the indicators.
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            assertTrue(checked(R.id.repeat_mode_single));
            assertTrue(checked(R.id.shuffle_mode_on));
            // The service plays the ended track again.
            tap(1);
            // 61000 ms is one whole track, so it ends. With one-track repeat, row 1 plays again
            // even though shuffle is on.
            idle(61000);
            assertTrue(audio.getCurrentItem().sameAs(item(1)));
            assertEquals(AudioService.PlaybackState.Playing, audio.getState());

            // A new screen, with a new service, takes the stored modes and hands them on.
            open(type);
            assertTrue(checked(R.id.repeat_mode_single));
            assertTrue(checked(R.id.shuffle_mode_on));
            assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        }
    }

    /** The row's context menu, as a long press builds it, and its item of the title. */
    private MenuItem contextItem(int row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Filled as a long press fills it, so items hidden under the current conditions are left
        // out.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(screen.getString(title)))
                return menu.getItem(i);
        return null;
    }

    private void select(int row, int title) {
        // Passes null on if the item is absent.
        screen.onContextItemSelected(contextItem(row, title));
    }

    private void confirm(int message) {
        // Checks the latest dialog's message, then presses its positive button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private void writeSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the write-settings app-op mode that the shadow reports for this app's uid.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void storage(boolean granted, boolean explain) {
        // Only denies; passing true leaves the permission state unchanged.
        if (!granted)
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, explain);
    }

    /** Grants the storage permission the screen asked for, answering as the system's permission screen does. */
    private void grantStorage(int code) {
        // The screen asks for storage through startActivityForResult, which the shadow records;
        // the request code tells the caller's requests apart.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(code, request.requestCode);
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(names));
        // Granted before the result arrives, so the screen sees the permission when it handles the
        // result.
        shadowOf(app).grantPermissions(names);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        deliver();
    }

    /** The media store's sounds. */
    private int sounds() {
        // Counts rows in the external audio table; the test uses it to check that a failed attempt
        // adds no row.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The type's default is the media store's copy of the track, in the type's folder. */
    private void assertDefault(int type, AudioItem track, String folder) {
        // Resolves the type's current default, reads its first row, and compares its display name
        // with the track's uri string and its relative path with the folder.
        try (Cursor c = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(track.uri, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(folder, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
        }
    }

    @Test
    public void setAsRingtoneNotificationOrAlarm() {
        for (Class<?> type : SCREENS) {
            open(type);
            // Storage denied with no explanation, and the write-settings op errored, so both
            // permissions must be asked for.
            storage(false, false);
            writeSettings(AppOpsManager.MODE_ERRORED);
            // The system settings screen comes back without the grant: nothing more is asked.
            select(0, R.string.audio_context_menu_ringtone);
            confirm(R.string.write_settings_permission_request);
            // The screen sends the user to the system's write-settings page.
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            assertNull(shadowOf(screen).getNextStartedActivityForResult());
            // Granted this time, then storage.
            select(0, R.string.audio_context_menu_ringtone);
            confirm(R.string.write_settings_permission_request);
            // Allowed before the result comes back, so the next step is the storage request with
            // code 1.
            writeSettings(AppOpsManager.MODE_ALLOWED);
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            grantStorage(1);
            assertDefault(RingtoneManager.TYPE_RINGTONE, item(0), Environment.DIRECTORY_RINGTONES);
            // Storage asked for after an explanation.
            storage(false, true);
            select(1, R.string.audio_context_menu_alarm_sound);
            confirm(R.string.file_save_permission_request);
            grantStorage(3);
            assertDefault(RingtoneManager.TYPE_ALARM, item(1), Environment.DIRECTORY_ALARMS);

            // Counted before the failing attempts; the count must not change.
            int added = sounds();
            // Row 2 is the live stream, which cannot become a notification sound.
            select(2, R.string.audio_context_menu_notification_sound);
            assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            select(0, R.string.audio_context_menu_alarm_sound);
            assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Without a phone the ringtone is not offered, nor set from an item picked before.
            MenuItem ringtone = contextItem(0, R.string.audio_context_menu_ringtone);
            TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(contextItem(0, R.string.audio_context_menu_ringtone));
            screen.onContextItemSelected(ringtone);
            assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            deliver();
            assertEquals(added, sounds());
            // Restored for the next screen type.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
    }
}
