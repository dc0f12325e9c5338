/*
 * Wraps AudioManager's focus calls for one AudioService. It registers itself as the change
 * listener, so the same object is passed to both request and abandon. Any kind of focus loss,
 * including a duckable one, marks the service unfocused and pauses it. A gain is ignored, so
 * playback never resumes by itself.
 */
package com.mivorio.dev341420.app387170;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons the audio focus for an AudioService; a loss pauses what plays.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(Context context, AudioService service) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            service.focusState = AudioService.FocusState.NoFocus;
            service.pauseIfPlaying();
        }
    }
}
