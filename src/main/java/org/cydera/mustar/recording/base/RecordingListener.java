/*
 * Callbacks for a recording starting and for its finished file with timing metadata.
 */
package org.cydera.mustar.recording.base;

import java.io.File;
import java.util.Map;

public interface RecordingListener {
    void onRecordingComplete(File file, Map<String, Long> metadata);
    void onRecordingStarted();
}
