/*
 * Parses one tutorial step from a bridge map, converting its start and end times from seconds to
 * milliseconds and filling defaults for optional keys.
 */
package org.cydera.mustar.recording;

import com.facebook.react.bridge.ReadableMap;

public class TutorialStep {
    private String hint;
    private long startTime;
    private long endTime;
    private PlaybackSpeed speed;
    private boolean needToStop;
    private int cameraPosition;

    public static TutorialStep fromMap(ReadableMap map) {
        TutorialStep step = new TutorialStep();
        step.hint = map.getString("hint");
        // Seconds become milliseconds and the cast truncates, e.g. 1.25 gives 1250.
        step.startTime = (long) (map.getDouble("from") * 1000.0);
        step.endTime = (long) (map.getDouble("to") * 1000.0);
        // Missing keys default to Normal speed, no stop, and camera position 2; the speed index is
        // an enum ordinal.
        step.speed = map.hasKey("speed") ? PlaybackSpeed.values()[map.getInt("speed")] : PlaybackSpeed.Normal;
        step.needToStop = map.hasKey("needToStop") && map.getBoolean("needToStop");
        step.cameraPosition = map.hasKey("cameraPosition") ? map.getInt("cameraPosition") : 2;

        return step;
    }

    public int getCameraPosition() {
        return cameraPosition;
    }

    public String getHint() {
        return hint;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public PlaybackSpeed getSpeed() {
        return speed;
    }

    public boolean getNeedToStop() {
        return needToStop;
    }
}
