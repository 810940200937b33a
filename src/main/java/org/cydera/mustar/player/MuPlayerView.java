/*
 * Plays one video with ExoPlayer inside a FrameLayout, showing a spinner while buffering. The
 * video id is either an http URL, streamed through a data source factory given a temp file path,
 * or a local file path; once the listener reports that path saved, or the id is itself a path, it
 * becomes localPath and is handed to requestLocalFile callers. The player exists only between
 * setVideoId (or reattachment) and releasePlayer, which runs on detach, recycling and error
 * retries and saves the position so the next setVideoId resumes there. State changes, progress
 * every 500 ms, completion, the first frame and source errors go to the PlaybackCallback.
 */
package org.cydera.mustar.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;

import org.cydera.mustar.InstanceRegistry;
import org.cydera.mustar.MainApplication;
import org.cydera.mustar.R;
import org.cydera.mustar.util.OncePromise;
import org.cydera.mustar.player.cache.SaveToFileHttpDataSourceFactory;

public class MuPlayerView extends FrameLayout implements InstanceRegistry.Identifiable, InstanceRegistry.Recyclable, Player.EventListener, SimpleExoPlayer.VideoListener {

    /**
     * May be null; every use checks for that.
     */
    private PlaybackCallback callback;
    private String videoId;
    private String instanceId = "-";
    private SimpleExoPlayerView playerView;
    private SimpleExoPlayer player;
    /**
     * Path of a complete local copy of the current video: a saved download, or the id itself when
     * it is a plain path. Null until known.
     */
    private String localPath;
    /**
     * Temp file handed to the current download; a saved-file event counts only if its path matches
     * this.
     */
    private String downloadPath;
    /**
     * C.INDEX_UNSET while there is no resume position.
     */
    private int windowIndex = C.INDEX_UNSET;
    private long resumePosition = C.TIME_UNSET;
    /**
     * volume, looping and playWhenReady are kept here so they survive the player being released
     * and recreated; setVideoId reapplies them.
     */
    private float volume = 1.0f;
    private boolean looping = false;
    private boolean playWhenReady = false;
    private boolean resetAfterCompletion = true;
    private boolean recycled = false;
    /**
     * Delay in ms before rebuilding after a non-source player error; it grows by 50 per error up
     * to 1000, giving 50, 100, ..., 950, 1000, then 1000 each time, and is never reset.
     */
    private int retryDelay = 50;
    private ProgressBar progressBar;
    private boolean firstFrameRendered = false;
    private boolean buffering = false;

    /**
     * Reposts itself every 500 ms; play and setVideoId remove it before posting so only one loop
     * runs, and pause stops it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            notifyProgress();
            postDelayed(progressRunnable, 500);
        }
    };

    /**
     * Kept as one instance because abandonAudioFocus must receive the same listener object that
     * requestAudioFocus was given.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = (focusChange) -> { /* Ignore */ };
    /**
     * At most one requestLocalFile caller waiting for the download; settled by downloadListener or
     * rejected by clearLocalFile.
     */
    private OncePromise pendingRequest;
    private SaveToFileHttpDataSourceFactory.FileSavedListener downloadListener = new SaveToFileHttpDataSourceFactory.FileSavedListener() {
        @Override
        public void onFileSaved(final String path) {
            // Moves to the view's thread so localPath and pendingRequest are only changed there.
            post(new Runnable() {
                @Override
                public void run() {
                    // A save for an earlier video's temp file no longer matches downloadPath and
                    // is ignored.
                    if (TextUtils.equals(downloadPath, path)) {
                        localPath = path;
                        if (pendingRequest != null) {
                            pendingRequest.resolve(localPath);
                            pendingRequest = null;
                        }
                    }
                }
            });
        }
    };

    public MuPlayerView(Context context) {
        super(context);
        initViews(context);
    }

    public MuPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Deletes only a downloaded copy. A plain-path id adopted as localPath is the caller's file and
     * is kept. A request still waiting for the current video's file is rejected, so the next
     * video's file never settles it.
     */
    private void clearLocalFile() {
        if (localPath != null && !localPath.equals(videoId)) {
            new File(localPath).delete();
        }
        localPath = null;
        if (videoId != null && pendingRequest != null) {
            pendingRequest.reject("Video changed before its file was saved");
            pendingRequest = null;
        }
    }

    /**
     * Position is reported in seconds, so 2500 ms becomes 2.5. Nothing is sent without a player or
     * callback, so ticks arriving after releasePlayer report nothing.
     */
    private void notifyProgress() {
        PlaybackCallback callback = this.callback;
        SimpleExoPlayer player = this.player;
        if (callback != null && player != null) {
            callback.onProgressUpdate(this, player.getCurrentPosition() / 1000.f, buffering);
        }
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        playerView = (SimpleExoPlayerView)inflater.inflate(R.layout.player_layout, this, false);
        addView(playerView);
        
        progressBar = (ProgressBar) inflater.inflate(R.layout.progress_bar_indicator, this, false);
        progressBar.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable d = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(d, Color.WHITE);
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(d));
        }
        addView(progressBar);
    }

    private final Runnable layoutRunnable = this::measureAndLayout;
    /**
     * Forces a measure and layout pass at the view's current size; requestLayout posts this so
     * children added or rebuilt from native code, as after an error retry, are sized and placed.
     */
    private void measureAndLayout() {
        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
        measure(widthSpec, heightSpec);
        layout(getLeft(), getTop(), getRight(), getBottom());
    }

    /**
     * Saves the window and position before releasing so the next setVideoId resumes there; with no
     * player the call has no effect.
     */
    public void releasePlayer() {
        if (player != null) {
            windowIndex = player.getCurrentWindowIndex();
            resumePosition = player.getCurrentPosition();
            player.release();
            playerView.setPlayer(null);
            player = null;
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }
    }

    /**
     * Without a player the position is stored for the next setVideoId: seekTo(3000) with no saved
     * window sets windowIndex 0 and resumePosition 3000, so the next preparation starts at window
     * 0, 3 s.
     */
    public void seekTo(long milliseconds) {
        if (player != null) {
            player.seekTo(milliseconds);
        } else {
            if (windowIndex == C.INDEX_UNSET) {
                windowIndex = 0;
            }
            resumePosition = milliseconds;
        }
    }

    public void play() {
        playWhenReady = true;
        SimpleExoPlayer player = this.player;
        if (player != null) {
            player.setPlayWhenReady(true);
            // Removed first so repeated play calls do not start a second progress loop.
            removeCallbacks(progressRunnable);
            postDelayed(progressRunnable, 500);
        }
    }

    @Override
    public void onDetach() {

    }

    @Override
    public void onRestore() {
        reloadVideo();
    }

    @Override
    public void onPreDetach() {
        releasePlayer();
    }

    @Override
    protected void finalize() throws Throwable {
        releasePlayer();
        super.finalize();
    }

    public String getInstanceId() {
        return instanceId;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Recreates the player for the stored videoId; with no videoId, setVideoId(null) creates
        // nothing.
        reloadVideo();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The player exists only while attached; its position is saved for reattachment.
        releasePlayer();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Source errors, raised while loading or parsing the media, go to onBadVideo with no
        // retry; any other error type rebuilds the player.
        if (e.type == ExoPlaybackException.TYPE_SOURCE) {
            if (callback != null) {
                callback.onBadVideo(this);
            }
        } else {
            // Rebuild the player view and retry, waiting a little longer each time.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Released first so the position is saved and the rebuilt player resumes from
                    // it; a recycled view skips setVideoId and stays without a player.
                    releasePlayer();
                    removeView(playerView);
                    removeView(progressBar);
                    initViews(getContext());
                    setVideoId(videoId);
                    requestLayout();
                }
            }, retryDelay);
            if (retryDelay < 1000) {
                retryDelay += 50;
            }
        }
    }

    @Override
    public void onPositionDiscontinuity() {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == Player.STATE_ENDED) {
            buffering = false;
            if (callback != null) {
                callback.onCompletion(this);
            }
            // Turned off through setNeedResetAfterCompletition; the module's onCompletion also
            // reports time 0 right after the end event.
            if (resetAfterCompletion) {
                player.seekTo(0);
            }
        } else if (playbackState == Player.STATE_BUFFERING) {
            // Buffering reports progress at once, with isBuffering true, instead of waiting for
            // the next 500 ms tick.
            buffering = true;
            notifyProgress();
        } else {
            buffering = false;
            notifyProgress();
        }
        // Posted so the spinner changes on the view's thread; it reads buffering when it runs, so
        // it shows the latest state.
        post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(buffering ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onRenderedFirstFrame() {
        firstFrameRendered = true;
        if (callback != null) {
            callback.onFirstFrameRendered(this);
        }
    }

    /**
     * Called when the id changes, so a new video starts from its beginning instead of at the old
     * video's position.
     */
    public void resetPlaybackState() {
        windowIndex = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }

    /**
     * Resolves at once if a local copy exists; otherwise keeps only this promise, replacing any
     * earlier one, until downloadListener sees the matching save or clearLocalFile rejects it.
     */
    public void requestLocalFile(OncePromise promise) {
        if (localPath != null) {
            promise.resolve(localPath);
        } else {
            pendingRequest = promise;
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        post(layoutRunnable);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    public void createPlayer() {
        // Adaptive track selection driven by a bandwidth meter; a new player is built on each
        // call, since releasePlayer discards the old one.
        TrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter());
        TrackSelector trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
        player = ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector);
        playerView.setPlayer(player);
        player.addListener(this);
        player.addVideoListener(this);

        AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Audio focus for the music stream is requested each time a player is created, and
            // abandoned when it is released. Focus changes are ignored.
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    public void setCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setInstanceId(String playerInstanceId) {
        instanceId = playerInstanceId;
    }

    public void setIsLooping(boolean isLooping) {
        looping = isLooping;
        SimpleExoPlayer player = this.player;
        if (player != null) {
            player.setRepeatMode(
                isLooping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF
            );
        }
    }

    public void setNeedResetAfterCompletition(boolean needResetAfterCompletion) {
        resetAfterCompletion = needResetAfterCompletion;
    }

    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
        // Recycling releases at once; clearing the flag does not recreate the player, a later
        // setVideoId or reattachment does.
        if (recycled) {
            releasePlayer();
        }
    }

    public void setResizeMode(int resizeMode) {
        playerView.setResizeMode(resizeMode);
    }

    public void setVideoId(String videoId) {
        if (recycled) {
            return;
        }
        // Null clears the video: any downloaded copy is deleted, a waiting file request is
        // rejected when a video was set, and the player is released.
        if (videoId == null) {
            clearLocalFile();
            this.videoId = null;
            releasePlayer();
            return;
        }
        // The same id with a live player changes nothing, so repeated prop updates do not restart
        // playback; with no player, as after detach, it falls through and rebuilds.
        if (player != null && TextUtils.equals(videoId, this.videoId)) {
            return;
        }
        if (player == null) {
            createPlayer();
        }
        // A new id drops the old video's file and resume position; the same id after a release
        // keeps both, so playback resumes.
        if (!TextUtils.equals(videoId, this.videoId)) {
            clearLocalFile();
            this.videoId = videoId;
            resetPlaybackState();
        }
        MediaSource mediaSource;
        // A known local copy doubles as downloadPath; otherwise a fresh temp file is created, and
        // if that fails downloadPath is null.
        String downloadPath = this.localPath;
        if (downloadPath == null) {
            try {
                downloadPath = MainApplication.createTempFileSafely("videoCache", ".mp4").getAbsolutePath();
            } catch (IOException e) {
                downloadPath = null;
            }
        }
        this.downloadPath = downloadPath;
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // Streams from the network only while no local copy exists; the factory is given
        // downloadPath and downloadListener, whose save event adopts that path as localPath.
        if (videoId.startsWith("http") && this.localPath == null) {
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            SaveToFileHttpDataSourceFactory httpSourceFactory = new SaveToFileHttpDataSourceFactory(Util.getUserAgent(getContext(), "MuStar"), bandwidthMeter);
            httpSourceFactory.setCachePath(downloadPath);
            httpSourceFactory.setListener(downloadListener);
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getContext(), bandwidthMeter, httpSourceFactory);
            mediaSource = new ExtractorMediaSource(Uri.parse(videoId), dataSourceFactory, extractorsFactory, null, null);
        } else {
            // A plain path id with no copy becomes localPath itself, which clearLocalFile will not
            // delete; once an http video has been saved, the same id plays from the saved file
            // here.
            if (this.localPath == null) {
                this.localPath = videoId;
            } else {
                videoId = this.localPath;
            }

            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "MuStar"), bandwidthMeter);
            mediaSource = new ExtractorMediaSource(Uri.fromFile(new File(videoId)), dataSourceFactory, extractorsFactory, null, null);
        }
        // For example, after a release at window 0, 12000 ms, the player seeks there and prepare
        // keeps that position instead of resetting to the start.
        boolean haveResumePosition = windowIndex != C.INDEX_UNSET;
        if (haveResumePosition) {
            player.seekTo(windowIndex, resumePosition);
        }

        firstFrameRendered = false;
        buffering = false;
        player.prepare(mediaSource, !haveResumePosition, false);
        player.setPlayWhenReady(playWhenReady);
        removeCallbacks(progressRunnable);
        if (playWhenReady) {
            postDelayed(progressRunnable, 500);
        }
        player.setVolume(volume);
        // Reapplied because a freshly created player starts with its default volume and repeat
        // mode.
        setIsLooping(looping);
    }

    public void setVolume(float volume) {
        this.volume = volume;
        SimpleExoPlayer player = this.player;
        if (player != null) {
            player.setVolume(volume);
        }
    }

    public boolean isBuffering() {
        return buffering;
    }

    public boolean isFirstFrameRendered() {
        return firstFrameRendered;
    }

    public void pause() {
        playWhenReady = false;
        SimpleExoPlayer player = this.player;
        if (player != null) {
            player.setPlayWhenReady(false);
            removeCallbacks(progressRunnable);
        }
    }

    public void reloadVideo() {
        // Re-runs setVideoId for the stored id; it rebuilds only when no player exists, since the
        // same id with a live player returns early.
        setVideoId(videoId);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    /**
     * Implemented by MuPlayerModule; currentPosition is in seconds.
     */
    public interface PlaybackCallback {
        void onBadVideo(MuPlayerView player);
        void onCompletion(MuPlayerView player);
        void onFirstFrameRendered(MuPlayerView player);
        void onProgressUpdate(MuPlayerView player, float currentPosition, boolean isBuffering);
    }
}
