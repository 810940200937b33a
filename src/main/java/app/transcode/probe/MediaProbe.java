/*
 * Reads a media file's metadata through a MediaMetadataRetriever that open creates, read queries
 * once per key and release frees again before the method returns. Each public method opens and
 * releases its own retriever, so calls share no state; a path setDataSource cannot open throws out
 * of the call.
 */
package app.transcode.probe;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

import app.transcode.model.MediaSpec;

/**
 * Reads a media file's size, duration and rotation from its metadata. Missing values read as 0.
 */
public class MediaProbe {

    public static MediaSpec probe(String path) {
        return probeAt(path, 0);
    }

    /**
     * The file as seen from timeUs on: the duration is what remains after it.
     */
    public static MediaSpec probeAt(String path, long timeUs) {
        MediaMetadataRetriever retriever = open(path);
        MediaSpec spec = new MediaSpec();
        spec.width = (int) read(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        spec.height = (int) read(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        spec.rotation = (int) read(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // The metadata duration is in ms and timeUs in µs, hence the division: a 10000 ms file
        // probed at 2500000 µs gives 10000 - 2500 = 7500. A timeUs past the end makes the duration
        // negative.
        spec.duration = read(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION) - timeUs / 1000;
        release(retriever);
        return spec;
    }

    public static int audioDurationMs(String path) {
        MediaMetadataRetriever retriever = open(path);
        int duration = (int) read(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
        release(retriever);
        return duration;
    }

    private static MediaMetadataRetriever open(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // If setDataSource throws, the retriever is released before the exception is rethrown,
            // so the caller never receives a retriever it would have to free.
            retriever.setDataSource(path);
        } catch (RuntimeException e) {
            release(retriever);
            throw e;
        }
        return retriever;
    }

    private static long read(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // An absent key reads as 0; a present value must be a decimal integer, or Long.parseLong
        // throws NumberFormatException.
        return value == null ? 0 : Long.parseLong(value);
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            // A failed release only logs a warning, so a probe whose values were already read
            // still returns them.
            retriever.release();
        } catch (IOException e) {
            Log.w("MuTranscoder", "Failed to release retriever.", e);
        }
    }
}
