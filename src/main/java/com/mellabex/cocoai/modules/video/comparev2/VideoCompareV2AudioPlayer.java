/*
 * Plays only the audio of the result source, held paused until play is called, with its volume set
 * by muted. Calls from other threads reach the player through runOnMain. While the player is
 * playing, a sampler on the main thread records its position every 50 ms, together with a
 * timestamp. getPositionUs extends that pair with elapsed time, and seekTo overwrites the pair at
 * once so the clock jumps before the seek finishes. After release, sampling stops and the player
 * is freed once.
 */
package com.mellabex.cocoai.modules.video.comparev2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.facebook.react.uimanager.ThemedReactContext;

/**
 * Plays the result file's audio (video disabled) with a Media3 ExoPlayer on the main thread. The
 * clock follows it through getPositionUs, which any thread may call: it extrapolates the last
 * position sampled on the main thread while the player is playing.
 */
final class VideoCompareV2AudioPlayer {
    /** Called on the main thread. */
    interface Listener {
        void onAudioReady();

        void onAudioEnded();

        void onAudioError(PlaybackException error);
    }

    /**
     * Between samples the position is extrapolated, so any drift from the player builds up over at
     * most this interval.
     */
    private static final long SAMPLE_INTERVAL_MS = 50L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExoPlayer player;
    private final Listener listener;
    /**
     * Volatile because seekTo writes it from any thread and getPositionUs reads it from any
     * thread.
     */
    private volatile long sampledPositionUs;
    private volatile long sampledAtNs;
    private volatile boolean playing;
    /**
     * Used only on the main thread, so it is not volatile.
     */
    private boolean released;

    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            sample();
            // Reposts only while playing, so the loop ends when playback stops; the released check
            // also ends it after release.
            if (playing && !released) {
                mainHandler.postDelayed(this, SAMPLE_INTERVAL_MS);
            }
        }
    };

    VideoCompareV2AudioPlayer(ThemedReactContext context, String resultUri, boolean muted, Listener listener) {
        this.listener = listener;
        player = new ExoPlayer.Builder(context).build();
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                .build());
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    // READY can come again after a seek or rebuffer, so onAudioReady may be called
                    // more than once.
                    listener.onAudioReady();
                } else if (state == Player.STATE_ENDED) {
                    listener.onAudioEnded();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Removing the pending sampler first keeps at most one loop posted, and running it
                // at once takes a fresh sample, so extrapolation starts from, or freezes at, the
                // position at this change.
                playing = isPlaying;
                mainHandler.removeCallbacks(sampler);
                sampler.run();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                listener.onAudioError(error);
            }
        });
        player.setVolume(muted ? 0f : 1f);
        // Prepared but paused; playback starts only when play is called.
        player.setPlayWhenReady(false);
        player.setMediaItem(MediaItem.fromUri(VideoCompareV2UriUtils.buildUri(resultUri)));
        player.prepare();
    }

    void setMuted(boolean muted) {
        // Volume 0 silences the audio without stopping playback, so the position keeps advancing.
        runOnMain(() -> player.setVolume(muted ? 0f : 1f));
    }

    void play() {
        runOnMain(player::play);
    }

    void pause() {
        runOnMain(() -> {
            player.pause();
            // Sampling right after the pause pins the reported position where the player stopped,
            // even before onIsPlayingChanged arrives.
            sample();
        });
    }

    void seekTo(long us) {
        // The clock reads the target at once, before the player has finished seeking.
        sampledPositionUs = us;
        sampledAtNs = SystemClock.elapsedRealtimeNanos();
        // ExoPlayer seeks in milliseconds, so 1,234,567 µs becomes 1,234 ms.
        runOnMain(() -> player.seekTo(us / 1_000L));
    }

    /** The audio position, moving on with the wall clock between samples while playing. */
    long getPositionUs() {
        long position = sampledPositionUs;
        // For example, with a sample of 2,000,000 µs taken 30 ms ago, this returns 2,030,000 while
        // playing and 2,000,000 when not playing.
        return playing ? position + (SystemClock.elapsedRealtimeNanos() - sampledAtNs) / 1_000L : position;
    }

    void release() {
        runOnMain(() -> {
            if (!released) {
                // The flag makes repeated release calls harmless, and clearing playing stops
                // getPositionUs from extrapolating.
                released = true;
                playing = false;
                mainHandler.removeCallbacks(sampler);
                player.release();
            }
        });
    }

    private void sample() {
        if (!released) {
            // The player reports milliseconds: a negative value is clamped to 0, then the value is
            // scaled to microseconds.
            sampledPositionUs = Math.max(0L, player.getCurrentPosition()) * 1_000L;
            sampledAtNs = SystemClock.elapsedRealtimeNanos();
        }
    }

    private void runOnMain(Runnable action) {
        // On the main thread the action runs inline; from other threads it is posted and runs
        // later, in the order of posting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }
}
