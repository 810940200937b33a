/*
 * Runs a video editor screen that plays a clip in a GL video view, lets the user place timed
 * effects on it in three modes, and exports the edited clip. setEffectsData sorts the incoming
 * effects into filter, draw and frame lists, and the current mode decides which list the preview
 * strip shows. Taps, long presses and touches open an effect on one shared EffectTimeline at a
 * playback position (applyEffect) and close it later (commitEffect), while a 20 ms ticker moves
 * the seek bar and advances the open effect. setVideoId hands the same timeline to the video view
 * and the seek bar, and export gives the transcoder a copy of it.
 */
package org.cydera.mustar.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.transcode.SingleClipBuilder;
import app.transcode.TranscodeManager;
import app.transcode.model.ExportRequest;

import events.params.EventParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Future;

import org.cydera.mustar.InstanceRegistry;
import org.cydera.mustar.MainApplication;
import org.cydera.mustar.R;
import org.cydera.mustar.editor.effects.EffectTimeline;
import org.cydera.mustar.editor.effects.EffectsFactory;
import org.cydera.mustar.editor.effects.animation.MovingEffect;
import org.cydera.mustar.editor.effects.animation.VideoEffect;
import org.cydera.mustar.editor.previews.EffectPreviewAdapter;
import org.cydera.mustar.editor.previews.EffectsPreviewRecyclerView;
import org.cydera.mustar.util.OncePromise;
import org.cydera.mustar.util.RepeatingViewTask;

public class EditorView extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, EffectPreviewAdapter.EffectPreviewListener, InstanceRegistry.Recyclable, InstanceRegistry.Identifiable, Player.EventListener, View.OnTouchListener {

    /**
     * Half-transparent tints (alpha 127) that setEffectsData gives to filter effects in load
     * order; the index wraps modulo the nine entries.
     */
    private static int[] EFFECT_COLORS = {
            Color.argb(127, 255, 0, 0),
            Color.argb(127, 255, 127, 0),
            Color.argb(127, 255, 255, 0),
            Color.argb(127, 0, 255, 0),
            Color.argb(127, 0, 0, 255),
            Color.argb(127, 0, 255, 255),
            Color.argb(127, 255, 0, 255),
            Color.argb(127, 127, 0, 127),
            Color.argb(127, 255, 255, 255)
    };

    private GLVideoViewNew videoView;
    private MuVideoSeekBar seekBar;
    private EffectsPreviewRecyclerView previewList;
    private View playIcon;

    private int resultWidth;
    private int resultHeight;

    private VideoEffect frameEffect;
    private MuEditorModule.EditorCallback callback;
    private Future<Void> exportTask;

    /**
     * The one timeline holding every placed effect; the video view, the seek bar and the progress
     * ticker all work on this instance, and startExport passes the transcoder its copy().
     */
    private EffectTimeline effectsComposition = new EffectTimeline();
    /**
     * Catalogue lists rebuilt by setEffectsData; getEffectsInfo reports an effect's index in these
     * lists as its "position".
     */
    private ArrayList<VideoEffect> filterEffects = new ArrayList<>();
    private ArrayList<VideoEffect> frameEffects = new ArrayList<>();
    private ArrayList<VideoEffect> drawEffects = new ArrayList<>();

    /**
     * Host-level resumed flag, so repeated pause/resume calls act only once and
     * onRestore/onPreDetach only touch playback while resumed.
     */
    private boolean resumed = false;
    private String instanceId = "-";
    private String videoId = "-";
    /**
     * Set once the bar's max has been taken from a ready player; cleared only when a different
     * video id arrives.
     */
    private boolean durationSet = false;
    /**
     * Default of 1048576 (1024 × 1024), replaceable with setBitrate and passed unchanged to
     * SingleClipBuilder.
     */
    private int bitrate = 1048576;
    /**
     * True from a bar-driven seek until the player reports STATE_READY with no further seek
     * queued.
     */
    private boolean seeking = false;
    /**
     * Latest bar position asked for while a seek was running, or -1 for none; only the last one
     * survives.
     */
    private int pendingSeek = -1;
    /**
     * Where the next filter effect starts, or -1 for "at the current playback position";
     * commitEffect sets it to the commit point so a following filter joins on directly, and
     * seeking, a mode change, the clip end and startEffectPreview reset it.
     */
    private int effectStartMs = -1;
    /**
     * Last reported value of effectsComposition.hasAnimating(), so onProEffectChanged fires only
     * when that value flips.
     */
    private boolean hasEffects = false;
    private EditorMode editorMode = EditorMode.Filter;

    public EditorView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Ticks every 1000 / 50 = 20 ms while started; the bar follows only during playback, but the
     * open effect is advanced on each tick.
     */
    private RepeatingViewTask progressTicker = new RepeatingViewTask(this, 1000 / 50) {
        @Override
        public void onTick() {
            if (videoView.isPlaying()) {
                seekBar.setProgress(videoView.getCurrentPosition());
            }
            updateEffectPosition(videoView.getCurrentPosition());
        }
    };

    /**
     * Creates a temp output file, builds a single-clip request from the bitrate, result size,
     * source path and a timeline copy, and starts the transcode; the Future is kept in exportTask
     * for cancelExport. If the temp file can't be made the promise is rejected and nothing starts.
     */
    private void startExport(File originalFile, OncePromise promise) {
        File outputFile;
        try {
            outputFile = MainApplication.createTempFileSafely("editor", ".mp4");
        } catch (IOException e) {
            promise.reject(e);
            return;
        }
        // resultWidth and resultHeight are 0 unless their setters ran first.
        ExportRequest request = new SingleClipBuilder(outputFile.getAbsolutePath(), bitrate, resultWidth, resultHeight, originalFile.getAbsolutePath()).setFilter(effectsComposition.copy()).build();

        // Cancel, error and completion each clear exportTask before settling the promise, so
        // cancelExport then finds no running task.
        exportTask = TranscodeManager.getInstance().transcode(request, getContext(), new TranscodeManager.TranscodeListener() {

            @Override
            public void onProgress(double progress) {
                onExportProgress(progress);
            }

            @Override
            public void onCancel() {
                exportTask = null;
                promise.reject("Cancelled");
            }

            @Override
            public void onError(Exception e) {
                exportTask = null;
                promise.reject(e);
            }

            @SuppressWarnings("ResultOfMethodCallIgnored")
            private File createCoverFile(String path) {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                File coverFile;
                try {
                    coverFile = MainApplication.createTempFileSafely("cover", ".png");
                    mediaMetadataRetriever.setDataSource(path);
                    // OPTION_CLOSEST_SYNC takes the nearest key frame to 0 rather than decoding an
                    // exact frame.
                    Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (bitmap != null) {
                        try (FileOutputStream out = new FileOutputStream(coverFile)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            // The bitmap is recycled once compress has written it; the stream is
                            // closed by the try-with-resources.
                            bitmap.recycle();
                            out.flush();
                        }
                    } else {
                        coverFile = null;
                    }
                } catch (Throwable t) {
                    // Any failure is reported to Crashlytics and only costs the cover; the export
                    // result still resolves.
                    FirebaseCrashlytics.getInstance().recordException(t);
                    coverFile = null;
                } finally {
                    try {
                        // release is declared to throw IOException; a failure there is ignored so
                        // the cover result stands.
                        mediaMetadataRetriever.release();
                    } catch (IOException ignored) {
                    }
                }

                return coverFile;
            }

            @Override
            public void onComplete(String outputFile) {
                exportTask = null;

                ArrayList effectsData = new ArrayList<>();

                for (VideoEffect effect : effectsComposition.getEffects()) {
                    effectsData.add(effect.getLoader());
                }

                File coverFile = createCoverFile(outputFile);

                EventParams result = EventParams.createMap()
                        .putString("videoId", outputFile)
                        .putBoolean("usedPaidEffects", effectsComposition.hasAnimating())
                        .putList("effects", effectsData);
                if (coverFile != null) {
                    result.putString("coverPath", coverFile.getAbsolutePath());
                }
                promise.resolve(result.build());
            }
        });
    }

    /**
     * Counterpart of setEffectsPreviewHidden: buttons visible and the list shown.
     */
    private void showEffects() {
        if (callback != null) {
            callback.onButtonsVisibilityChanged(this, true);
        }
        previewList.setNeedShowEffects(true);
    }

    /**
     * Opens effect as the timeline's current effect from startTime and makes sure playback runs,
     * so the ticker advances it until commitEffect closes it.
     */
    private void applyEffect(VideoEffect effect, int startTime) {
        // In Filter and Frame modes playback is (re)started here and effectStartMs reset;
        // startTime was already passed in, so it is unaffected.
        if (editorMode != EditorMode.Touch) startEffectPreview();

        effectsComposition.startEffect(effect, startTime);

        // Looping is off while an effect is open, so the clip ends instead of wrapping and
        // onPlayerStateChanged commits the effect at the duration.
        videoView.setLooping(false);
        // Covers Touch mode, where the first start call is skipped.
        if (!videoView.isPlaying()) startEffectPreview();
        updateEffectsState();

        if (editorMode != EditorMode.Touch) {
            previewList.setSelectedEffect(effect);
            setEffectsPreviewHidden(false);
        }
    }

    /**
     * Closes any open effect at position, restores looping, reports the effect through the
     * callback and brings buttons and list back. With no open effect it still restores looping,
     * clears the selection and shows the list, but leaves effectStartMs alone.
     */
    private void commitEffect(int position) {
        // Frame mode keeps playing, because a frame effect is applied and committed in one step.
        if (editorMode != EditorMode.Frame) stopEffectPreview();

        videoView.setLooping(true);

        VideoEffect effect = null;

        if (effectsComposition.hasCurrent()) {
            // Remembered so a following filter click starts exactly where this one ended.
            effectStartMs = position;
            // The timeline is moved to position before takeCurrent, the same call the ticker makes
            // while the effect is open.
            effectsComposition.seekTo(position);
            effect = effectsComposition.takeCurrent();
            if (callback != null) {
                callback.onEditingEvent(this, "EditingEffectUsedEvent", effect.getLoader());
            }
        }

        updateEffectsState();

        if (editorMode != EditorMode.Touch) {
            previewList.setSelectedEffect(null);
        }

        showEffects();
    }

    /**
     * Throttles export progress to one report per 333 ms (about three per second); reports in
     * between are dropped. E.g. calls at t, t+100 and t+400 ms forward only t and t+400.
     */
    private void onExportProgress(double progress) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastProgressUpdate > 333) {
            lastProgressUpdate = currentTime;
            if (this.callback != null) {
                this.callback.onProcessingProgress(this, progress);
            }
        }
    }

    /**
     * Does nothing unless an effect is open; then it advances that effect and updates the
     * paid-effect state.
     */
    private void updateEffectPosition(int position) {
        if (effectsComposition.hasCurrent()) {
            effectsComposition.seekTo(position);
            updateEffectsState();
        }
    }

    /**
     * Wall-clock time of the last forwarded progress; 0 at start, so the first report always
     * passes.
     */
    private long lastProgressUpdate = 0;

    // Maps the touch point to [-1, 1] on both axes, with y pointing up
    private PointF getNormalizedTouch(View v, MotionEvent event) {
        // E.g. a 200 × 100 view touched at (50, 25): px 0.25, py 0.25 flipped to 0.75, giving
        // (-0.5, 0.5); clamping keeps drags past the edge at ±1.
        float px = event.getX() / v.getWidth();
        float py = event.getY() / v.getHeight();

        px = Math.max(Math.min(px, 1.0f), 0);
        py = 1 - Math.max(Math.min(py, 1.0f), 0);
        return new PointF((px * 2.0f) - 1.0f, (py * 2.0f) - 1.0f);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        addView(inflater.inflate(R.layout.editor_layout, this, false));

        previewList = findViewById(R.id.effects_previews);
        videoView = findViewById(R.id.video_view);
        seekBar = findViewById(R.id.video_progress);
        playIcon = findViewById(R.id.play_icon);
        playIcon.setVisibility(GONE);

        // onClick is reached from onTouch on ACTION_DOWN, not through a click listener.
        videoView.setOnTouchListener(this);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Buttons are always hidden. The list is hidden when hidden is true.
     */
    private void setEffectsPreviewHidden(boolean hidden) {
        if (callback != null) {
            callback.onButtonsVisibilityChanged(this, false);
        }
        previewList.setNeedShowEffects(!hidden);
    }

    /**
     * Re-measures the view at its current size with EXACTLY specs and lays it out in place;
     * requestLayout posts this, so each layout request also gets a manual pass from the message
     * queue.
     */
    private void layoutSelf() {
        int widthMeasure = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
        int heightMeasure = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
        measure(widthMeasure, heightMeasure);
        layout(getLeft(), getTop(), getRight(), getBottom());
    }

    /**
     * Stops the GL view, the preview thumbnails and the ticker; the resumed flag is left to
     * pause().
     */
    public void pausePlayback() {
        videoView.onPause();
        previewList.stopPreviews();
        progressTicker.stop();
    }

    public void resumePlayback() {
        videoView.onResume();
        previewList.startPreviews();
        // The ticker restarts only if the player is still playing after the resume.
        if (videoView.isPlaying()) {
            progressTicker.start();
        }
    }

    public void startEffectPreview() {
        // Cleared so the next filter starts at the playback position, not at the last commit
        // point.
        effectStartMs = -1;
        videoView.play();
        progressTicker.start();
    }

    public void stopEffectPreview() {
        videoView.pause();
        progressTicker.stop();
    }

    public void refreshEffects() {
        // The bar is invalidated after commitPending so it repaints with the updated timeline;
        // postInvalidate can be called off the UI thread.
        effectsComposition.commitPending();
        seekBar.postInvalidate();
        updateEffectsState();
    }

    /**
     * Edge-triggered: the callback hears only about changes of hasAnimating(), not every call.
     */
    public void updateEffectsState() {
        if (effectsComposition.hasAnimating() && !hasEffects) {
            hasEffects = true;
            if (callback != null)
                callback.onProEffectChanged(this, true);
        } else if (!effectsComposition.hasAnimating() && hasEffects) {
            hasEffects = false;
            if (callback != null)
                callback.onProEffectChanged(this, false);
        }
    }

    @Override
    public void onEffectLongPressed(VideoEffect effect) {
        switch (editorMode) {
            case Filter:
                // A start left by the last commit wins over the current playback position.
                if (effectStartMs >= 0) {
                    applyEffect(effect, effectStartMs);
                } else {
                    applyEffect(effect, videoView.getCurrentPosition());
                }
                break;
            case Touch:
                previewList.setSelectedEffect(effect);
                stopEffectPreview();
                break;
            case Frame: {
                // A different frame effect replaces the base effects and spans the whole clip via
                // WHOLE_CLIP_MS; pressing the current one removes it.
                if (this.frameEffect != effect) {
                    effectsComposition.removeBaseEffects();
                    applyEffect(effect, 0);
                    commitEffect(EffectTimeline.WHOLE_CLIP_MS);
                    this.frameEffect = effect;
                    previewList.setSelectedEffect(effect);
                } else {
                    this.frameEffect = null;
                    effectsComposition.removeBaseEffects();
                    previewList.setSelectedEffect(null);
                }
                break;
            }
        }
    }

    @Override
    public void onEffectLongPressReleased(VideoEffect effect) {
        // Only Filter mode commits on release; the other modes have nothing open from the press.
        if (editorMode == EditorMode.Filter) {
            commitEffect(videoView.getCurrentPosition());
        }
    }

    @Override
    public void onRestore() {
        // Playback comes back only if the host had this view resumed.
        if (resumed) {
            resumePlayback();
        }
    }

    @Override
    public void onEffectClicked(VideoEffect effect) {
        switch (this.editorMode) {
            case Filter:
                if (effectsComposition.hasCurrent()) {
                    // Read before commitEffect, which clears the selection.
                    VideoEffect old = previewList.getSelectedEffect();
                    commitEffect(videoView.getCurrentPosition());
                    if (old != effect) {
                        applyEffect(effect, effectStartMs);
                    }
                } else if (effectStartMs >= 0) {
                    applyEffect(effect, effectStartMs);
                } else {
                    applyEffect(effect, videoView.getCurrentPosition());
                }
                break;
            case Touch:
                // A new draw effect is only selected here; it starts on the next touch.
                if (effectsComposition.hasCurrent()) {
                    commitEffect(videoView.getCurrentPosition());
                }
                previewList.setSelectedEffect(effect);
                break;
            case Frame:
                if (this.frameEffect != effect) {
                    effectsComposition.removeBaseEffects();
                    applyEffect(effect, 0);
                    commitEffect(EffectTimeline.WHOLE_CLIP_MS);
                    this.frameEffect = effect;
                    previewList.setSelectedEffect(effect);
                } else {
                    this.frameEffect = null;
                    effectsComposition.removeBaseEffects();
                    previewList.setSelectedEffect(null);
                }
                break;
        }
    }

    @Override
    public void onPreDetach() {
        // Playback is paused before detaching only when it was resumed.
        if (resumed) pausePlayback();
    }

    /**
     * For each placed effect, finds its index by title in each catalogue list and reports it under
     * that list's key. An effect placed twice appears twice, and a title matching several
     * catalogue entries yields one item per match.
     */
    public EventParams getEffectsInfo() {
        EventParams editor = EventParams.createArray();
        EventParams draw = EventParams.createArray();
        EventParams frame = EventParams.createArray();
        for (VideoEffect effect : effectsComposition.getEffects()) {
            for (int i = 0; i < filterEffects.size(); i++) {
                if (TextUtils.equals(filterEffects.get(i).getTitle(), effect.getTitle())) {
                    editor.add(buildEffectInfo(effect, i));
                }
            }
            for (int i = 0; i < drawEffects.size(); i++) {
                if (TextUtils.equals(drawEffects.get(i).getTitle(), effect.getTitle())) {
                    draw.add(buildEffectInfo(effect, i));
                }
            }
            for (int i = 0; i < frameEffects.size(); i++) {
                if (TextUtils.equals(frameEffects.get(i).getTitle(), effect.getTitle())) {
                    frame.add(buildEffectInfo(effect, i));
                }
            }
        }

        return EventParams.create()
                .putParams("editor_effects", editor)
                .putParams("draw_effects", draw)
                .putParams("frame_effects", frame);
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * cancel(true) asks for interruption and this promise resolves at once; the export's own
     * promise is left to the listener callbacks.
     */
    public void cancelExport(OncePromise promise) {
        if (exportTask != null) {
            exportTask.cancel(true);
            promise.resolve(null);
        } else {
            promise.reject("Current session is null");
        }
    }

    @Override
    public void onClick(View view) {
        if (view == videoView) {
            if (videoView.isPlaying()) {
                stopEffectPreview();
            } else {
                startEffectPreview();
            }
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == Player.STATE_READY) {
            if (!durationSet && videoView.getDuration() > 2000) {
                seekBar.setMax(videoView.getDuration());
                durationSet = true;
            }
            // E.g. drags to 1000, 1500, 1800 ms during one seek: seekTo(1000) runs and pendingSeek
            // ends at 1800; the next READY issues seekTo(1800) and stays seeking; the READY after
            // that syncs the bar and clears seeking.
            if (pendingSeek >= 0) {
                videoView.seekTo(pendingSeek);
                pendingSeek = -1;
            } else {
                seekBar.setProgress(videoView.getCurrentPosition());
                seeking = false;
            }
        } else if (playbackState == Player.STATE_ENDED) {
            // Looping is off only between applyEffect and commitEffect, so reaching the end closes
            // the open effect at the clip's duration.
            commitEffect(videoView.getDuration());
            seekBar.setProgress(videoView.getDuration());
            stopEffectPreview(); // And stop it
            videoView.seekTo(0); // Move to the beginning
            effectStartMs = -1; // The next effect starts where playback is
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Dragging the bar drops the stored effect start so the next filter begins at the new
            // position.
            effectStartMs = -1;
            // While a seek is still running, only the latest position is kept for later
            if (!seeking) {
                videoView.seekTo(progress);
                seeking = true;
            } else {
                pendingSeek = progress;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == videoView) {
            if (editorMode == EditorMode.Touch) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // With no draw effects there is nothing to draw with.
                        if (previewList.getSelectedEffect() == null) break;
                        applyEffect(previewList.getSelectedEffect(), videoView.getCurrentPosition());
                        setEffectsPreviewHidden(true);
                        startEffectPreview();
                        // The point is in the [-1, 1] space from getNormalizedTouch.
                        effectsComposition.setTouchPos(getNormalizedTouch(v, event));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                        if (effectsComposition.hasCurrent()) {
                            commitEffect(videoView.getCurrentPosition());
                        }
                        effectsComposition.setTouchPos(new PointF(0, 0));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        effectsComposition.setTouchPos(getNormalizedTouch(v, event));
                        break;
                }
            } else {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onClick(v);
                    if (effectsComposition.hasCurrent()) {
                        commitEffect(videoView.getCurrentPosition());
                    }
                }
            }

            return true;
        }
        return false;
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        post(relayoutTask);
    }

    public EventParams buildEffectInfo(VideoEffect effect, int position) {
        return EventParams.create()
                .putString("name", effect.getTitle())
                .putBoolean("is_pro", effect.isPaid())
                .putInt("position", position);
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setCallback(MuEditorModule.EditorCallback callback) {
        this.callback = callback;
    }

    /**
     * Only a real mode change pauses playback, rewinds both the player and the bar and drops the
     * stored effect start. Calling it with the current mode just refreshes the list.
     */
    public void setEditorMode(EditorMode editorMode) {
        boolean hasChanged = this.editorMode != editorMode;
        this.editorMode = editorMode;

        // Each mode swaps in its own list and display style; Touch preselects the first draw
        // effect so a touch draws at once, and Frame reselects the stored frame effect.
        switch (this.editorMode) {
            case Filter:
                previewList.setEffects(filterEffects, this);
                previewList.setIsSquareEffects(true);
                previewList.setShowOnlySelectedEffect(true);
                previewList.setSelectedEffect(null);
                break;
            case Touch:
                previewList.setEffects(drawEffects, this);
                previewList.setIsSquareEffects(false);
                previewList.setShowOnlySelectedEffect(false);
                if(drawEffects.size() > 0) {
                    previewList.setSelectedEffect(drawEffects.get(0));
                } else {
                    previewList.setSelectedEffect(null);
                }
                break;
            case Frame:
                previewList.setEffects(frameEffects, this);
                previewList.setIsSquareEffects(true);
                previewList.setSelectedEffect(frameEffect);
                previewList.setShowOnlySelectedEffect(false);
                break;
        }

        if(hasChanged) {
            stopEffectPreview();
            videoView.seekTo(0);
            seekBar.setProgress(0);
            effectStartMs = -1;
        }
    }

    /**
     * Rebuilds all three catalogues from JS data. "isPro" becomes the paid flag; entries with "id"
     * go through createEffectById, others through their "effectData" map, and null results are
     * skipped. "isFrame" takes priority, then MovingEffect instances go to the draw list and the
     * rest become filters.
     */
    public void setEffectsData(ReadableArray effectsData) {
        this.frameEffects.clear();
        this.drawEffects.clear();
        this.filterEffects.clear();

        for (int i = 0; i < effectsData.size(); i++) {
            ReadableMap data = effectsData.getMap(i);
            boolean isEditor = data.getBoolean("isPro");
            boolean isFrameEffect = data.hasKey("isFrame") && data.getBoolean("isFrame");

            VideoEffect effect;

            if (data.hasKey("id")) {
                effect = EffectsFactory.createEffectById(data.getString("id"));
            } else {
                effect = EffectsFactory.createEffectFromData(data.getMap("effectData"));
            }

            if (effect != null) {
                if (isFrameEffect) {
                    frameEffects.add(effect);
                } else if (effect instanceof MovingEffect) {
                    drawEffects.add(effect);
                } else {
                    filterEffects.add(effect);
                    // The index is taken after the add, so the first filter gets EFFECT_COLORS[1]
                    // and the ninth wraps to [0].
                    effect.setColor(EFFECT_COLORS[filterEffects.size() % EFFECT_COLORS.length]);
                }
                effect.setPaid(isEditor);
            }
        }

        // A fresh horizontal layout manager is set on each call.
        previewList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // Reapplies the current mode so the list shows the new effects; as the mode is unchanged,
        // playback is not reset.
        setEditorMode(editorMode);
    }

    @Override
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setResultHeight(int resultHeight) {
        this.resultHeight = resultHeight;
    }

    public void setResultWidth(int resultWidth) {
        this.resultWidth = resultWidth;
    }

    public void setVideoId(String videoId) {
        // durationSet is reset only for a new id, so setting the same video again keeps the bar's
        // max.
        if (!TextUtils.equals(this.videoId, videoId)) {
            this.videoId = videoId;
            this.durationSet = false;
        }
        // A RuntimeException from player or preview setup is only printed; the timeline below is
        // attached anyway.
        try {
            seekBar.setProgress(0);
            seekBar.setVideoPath(videoId);
            videoView.setVideoPath(videoId);
            previewList.setVideoPath(videoId);
            videoView.setLooping(true);
            videoView.addEventListener(this);
            videoView.pause();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Video view and seek bar share the same timeline instance that the editing methods
        // change.
        videoView.setEffectsCollection(effectsComposition);
        seekBar.setEffectsComposition(effectsComposition);
    }

    public void pause() {
        // pause and resume act only on a real change of the resumed flag.
        if (resumed) {
            resumed = false;
            pausePlayback();
        }
    }

    public void resume() {
        if (!resumed) {
            resumed = true;
            resumePlayback();
        }
    }

    /**
     * One shared Runnable, so each requestLayout posts the same task.
     */
    private final Runnable relayoutTask = this::layoutSelf;

    @Override
    public void onDetach() {
        // Do nothing
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Do nothing
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Do nothing
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Do nothing
    }

    @Override
    public void onPositionDiscontinuity() {
        // Do nothing
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        // Do nothing
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Do nothing
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        // Do nothing
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Do nothing
    }

    /**
     * Filter places timed effects from taps and presses, Touch draws effects with the finger,
     * Frame keeps one effect over the whole clip.
     */
    public enum EditorMode {
        Filter, Touch, Frame
    }

    /**
     * Closes an open effect at the playback position; does nothing when none is open.
     */
    public void commitIfActive() {
        if (effectsComposition.hasCurrent()) {
            commitEffect(videoView.getCurrentPosition());
        }
    }

    /**
     * videoId is used as the source file path; playback is paused before the transcode starts.
     */
    public void export(OncePromise promise) {
        videoView.pause();
        startExport(new File(videoId), promise);
    }
}
