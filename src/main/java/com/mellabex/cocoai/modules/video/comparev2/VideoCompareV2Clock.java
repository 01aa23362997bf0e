package com.mellabex.cocoai.modules.video.comparev2;

import android.os.SystemClock;

/**
 * The playback position shared by the main and decoder threads. It follows the audio player when
 * one is set (and drives its play, pause and seek), otherwise the wall clock from the last start.
 */
final class VideoCompareV2Clock {
    private VideoCompareV2AudioPlayer audioPlayer;
    private boolean running;
    private long positionUs;
    private long startedAtNs;

    synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        startedAtNs = SystemClock.elapsedRealtimeNanos();
        if (audioPlayer != null) {
            audioPlayer.play();
        }
    }

    synchronized void pause() {
        if (!running) {
            return;
        }
        positionUs = getPositionUs();
        running = false;
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
    }

    /** Stops at zero and drops the audio player, which the caller releases. */
    synchronized void reset() {
        running = false;
        positionUs = 0L;
        audioPlayer = null;
    }

    synchronized void seekTo(long us) {
        positionUs = Math.max(0L, us);
        startedAtNs = SystemClock.elapsedRealtimeNanos();
        if (audioPlayer != null) {
            audioPlayer.seekTo(positionUs);
        }
    }

    synchronized long getPositionUs() {
        if (!running) {
            return positionUs;
        }
        if (audioPlayer != null) {
            return audioPlayer.getPositionUs();
        }
        return positionUs + (SystemClock.elapsedRealtimeNanos() - startedAtNs) / 1_000L;
    }

    synchronized boolean isRunning() {
        return running;
    }

    synchronized void setAudioPlayer(VideoCompareV2AudioPlayer player) {
        if (running) {
            // Carries the position over to the new time source.
            positionUs = getPositionUs();
            startedAtNs = SystemClock.elapsedRealtimeNanos();
        }
        audioPlayer = player;
        if (player != null) {
            player.seekTo(positionUs);
            if (running) {
                player.play();
            }
        }
    }
}
