/*
 * Plays one local audio track through its own ExoPlayer and keeps two muted MuPlayerView clips
 * aligned to it, each clip shown only inside its own start/end window on the audio timeline.
 * setVideoData reads both windows and the track path, creates the audio player and a background
 * sync thread when needed, and seeks both clips to match. The sync thread then polls every 20 ms,
 * playing, retiming, seeking or stopping each clip. Completion comes when the audio ends or both
 * clips report done; everything then rewinds and, unless looping, pauses. releasePlayers stops the
 * sync thread first, saves the audio position, then frees all three players.
 */
package org.cydera.mustar.player;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReadableMap;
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
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

import org.cydera.mustar.R;
import org.cydera.mustar.InstanceRegistry;
import org.cydera.mustar.util.OncePromise;

/**
 * Acts as the ExoPlayer listener for the audio player and as the PlaybackCallback for both clip
 * views, so audio end, clip completion, first frames and buffering all arrive in this class.
 */
public class DoublePlayerView extends FrameLayout implements InstanceRegistry.Identifiable, InstanceRegistry.Recyclable, Player.EventListener, MuPlayerView.PlaybackCallback {

    private MuPlayerView player1View;
    private MuPlayerView player2View;
    private SimpleExoPlayer exoPlayer;
    /**
     * Returned by getInstanceId until setInstanceId replaces it.
     */
    private String instanceId = "-";

    private PlayerListener callback;
    /**
     * Audio resume point saved by releasePlayers and applied by the next setVideoData for the same
     * trackId; an unset window index means there is nothing to resume.
     */
    private int savedWindowIndex = C.INDEX_UNSET;
    private long savedPosition = C.TIME_UNSET;
    private boolean looping = false;
    /**
     * What the caller asked for through play or pause; buffering pauses and resumes the audio
     * without changing it, so playback resumes once both clips stop buffering.
     */
    private boolean playRequested = false;
    private boolean recycled = false;
    private String trackId;
    private ReadableMap videoData;
    /**
     * Each window holds a clip's place on the audio timeline in ms and whether the clip has
     * completed this pass; the sync thread reads these fields without locking.
     */
    private ClipWindow window1 = new ClipWindow();
    private ClipWindow window2 = new ClipWindow();
    private Thread syncThread;
    /**
     * Volatile so the sync thread sees the stop flag that releasePlayers sets from another thread.
     */
    private volatile boolean syncStopped = false;
    /**
     * True while either clip reports buffering; sent with each progress report.
     */
    private boolean buffering = false;

    /**
     * Posted from requestLayout and after both first frames, to re-measure and lay out the
     * children at the view's current size.
     */
    private final Runnable measureLayoutTask = () -> {
        measureAndLayout();
    };

    /**
     * Runs on the UI thread through post from the sync thread; the same holds for the player 2
     * variant below.
     */
    private void notifyPlayer1Completed() {
        if(player1View != null) {
            onCompletion(player1View);
        }
    }

    private void notifyPlayer2Completed() {
        if(player2View != null) {
            onCompletion(player2View);
        }
    }

    // Keeps both video players in step with the audio track, nudging their speed or seeking when they drift.
    private void syncLoop() {
        while (!syncStopped) {
            // Reads the audio player and both clip players once per tick, so a release that nulls
            // any of them ends the loop on the next pass.
            SimpleExoPlayer mediaPlayer = this.exoPlayer;
            SimpleExoPlayer currentPlayer1 = player1View.getPlayer();
            SimpleExoPlayer currentPlayer2 = player2View.getPlayer();

            ClipWindow w1 = this.window1;
            ClipWindow w2 = this.window2;

            // The thread exits for good here; only createPlayer starts a new one.
            if (mediaPlayer == null || currentPlayer1 == null || currentPlayer2 == null) {
                break;
            }

            if (this.exoPlayer.getPlayWhenReady()) {
                long globalPosition = mediaPlayer.getCurrentPosition();

                // A diff is the audio position minus where the clip should be, that is clip
                // position plus window start; audio 5000, start 2000 and clip 2900 give (5000 -
                // 2900) - 2000 = 100, so a positive diff means the clip lags.
                long diff1 = (globalPosition - currentPlayer1.getCurrentPosition()) - w1.startMs;
                long diff2 = (globalPosition - currentPlayer2.getCurrentPosition()) - w2.startMs;

                // The clip plays only while the audio is inside its window and the clip still has
                // media at the matching offset.
                if (globalPosition >= w1.startMs && globalPosition <= w1.endMs && globalPosition - w1.startMs < currentPlayer1.getDuration()) {
                    currentPlayer1.setPlayWhenReady(true);
                    // More than a second of drift jumps straight to the expected offset instead of
                    // retiming.
                    if (Math.abs(diff1) > 1000) {
                        currentPlayer1.seekTo(globalPosition - w1.startMs);
                    } else if (Math.abs(diff1) > 25) {
                        // Speed shifts by one thousandth per ms of drift, in the direction that
                        // closes the gap: a clip 200 ms behind plays at 1.2, one 200 ms ahead at
                        // 0.8.
                        float speedChange = Math.abs(diff1) / 1000.0f;
                        float direction = diff1 > 0 ? 1f : -1f;
                        float speed = 1f + (speedChange * direction);

                        // Since the drift here is at most 1000 ms, speed is already within 0..2.
                        // So only the 0.5 floor can bite, once the clip runs more than 500 ms
                        // ahead.
                        speed = Math.min(Math.max(speed, 0.5f), 2f);
                        currentPlayer1.setPlaybackParameters(new PlaybackParameters(speed, 1f));
                    } else if(currentPlayer1.getPlaybackParameters().speed != 1f) {
                        currentPlayer1.setPlaybackParameters(new PlaybackParameters(1f, 1f));
                    }
                } else {
                    // This runs every 20 ms tick while past the window, so completion is posted
                    // many times; the post moves it onto the UI thread. A post still queued when
                    // completion has sought the track back to its start is dropped, or it would
                    // complete the playback a second time.
                    if (globalPosition > w1.endMs || globalPosition - w1.startMs > currentPlayer1.getDuration()) {
                        post(() -> {
                            if (mediaPlayer.getCurrentPosition() >= globalPosition) notifyPlayer1Completed();
                        });
                    }
                    // Before its window starts or after it ends, the clip holds still.
                    currentPlayer1.setPlayWhenReady(false);
                }

                // Same rules as for player 1, using window2 and diff2.
                if (globalPosition >= w2.startMs && globalPosition <= w2.endMs && globalPosition - w2.startMs < currentPlayer2.getDuration()) {
                    currentPlayer2.setPlayWhenReady(true);
                    if (Math.abs(diff2) > 1000) {
                        currentPlayer2.seekTo(globalPosition - w2.startMs);
                    } else if (Math.abs(diff2) > 25) {
                        float speedChange = Math.abs(diff2) / 1000.0f;
                        float direction = diff2 > 0 ? 1f : -1f;
                        float speed = 1f + (speedChange * direction);
                        speed = Math.min(Math.max(speed, 0.5f), 2f);
                        currentPlayer2.setPlaybackParameters(new PlaybackParameters(speed, 1f));
                    } else if(currentPlayer2.getPlaybackParameters().speed != 1f) {
                        currentPlayer2.setPlaybackParameters(new PlaybackParameters(1f, 1f));
                    }
                } else {
                    if (globalPosition > w2.endMs || globalPosition - w2.startMs > currentPlayer2.getDuration()) {
                        post(() -> {
                            if (mediaPlayer.getCurrentPosition() >= globalPosition) notifyPlayer2Completed();
                        });
                    }
                    currentPlayer2.setPlayWhenReady(false);
                }
            } else {
                // While the audio is paused both clips pause, whatever their windows say.
                currentPlayer1.setPlayWhenReady(false);
                currentPlayer2.setPlayWhenReady(false);
            }

            // Tick length of the polling loop; an interrupt only logs, and the loop keeps going
            // until syncStopped is set.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After the normal request, a direct measure and layout is posted so the children are resized
     * on the next turn of the UI loop.
     */
    @Override
    public void requestLayout() {
        super.requestLayout();
        post(measureLayoutTask);
    }

    private void measureAndLayout() {
        // Measures exactly at the current size and lays out at the current bounds, so the view's
        // own size and place never change here.
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getRight(), getBottom());
    }

    /**
     * Inflates both clip views, keeps them from resetting after completion since
     * onPlaybackCompleted rewinds them, routes their callbacks here and mutes them so only the
     * audio track is heard.
     */
    public DoublePlayerView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.double_player_layout, this, false);
        player1View = layout.findViewById(R.id.player1);
        player2View = layout.findViewById(R.id.player2);

        player1View.setNeedResetAfterCompletition(false);
        player2View.setNeedResetAfterCompletition(false);
        player1View.setCallback(this);
        player2View.setCallback(this);
        player1View.setVolume(0f);
        player2View.setVolume(0f);
        addView(layout);
    }

    /**
     * Reached when the audio ends or both clips are done. Each clip seeks to the offset matching
     * audio time 0: a window starting at -3000 ms puts the clip at 3000, one starting at 2000 puts
     * it at 0.
     */
    private void onPlaybackCompleted() {
        if (callback != null) {
            callback.onCompletion(this);
        }

        if(exoPlayer != null) {
            exoPlayer.seekTo(0);
        }
        player1View.seekTo(Math.max(-window1.startMs, 0));
        player2View.seekTo(Math.max(-window2.startMs, 0));
        // Clearing both flags lets the next pass complete again.
        window1.completed = false;
        window2.completed = false;

        if (!looping) {
            pause();
        }
    }

    /**
     * Reports progress and reposts itself every 500 ms until pause or new video data removes it.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            reportProgress();
            postDelayed(this, 500);
        }
    };

    private void reportProgress() {
        if (callback != null && exoPlayer != null) {
            // Position is reported in seconds, so 2500 ms becomes 2.5.
            callback.onProgressUpdate(this, exoPlayer.getCurrentPosition() / 1000f, buffering);
        }
    }

    /**
     * Applies the last stored video data again after the registry restores this view.
     */
    @Override
    public void onRestore() {
        setVideoData(videoData);
    }

    public void resetSavedPosition() {
        savedWindowIndex = C.INDEX_UNSET;
        savedPosition = C.TIME_UNSET;
    }

    @Override
    public void onPreDetach() {
        releasePlayers();
    }

    @Override
    public void onDetach() {
        //unused
    }

    /**
     * Releases the audio player and both clip players if the view is collected while still holding
     * them.
     */
    @Override
    protected void finalize() throws Throwable {
        player1View.releasePlayer();
        player2View.releasePlayer();
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        super.finalize();
    }

    /**
     * Forwards to the chosen clip view, which settles the promise.
     */
    public void requestLocalFile(OncePromise promise, boolean fromPlayer1) {
        if (fromPlayer1) {
            player1View.requestLocalFile(promise);
        } else {
            player2View.requestLocalFile(promise);
        }
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Builds the audio player with an adaptive track selector, registers this view as its listener
     * and starts a new sync thread; syncStopped is cleared before start so a flag left set by an
     * earlier release does not end the loop at once.
     */
    public void createPlayer() {
        final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        this.exoPlayer = ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector);
        this.exoPlayer.addListener(this);
        syncThread = new Thread(()-> syncLoop());
        syncStopped = false;
        syncThread.start();
    }

    /**
     * Attaching again applies the stored data, which rebuilds players released on detach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setVideoData(videoData);
    }

    @Override
    public void onBadVideo(MuPlayerView player) {
        PlayerListener cb = callback;
        if (cb != null) {
            cb.onBadVideo(this);
        }
    }

    /**
     * Marks which clip is done; playback completes only once both windows are marked, so a repeat
     * from the same clip changes nothing.
     */
    @Override
    public void onCompletion(MuPlayerView player) {
        if (player1View == player) {
            window1.completed = true;
        } else if (player2View == player) {
            window2.completed = true;
        }
        if (window1.completed && window2.completed) {
            onPlaybackCompleted();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releasePlayers();
    }

    @Override
    public void onFirstFrameRendered(MuPlayerView player) {
        // Fires only once both clip views have rendered a frame, then posts a fresh measure and
        // layout.
        if (callback != null && player1View.isFirstFrameRendered() && player2View.isFirstFrameRendered()) {
            callback.onFirstFrameRendered(this);
            post(measureLayoutTask);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The audio reaching its end completes playback even if the clips have not reported
        // completion.
        if (playbackState == Player.STATE_ENDED) {
            onPlaybackCompleted();
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        //unused
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        //unused
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        //unused
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        //unused
    }

    /**
     * Called by either clip view. With neither clip buffering the audio resumes if play was
     * requested; with either buffering it pauses with request false so playRequested survives. A
     * progress report goes out only when the combined buffering state flips.
     */
    @Override
    public void onProgressUpdate(MuPlayerView player, float position, boolean isBuffering) {
        if(!player1View.isBuffering() && !player2View.isBuffering()) {
            if(buffering) {
                buffering = false;
                reportProgress();
            }
            if (playRequested) {
                playPlayback(false);
            }
        } else {
            if(!buffering) {
                buffering = true;
                reportProgress();
            }
            if (playRequested) {
                pausePlayback(false);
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
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    public void pause() {
        pausePlayback(true);
    }

    /**
     * True records the caller's wish; false is used while buffering, pausing without forgetting
     * it. Progress reports stop either way.
     */
    public void pausePlayback(boolean request) {
        if (request) {
            playRequested = false;
        }
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
            removeCallbacks(progressTask);
        }
    }

    public void setCallback(PlayerListener callback) {
        this.callback = callback;
    }

    @Override
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * Stored so setVideoData can apply it to a newly created player; onPlaybackCompleted reads it
     * to decide whether to pause.
     */
    public void setIsLooping(boolean looping) {
        this.looping = looping;
        if (exoPlayer != null) {
            exoPlayer.setRepeatMode(looping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
        }
    }

    /**
     * A recycled view drops all its players and ignores setVideoData until it is marked as not
     * recycled.
     */
    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
        player1View.setRecycled(recycled);
        player2View.setRecycled(recycled);
        if (recycled) {
            releasePlayers();
        }
    }

    /**
     * Null data releases everything. Windows and video ids are updated on each call, but the audio
     * source is only rebuilt when there is no player or the trackId changed.
     */
    public void setVideoData(ReadableMap videoData) {
        if (recycled)
            return;

        if (videoData == null) {
            releasePlayers();
            return;
        }
        ReadableMap windowData1 = videoData.getMap("player1");
        ReadableMap windowData2 = videoData.getMap("player2");
        String videoId1 = windowData1.getString("videoId");
        String videoId2 = windowData2.getString("videoId");

        String trackId = videoData.getString("trackId");


        this.window1.completed = false;
        // Window bounds arrive in seconds and are stored in ms: a start of 1.5 becomes 1500.
        this.window1.startMs = (long)(windowData1.getDouble("start") * 1000f);
        this.window1.endMs = (long)(windowData1.getDouble("end") * 1000f);

        this.window2.completed = false;
        this.window2.startMs = (long)(windowData2.getDouble("start") * 1000f);
        this.window2.endMs = (long)(windowData2.getDouble("end") * 1000f);

        player1View.setVideoId(videoId1);
        player2View.setVideoId(videoId2);
        // Kept for onRestore and onAttachedToWindow, which apply it again.
        this.videoData = videoData;

        // Same track on a live player: only the windows and clip ids change, and the audio keeps
        // its position.
        if (exoPlayer != null && TextUtils.equals(trackId, this.trackId)) {
            return;
        }

        // A new track drops the old resume position.
        if (!TextUtils.equals(trackId, this.trackId)) {
            this.trackId = trackId;
            resetSavedPosition();
        }

        if (exoPlayer == null) {
            createPlayer();
        }

        final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(
                getContext(), Util.getUserAgent(getContext(), "MuStar"), bandwidthMeter);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // The trackId is used as a local file path for the audio source.
        MediaSource audioSource = new ExtractorMediaSource(Uri.fromFile(new File(trackId)), dataSourceFactory, extractorsFactory, null, null);
        // With a saved position each clip seeks to the matching offset: saved 10000 ms and a
        // window start of 4000 put clip 1 at 6000.
        boolean haveResumePosition = savedWindowIndex != C.INDEX_UNSET;
        if (haveResumePosition) {
            exoPlayer.seekTo(savedWindowIndex, savedPosition);
            player1View.seekTo(savedPosition - window1.startMs);
            player2View.seekTo(savedPosition - window2.startMs);
        } else {
            player1View.seekTo(Math.max(-window1.startMs, 0));
            player2View.seekTo(Math.max(-window2.startMs, 0));
        }
        exoPlayer.prepare(audioSource, true, false);
        // Plays only if play was already requested, and progress reports restart to match.
        exoPlayer.setPlayWhenReady(playRequested);
        buffering = false;
        removeCallbacks(progressTask);
        if (playRequested)
            postDelayed(progressTask, 500);

        // Applies the stored repeat mode to what may be a new player.
        setIsLooping(looping);
    }

    /**
     * Stops and joins the sync thread before releasing anything, so it never reads a released
     * player; the audio position is saved for the next setVideoData with the same track.
     */
    public void releasePlayers() {
        if(syncThread != null) {
            syncStopped = true;
            try {
                syncThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (exoPlayer != null) {
            savedWindowIndex = this.exoPlayer.getCurrentWindowIndex();
            savedPosition = this.exoPlayer.getCurrentPosition();
            exoPlayer.release();
            exoPlayer = null;
        }
        player1View.releasePlayer();
        player2View.releasePlayer();
    }

    public void play() {
        playPlayback(true);
    }

    /**
     * Starts the audio and restarts the 500 ms progress reports; request false is used when
     * buffering ends.
     */
    public void playPlayback(boolean request) {
        if (request) {
            playRequested = true;
        }
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
            removeCallbacks(progressTask);
            postDelayed(progressTask, 500);
        }
    }

    /**
     * Receives the pair's events as one unit, each with this view as the source.
     */
    public interface PlayerListener {
        void onCompletion(DoublePlayerView player);

        void onProgressUpdate(DoublePlayerView player, float position, boolean isBuffering);

        void onFirstFrameRendered(DoublePlayerView player);

        void onBadVideo(DoublePlayerView player);
    }

    /**
     * A clip's place on the audio timeline in ms; the sync check treats the end as inclusive, and
     * a negative start means the clip is already partway through at audio time 0.
     */
    private static class ClipWindow {
        private long startMs;
        private long endMs;
        private boolean completed;
    }
}
