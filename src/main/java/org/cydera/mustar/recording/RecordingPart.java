/*
 * Holds one recorded segment: its id, video file, timing within the video and the player, playback
 * speed with an optional mid-segment speed change, camera position, and how far through the track
 * recording had got. Parts are built from native recording info, as an empty placeholder, or from
 * a bridge map. toMap writes the keys that fromMap reads, with the enum fields stored as ordinals.
 */
package org.cydera.mustar.recording;

import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import events.params.EventParams;

import java.io.File;
import java.util.Map;

public class RecordingPart {
    public final String partId;
    public PlaybackSpeed speed;
    public double progress;
    public double trackDuration;
    public boolean finishable;
    public boolean resumable;
    public File videoFile;

    public long partDuration;
    public long startOffset;
    public long playerStart;
    public long playerEnd;
    /**
     * toMap writes the absolute value, so a negative ratio comes back positive through fromMap.
     */
    public final float speedRatio;
    public int cameraPosition;

    /**
     * Null means no mid-segment speed change; toMap then omits the four middle-speed keys.
     */
    public PlaybackSpeed middleSpeed;
    public float middleSpeedScale;
    public long middleSpeedFromPlayerTime;
    public long middleSpeedFromVideoTime;

    /**
     * The videoStart argument is stored as startOffset.
     */
    private RecordingPart(String partId, File videoFile, float speedRatio, long duration, long playerStart, long playerEnd, long videoStart, int cameraPosition, PlaybackSpeed speed) {
        this.partId = partId;
        this.videoFile = videoFile;
        this.speedRatio = speedRatio;
        this.partDuration = duration;
        this.playerStart = playerStart;
        this.playerEnd = playerEnd;
        this.startOffset = videoStart;
        this.cameraPosition = cameraPosition;
        this.speed = speed;
    }


    public RecordingPart(String partId, File videoFile, float speedRatio, Map<String, Long> videoInfo, int cameraPosition, PlaybackSpeed speed) {
        // All four keys must be present, because unboxing a missing Long throws
        // NullPointerException.
        this(partId, videoFile, speedRatio, videoInfo.get("duration"), videoInfo.get("playerStart"), videoInfo.get("playerEnd"), videoInfo.get("startOffset"), cameraPosition, speed);
    }

    public static RecordingPart createEmpty(double duration, float speedRatio, PlaybackSpeed speed) {
        // Empty placeholder: empty id, no file, zero timings, progress 0, resumable true and
        // finishable false.
        RecordingPart recordingPart = new RecordingPart("", null, speedRatio, 0, 0, 0,0, 0, speed);
        recordingPart.updateProgress(0, duration, true, false);
        return recordingPart;
    }

    public static RecordingPart fromMap(ReadableMap map) {
        String partId = map.getString("partId");
        double progress = map.getDouble("progress");
        double trackDuration = map.getDouble("trackDuration");
        float speedRatio = (float) map.getDouble("speedRatio");
        boolean finishable = map.getBoolean("finishable");
        boolean resumable = map.getBoolean("resumable");
        File videoFile = new File(map.getString("videoFilePath"));
        // The long fields are read with getInt, so their values must fit in the int range.
        long partDuration = map.getInt("partDuration");

        long startOffset = map.getInt("startOffset");
        long playerStart = map.getInt("playerStart");
        long playerEnd = map.getInt("playerEnd");
        int cameraPosition = map.getInt("cameraPosition");
        // The speed index is the enum ordinal; an index outside the constants throws
        // ArrayIndexOutOfBoundsException.
        PlaybackSpeed speed = PlaybackSpeed.values()[map.getInt("speed")];

        RecordingPart part = new RecordingPart(partId, videoFile, speedRatio, partDuration, playerStart, playerEnd, startOffset, cameraPosition, speed);
        part.updateProgress(progress, trackDuration, resumable, finishable);

        if (map.hasKey("middleSpeed")) {
            part.setMiddleSpeed(
                    PlaybackSpeed.values()[map.getInt("middleSpeed")],
                    (float) map.getDouble("middleSpeedScale"),
                    map.getInt("middleSpeedFromPlayerTime"),
                    map.getInt("middleSpeedFromVideoTime"));
        }

        return part;
    }

    public void updateProgress(double progress, double duration, boolean resumable, boolean finishable) {
        // Bad values are reported to Crashlytics rather than thrown, and negative ones are raised
        // to 0, e.g. progress -0.1 is stored as 0.
        if (duration < 0 || progress < 0 || Double.isNaN(duration) || Double.isNaN(progress)) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("duration = " + duration + "; progress = " + progress));
            duration = Math.max(duration, 0);
            progress = Math.max(progress, 0);
        }
        this.progress = progress;
        this.trackDuration = duration;
        this.finishable = finishable;
        this.resumable = resumable;
    }

    public void setMiddleSpeed(PlaybackSpeed speed, float speedScale, long speedFromPlayerTime, long speedFromVideoTime) {
        this.middleSpeed = speed;
        this.middleSpeedScale = speedScale;
        this.middleSpeedFromPlayerTime = speedFromPlayerTime;
        this.middleSpeedFromVideoTime = speedFromVideoTime;
    }

    public void setMiddleSpeedFromSwitchTimes(PlaybackSpeed middleSpeed, float middleSpeedScale, Map<String, Long> switchTimes) {
        // switchPlayerTime becomes the player time and switchFrameTime the video time; both keys
        // must be present to unbox.
        this.setMiddleSpeed(
                middleSpeed,
                middleSpeedScale,
                switchTimes.get("switchPlayerTime"),
                switchTimes.get("switchFrameTime"));
    }

    public EventParams toMap() {
        // videoFilePath is null when no file is set, as for createEmpty parts.
        EventParams result = EventParams.create()
                .putString("partId", partId)
                .putDouble("progress", progress)
                .putDouble("trackDuration", trackDuration)
                .putDouble("speedRatio", Math.abs(speedRatio))
                .putBoolean("finishable", finishable)
                .putBoolean("resumable", resumable)
                .putString("videoFilePath", videoFile != null ? videoFile.getAbsolutePath() : null)
                .putDouble("partDuration", partDuration)
                .putDouble("startOffset", startOffset)
                .putDouble("playerStart", playerStart)
                .putDouble("playerEnd", playerEnd)
                .putInt("cameraPosition", cameraPosition)
                .putInt("speed", speed.ordinal());

        // Middle-speed keys are written only when a middle speed is set, which matches the hasKey
        // check in fromMap.
        if (middleSpeed != null) {
            result
                    .putInt("middleSpeed", middleSpeed.ordinal())
                    .putDouble("middleSpeedScale", middleSpeedScale)
                    .putDouble("middleSpeedFromPlayerTime", middleSpeedFromPlayerTime)
                    .putDouble("middleSpeedFromVideoTime", middleSpeedFromVideoTime);
        }

        return result;
    }
}
