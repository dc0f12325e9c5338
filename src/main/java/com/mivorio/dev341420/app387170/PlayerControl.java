/*
 * Wraps one MediaPlayer for the audio service. The service sets the data source and calls
 * prepareAsync, and the prepared callback marks the player ready before passing on to the service.
 * Completion and errors go straight to the service, and seek and pause are refused for live
 * streams.
 */
package com.mivorio.dev341420.app387170;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The MediaPlayer of one track; a live stream can neither seek nor pause.
 */
final class PlayerControl implements MediaPlayer.OnPreparedListener {

    enum Operation { SEEK_TO, PAUSE }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    private final boolean live;
    private boolean prepared;

    PlayerControl(AudioService service, boolean live) {
        this.service = service;
        this.live = live;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        // The service handles completion and errors itself, so it must implement both MediaPlayer
        // listener interfaces.
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    boolean isSupported(Operation operation) {
        // The operation is not looked at: for a live player every operation is unsupported, for
        // any other all are.
        return !live;
    }

    void setDataSource(String uri) throws IOException {
        mediaPlayer.setDataSource(uri);
    }

    void setDataSource(AssetFileDescriptor fd) throws IOException {
        mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    /** Marks the player prepared before the service hears of it. */
    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        service.onPrepared(mp);
    }

    boolean isPrepared() {
        return prepared;
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    int getDuration() {
        return mediaPlayer.getDuration();
    }

    void release() {
        // Cleared before release so isPrepared() reports false for a released player.
        prepared = false;
        mediaPlayer.release();
    }
}
