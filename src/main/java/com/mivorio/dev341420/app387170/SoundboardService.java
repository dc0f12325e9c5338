package com.mivorio.dev341420.app387170;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays sounds through AudioService by turning start intents into playback calls. onStartCommand
 * matches the intent action against the five action getters and three soundboard-only action
 * strings, and calls the matching method. play restarts a sound that is already playing before
 * delegating to the base play. onPrepared marks playback as Playing and shows a notification.
 * onFinish asks for audio focus again if it was lost. The playback and track hooks are left empty.
 */
public class SoundboardService extends AudioService {

	public IBinder onBind(Intent intent) {
		// Bound clients get a binder that wraps this service instance.
		return new ServiceBinder<SoundboardService>(this);
	}

	protected void onPlaybackStarted() {
	}

	protected void onPlaybackReset() {
	}

	protected void onPlaybackEnded() {
	}

	protected void onPlaybackError() {
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// equals is called on the constant strings, so a null action matches nothing and the
			// intent is ignored.
			if (getPlayAction().equals(action))
				play(intent);
			else if (getPauseAction().equals(action))
				pause(true);
			else if (getSkipAction().equals(action))
				skip();
			else if (getStopAction().equals(action))
				stop();
			else if (getRewindAction().equals(action))
				rewind();

			else if ("com.mivorio.dev341420.app387170.soundboard.action.URL".equals(action))
				handleUrl(intent);
			else if ("com.mivorio.dev341420.app387170.soundboard.action.PAUSE_IF_PLAYING".equals(action))
				pauseIfPlaying();
			else if ("com.mivorio.dev341420.app387170.soundboard.action.PLAY_IF_PAUSED".equals(action))
				playIfPaused(intent);
		}
		// START_NOT_STICKY tells the system not to recreate the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	void play(Intent intent) {
		// Restart the current sound from the beginning if it is already playing
		if (state == AudioService.PlaybackState.Playing) {
			// The seek happens only when the player reports SEEK_TO support; either way
			// super.play(intent) runs next.
			if (player != null && player.isSupported(PlayerControl.Operation.SEEK_TO))
				player.seekTo(0);
		}
		super.play(intent);
	}

	int getPlayerKind() {
		return 1;
	}

	int getRecordKind() {
		return 2;
	}

	public void onPrepared(MediaPlayer mp) {
		setState(AudioService.PlaybackState.Playing);
		// For a title "Bell", the notification reads "Bell (" plus the playing string plus ")".
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		showNotification();
	}

	public String getPlayAction() {
		return "com.mivorio.dev341420.app387170.soundboard.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivorio.dev341420.app387170.soundboard.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivorio.dev341420.app387170.soundboard.action.STOP";
	}

	public String getSkipAction() {
		return "com.mivorio.dev341420.app387170.soundboard.action.SKIP";
	}

	public String getRewindAction() {
		return "com.mivorio.dev341420.app387170.soundboard.action.REWIND";
	}

	protected void onUrlChanged(String url) {

	}

	protected void onTrackChanged(String title, long duration) {

	}
	
	void onFinish() {
		// Focus is requested only when it isn't already held and a focus helper exists, and
		// focusState changes only if the request succeeds.
		if (focusState != AudioService.FocusState.Focused && focus != null && focus.requestFocus(AudioManager.STREAM_MUSIC)) {
			focusState = AudioService.FocusState.Focused;
		}
	}
}
