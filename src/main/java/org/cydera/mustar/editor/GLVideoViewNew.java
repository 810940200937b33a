/*
 * Shows a local video file through ExoPlayer on a GL surface: the player is handed to a
 * VideoRenderer, and that renderer also receives the effect timeline. Playback follows the view's
 * lifecycle. onResume calls setVideoPath, which builds a player if none exists, prepares the file
 * and restores the saved position. onPause releases the player, first storing its window and
 * position. Outside listeners are kept in a list and added again to each player that setVideoPath
 * prepares. The video size reported by the player drives onMeasure, which fits the view to the
 * video's aspect ratio.
 */
package org.cydera.mustar.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cydera.mustar.editor.effects.EffectTimeline;

@SuppressLint("ViewConstructor")
public class GLVideoViewNew extends GLSurfaceView implements SimpleExoPlayer.VideoListener, ExoPlayer.EventListener {
    private static final String TAG = GLVideoViewNew.class.getSimpleName();

    private float volume = 1f;
    /**
     * Receives the player in createPlayer and the effects in setEffectsCollection, so both reach
     * the GL thread through this one object.
     */
    private final VideoRenderer renderer;
    private SimpleExoPlayer player;
    private String videoPath;
    /**
     * currentWindow and currentPosition hold the saved playback point: releasePlayer sets them,
     * resetPosition clears them, and setVideoPath seeks to them while currentWindow is not
     * INDEX_UNSET.
     */
    private int currentWindow = C.INDEX_UNSET;
    private long currentPosition = C.TIME_UNSET;
    private int videoWidth, videoHeight;
    /**
     * Each player error adds 50, so the first retry waits 50 ms, the second 100 ms and the third
     * 150 ms.
     */
    private int retryDelayMs = 50;
    private boolean looping = false;
    /**
     * Listeners from addEventListener, attached again to every newly prepared player.
     */
    private List<Player.EventListener> listeners = new ArrayList<>();

    public GLVideoViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);

        // GLSurfaceView only accepts the EGL factory and config chooser before setRenderer is
        // called, so these two calls must stay above it.
        setEGLContextFactory(new EglContextFactory());
        setEGLConfigChooser(new EglConfigChooser());
        renderer = new VideoRenderer();
        setRenderer(renderer);
        requestRender();
    }

    public void addEventListener(Player.EventListener listener) {
        listeners.add(listener);
        // With no player yet, setVideoPath attaches the listener to the one it creates.
        if (player != null) {
            player.addListener(listener);
        }
    }

    public void resetPosition() {
        currentWindow = C.INDEX_UNSET;
        currentPosition = C.TIME_UNSET;
    }

    public void createPlayer() {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        // The view registers itself for video size changes (onVideoSizeChanged) and player events
        // (onPlayerError), then gives the player to the renderer for drawing.
        player = ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector);
        player.addVideoListener(this);
        player.addListener(this);

        renderer.setPlayer(player);
    }

    public boolean isPlaying() {
        // Reports the play-when-ready flag, so this is true even while the player is still
        // buffering.
        return player != null && player.getPlayWhenReady();
    }

    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        releasePlayer();
        super.finalize();
    }

    public void releasePlayer() {
        if (player != null) {
            // The window and position are read before release, so the next setVideoPath resumes
            // where playback stopped.
            currentWindow = player.getCurrentWindowIndex();
            currentPosition = player.getCurrentPosition();
            player.release();
            player = null;
        }
    }

    public int getCurrentPosition() {
        // Milliseconds narrowed to int, and 0 when no player exists.
        return player != null ? (int) player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        // The player reports TIME_UNSET until the duration is known, and that case returns 0.
        return player != null && player.getDuration() != C.TIME_UNSET ? (int) player.getDuration() : 0;
    }

    public void seekTo(long position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    public void play() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // These defaults are used as they are when the video size is still 0, which is the case
        // before onVideoSizeChanged has run.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

        if (videoWidth > 0 && videoHeight > 0) {


            if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                width = widthSize;
                height = heightSize;
                // for compatibility, we adjust size based on aspect ratio
                if (videoWidth * height < width * videoHeight) {
                    width = height * videoWidth / videoHeight;
                } else if (videoWidth * height > width * videoHeight) {
                    height = width * videoHeight / videoWidth;
                }
            } else if (widthMode == MeasureSpec.EXACTLY) {
                // only the width is fixed, adjust the height to match aspect ratio if possible
                width = widthSize;
                height = width * videoHeight / videoWidth;
                if (heightMode == MeasureSpec.AT_MOST && height > heightSize) {
                    // couldn't match aspect ratio within the constraints
                    height = heightSize;
                }
            } else if (heightMode == MeasureSpec.EXACTLY) {
                // only the height is fixed, adjust the width to match aspect ratio if possible
                height = heightSize;
                width = height * videoWidth / videoHeight;
                if (widthMode == MeasureSpec.AT_MOST && width > widthSize) {
                    // couldn't match aspect ratio within the constraints
                    width = widthSize;
                }
            } else {
                // neither the width nor the height are fixed, try to use actual video size
                width = videoWidth;
                height = videoHeight;
                // Height is capped first and width second, and each step rescales the other side.
                // With a 1080x1920 video under AT_MOST 800x1000, height becomes 1000 and width
                // 562; the width check then passes.
                if (heightMode == MeasureSpec.AT_MOST && height > heightSize) {
                    // too tall, decrease both width and height
                    height = heightSize;
                    width = height * videoWidth / videoHeight;
                }
                if (widthMode == MeasureSpec.AT_MOST && width > widthSize) {
                    // too wide, decrease both width and height
                    width = widthSize;
                    height = width * videoHeight / videoWidth;
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player is released after the GL thread pauses, and the saved position is kept for
        // onResume.
        releasePlayer();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Recreate the player after a delay that grows with every error
        postDelayed(() -> {
            // A pause since the error has released the player; onResume makes a new one.
            if (player == null) return;
            // The old player is dropped and a new one is prepared at the position that
            // releasePlayer saved. requestLayout then measures again for the new player.
            releasePlayer();
            setVideoPath(videoPath);
            requestLayout();
        }, retryDelayMs);
        retryDelayMs += 50;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After onPause the player is null, so this builds a new one. A null videoPath returns
        // early and no player is created.
        setVideoPath(videoPath);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Stored for onMeasure, and requestLayout makes the view measure again with the new size.
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    public void setAudioVolume(float value) {
        // Kept so setVideoPath can apply it to players created later.
        volume = value;
        if (player != null) {
            player.setVolume(value);
        }
    }

    public void setEffectsCollection(EffectTimeline effects) {
        renderer.setEffects(effects);
    }

    public void setLooping(boolean value) {
        // Kept so setVideoPath can apply the repeat mode to each new player.
        looping = value;
        if (player != null) {
            player.setRepeatMode(value ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
        }
    }

    public void setVideoPath(String path) {
        if (path == null) {
            return;
        }

        if (player == null) {
            createPlayer();
        }

        // Calling again with the same path keeps the saved position, while a different path starts
        // from the default position.
        if (!TextUtils.equals(path, videoPath)) {
            videoPath = path;
            resetPosition();
        }

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "MuStar"), bandwidthMeter);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // The path is always treated as a local file and turned into a file URI.
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(Uri.fromFile(new File(path)), mediaDataSourceFactory, extractorsFactory, null, null);

        // When a saved point exists, the seek comes before prepare. prepare is then told not to
        // reset the position (its second argument is false), so the seek still holds.
        boolean haveStartPosition = currentWindow != C.INDEX_UNSET;

        if (haveStartPosition) {
            player.seekTo(currentWindow, currentPosition);
        }

        player.prepare(mediaSource, !haveStartPosition, false);
        // A new player starts with its own defaults, so the stored volume and looping are applied
        // again.
        player.setVolume(volume);
        setLooping(looping);
        for(Player.EventListener listener: listeners) {
            player.addListener(listener);
        }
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
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPositionDiscontinuity() {
    }

    @Override
    public void onRenderedFirstFrame() {
    }
}
