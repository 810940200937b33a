// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.SimpleExoPlayer): plays through
// android.media.MediaPlayer, fed by the MediaSource. Listener callbacks come on the thread that
// created the player, except those 2.5 also makes on the calling thread (setPlayWhenReady, seekTo,
// setRepeatMode). Getters may be called from any thread; the position is kept by a clock that runs
// while READY and playing, at the playback speed.
package com.google.android.exoplayer2;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
        void onRenderedFirstFrame();
    }

    private final LoadControl loadControl;
    private final Handler handler;
    private final CopyOnWriteArraySet<Player.EventListener> listeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<VideoListener> videoListeners = new CopyOnWriteArraySet<>();
    // Touched on the player's thread only.
    private MediaSource source;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private PlaybackParameters appliedParameters = PlaybackParameters.DEFAULT;
    // Guarded by this.
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private volatile int repeatMode = REPEAT_MODE_OFF;
    private volatile float volume = 1f;
    private PlaybackParameters parameters = PlaybackParameters.DEFAULT;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    private long clockStartMs = -1;
    private boolean seekPending;

    /**
     * Takes only a LoadControl, while the 2.5 constructor also takes a RenderersFactory and a
     * TrackSelector.
     */
    SimpleExoPlayer(LoadControl loadControl) {
        this.loadControl = loadControl;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    /** A seek made before the duration is known is kept whatever resetPosition says, as in 2.5. */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        // resetState is never read here, whereas in 2.5 a true value clears the timeline and
        // manifest and reports the empty timeline to the listeners.
        onPlayerThread(() -> {
            releaseMedia();
            update(() -> {
                if (resetPosition && !seekPending) {
                    positionMs = 0;
                }
                durationMs = C.TIME_UNSET;
                state = STATE_BUFFERING;
            });
            handler.post(() -> notifyState(STATE_BUFFERING));
            source = mediaSource;
            loadControl.onPrepared();
            MediaPlayer mp = new MediaPlayer();
            mediaPlayer = mp;
            mp.setOnPreparedListener(p -> onMediaPrepared(mp));
            mp.setOnCompletionListener(p -> onMediaCompleted(mp));
            mp.setOnInfoListener((p, what, extra) -> onMediaInfo(mp, what));
            mp.setOnVideoSizeChangedListener((p, width, height) -> {
                for (VideoListener listener : videoListeners) {
                    // Rotation and pixel ratio are fixed at 0 and 1 here, whereas 2.5 passes on
                    // the values of the decoded video format.
                    listener.onVideoSizeChanged(width, height, 0, 1f);
                }
            });
            mp.setOnErrorListener((p, what, extra) -> {
                // The error type is picked by whether the duration is known yet, whereas 2.5 sets
                // it from where the error arose, in the source or in a renderer.
                onMediaError(mp, getDuration() == C.TIME_UNSET ? ExoPlaybackException.TYPE_SOURCE : ExoPlaybackException.TYPE_RENDERER,
                        new IOException("MediaPlayer error " + what + "/" + extra));
                return true;
            });
            try {
                mp.setDataSource(mediaSource.prepareSource(error -> handler.post(() -> onMediaError(mp, ExoPlaybackException.TYPE_SOURCE, error))));
                mp.setSurface(surface);
                mp.prepareAsync();
            } catch (RuntimeException e) {
                handler.post(() -> onMediaError(mp, ExoPlaybackException.TYPE_SOURCE, e));
            }
        });
    }

    private void onMediaPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        update(() -> {
            durationMs = mp.getDuration();
            seekPending = false;
            positionMs = Math.min(positionMs, durationMs);
        });
        if (getCurrentPosition() > 0) {
            mp.seekTo((int) getCurrentPosition());
        }
        mp.setVolume(volume, volume);
        Timeline timeline = new Timeline(durationMs);
        for (Player.EventListener listener : listeners) {
            listener.onTimelineChanged(timeline, null);
        }
        loadControl.onTracksSelected(new Renderer[0], TrackGroupArray.EMPTY, TrackSelectionArray.EMPTY);
        setState(STATE_READY);
        // As in 2.5, the first frame is rendered once prepared, also while paused.
        for (VideoListener listener : videoListeners) {
            listener.onRenderedFirstFrame();
        }
    }

    private void onMediaCompleted(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        // Only REPEAT_MODE_ALL loops here, and REPEAT_MODE_ONE ends playback as if repeat were
        // off, whereas 2.5 plays the single window again under REPEAT_MODE_ONE.
        if (repeatMode == REPEAT_MODE_ALL) {
            update(() -> positionMs = 0);
            mp.seekTo(0);
            mp.start();
            for (Player.EventListener listener : listeners) {
                listener.onPositionDiscontinuity();
            }
        } else {
            update(() -> positionMs = durationMs);
            setState(STATE_ENDED);
        }
    }

    private boolean onMediaInfo(MediaPlayer mp, int what) {
        if (mp == mediaPlayer && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setState(STATE_BUFFERING);
        } else if (mp == mediaPlayer && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            setState(STATE_READY);
        }
        return false;
    }

    private void onMediaError(MediaPlayer mp, int type, Exception cause) {
        if (mp != mediaPlayer) {
            return;
        }
        releaseMedia();
        Log.e("SimpleExoPlayer", "Playback error", cause);
        ExoPlaybackException error = new ExoPlaybackException(type, cause.getMessage(), cause);
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
        setState(STATE_IDLE);
    }

    private void setState(int newState) {
        update(() -> state = newState);
        applyPlayback();
        notifyState(newState);
    }

    private void notifyState(int playbackState) {
        boolean playWhenReady = getPlayWhenReady();
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    /** Brings the MediaPlayer in line with playWhenReady and the playback parameters. */
    private void applyPlayback() {
        MediaPlayer mp = mediaPlayer;
        if (mp == null || getPlaybackState() == STATE_IDLE || getDuration() == C.TIME_UNSET) {
            return;
        }
        boolean play = getPlayWhenReady() && getPlaybackState() == STATE_READY;
        if (play && !mp.isPlaying()) {
            mp.start();
        } else if (!play && mp.isPlaying()) {
            mp.pause();
        }
        PlaybackParameters parameters = getPlaybackParameters();
        // Speed is set only while playing: on a paused MediaPlayer a speed starts playback.
        if (play && parameters != appliedParameters) {
            mp.setPlaybackParams(new PlaybackParams().setSpeed(parameters.speed).setPitch(parameters.pitch));
            appliedParameters = parameters;
        }
    }

    private void releaseMedia() {
        if (source != null) {
            source.releaseSource();
            source = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            appliedParameters = PlaybackParameters.DEFAULT;
        }
    }

    private void onPlayerThread(Runnable action) {
        if (Looper.myLooper() == handler.getLooper()) {
            action.run();
        } else {
            handler.post(action);
        }
    }

    /** Runs a change of the clock's inputs, stopping the clock before and restarting it after. */
    private synchronized void update(Runnable change) {
        positionMs = getCurrentPosition();
        change.run();
        clockStartMs = state == STATE_READY && playWhenReady ? SystemClock.elapsedRealtime() : -1;
    }

    public synchronized long getCurrentPosition() {
        if (clockStartMs < 0) {
            return positionMs;
        }
        long position = positionMs + (long) ((SystemClock.elapsedRealtime() - clockStartMs) * parameters.speed);
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    public synchronized long getDuration() {
        return durationMs;
    }

    /**
     * Always 0 in this stub, whereas 2.5 returns the index of the window being played.
     */
    public int getCurrentWindowIndex() {
        return 0;
    }

    public synchronized int getPlaybackState() {
        return state;
    }

    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public synchronized PlaybackParameters getPlaybackParameters() {
        return parameters;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        int playbackState;
        synchronized (this) {
            if (this.playWhenReady == playWhenReady) {
                return;
            }
            update(() -> this.playWhenReady = playWhenReady);
            playbackState = state;
        }
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
        onPlayerThread(this::applyPlayback);
    }

    /**
     * windowIndex is ignored here, whereas 2.5 seeks within that window and throws
     * IllegalSeekPositionException for an index outside a non-empty timeline.
     */
    public void seekTo(int windowIndex, long positionMs) {
        seekTo(positionMs);
    }

    /**
     * As in 2.5, a seek in READY or ENDED goes BUFFERING then READY, playing again if playWhenReady is
     * still set, unless it is to the current position, which changes no state.
     */
    public void seekTo(long positionMs) {
        long target = Math.max(positionMs, 0);
        boolean rebuffer;
        synchronized (this) {
            rebuffer = (state == STATE_READY || state == STATE_ENDED) && Math.min(target, durationMs) != getCurrentPosition();
            update(() -> {
                this.positionMs = durationMs == C.TIME_UNSET ? target : Math.min(target, durationMs);
                seekPending = durationMs == C.TIME_UNSET;
                if (rebuffer) {
                    state = STATE_BUFFERING;
                }
            });
        }
        for (Player.EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
        handler.post(() -> {
            if (rebuffer) {
                notifyState(STATE_BUFFERING);
            }
            MediaPlayer mp = mediaPlayer;
            if (mp != null && getDuration() != C.TIME_UNSET) {
                mp.seekTo((int) Math.min(target, getDuration()));
                if (rebuffer) {
                    setState(STATE_READY);
                }
            }
        });
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        for (Player.EventListener listener : listeners) {
            listener.onRepeatModeChanged(repeatMode);
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        onPlayerThread(() -> {
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(volume, volume);
            }
        });
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        PlaybackParameters applied = playbackParameters != null ? playbackParameters : PlaybackParameters.DEFAULT;
        update(() -> parameters = applied);
        onPlayerThread(() -> {
            applyPlayback();
            for (Player.EventListener listener : listeners) {
                listener.onPlaybackParametersChanged(applied);
            }
        });
    }

    public void setVideoSurface(Surface surface) {
        onPlayerThread(() -> {
            this.surface = surface;
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(surface);
            }
        });
    }

    /** Stops all callbacks; the position stays readable. */
    public void release() {
        listeners.clear();
        videoListeners.clear();
        update(() -> state = STATE_IDLE);
        onPlayerThread(() -> {
            releaseMedia();
            loadControl.onReleased();
        });
    }
}
