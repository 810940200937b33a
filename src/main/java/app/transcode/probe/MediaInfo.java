package app.transcode.probe;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

/**
 * Finds the first video and the first audio track of an opened source.
 */
public class MediaInfo {

    /**
     * Track indexes are -1 when the source has no such track.
     */
    public static class TrackInfo {
        public int video = -1;
        public int audio = -1;
        public MediaFormat videoFormat;
        public MediaFormat audioFormat;
    }

    public static TrackInfo read(MediaExtractor extractor) {
        TrackInfo info = new TrackInfo();
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (info.video == -1 && mime.startsWith("video/")) {
                info.video = i;
                info.videoFormat = format;
            } else if (info.audio == -1 && mime.startsWith("audio/")) {
                info.audio = i;
                info.audioFormat = format;
            }
        }
        return info;
    }

    /**
     * Tells the crash report about a source the extractor could not open.
     */
    public static void reportUnreadable(String path) {
        File file = new File(path);
        FirebaseCrashlytics.getInstance().setCustomKey("unreadable_path", path);
        FirebaseCrashlytics.getInstance().setCustomKey("unreadable_exists", String.valueOf(file.exists()));
        FirebaseCrashlytics.getInstance().setCustomKey("unreadable_size", file.length());
    }
}
