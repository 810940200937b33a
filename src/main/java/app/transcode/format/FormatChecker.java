/*
 * Checks a track format before muxing. A null format, a MIME type outside the lists below, or a
 * missing key (width and height for video, sample rate and channel count for audio) each throws
 * IllegalArgumentException.
 */
package app.transcode.format;

import android.media.MediaFormat;

import java.util.Arrays;
import java.util.List;

/**
 * Throws when a track format is one the MP4 muxer cannot take.
 */
public class FormatChecker {
    /**
     * Only these types pass checkVideoFormat; any other MIME type, including null, is rejected.
     */
    private static final List<String> VIDEO_TYPES = Arrays.asList(MediaFormat.MIMETYPE_VIDEO_AVC,
            MediaFormat.MIMETYPE_VIDEO_HEVC, MediaFormat.MIMETYPE_VIDEO_MPEG4, MediaFormat.MIMETYPE_VIDEO_H263);
    private static final List<String> AUDIO_TYPES = Arrays.asList(MediaFormat.MIMETYPE_AUDIO_AAC,
            MediaFormat.MIMETYPE_AUDIO_AMR_NB, MediaFormat.MIMETYPE_AUDIO_AMR_WB);

    public static void checkVideoFormat(MediaFormat format) {
        check(format, VIDEO_TYPES, MediaFormat.KEY_WIDTH, MediaFormat.KEY_HEIGHT);
    }

    public static void checkAudioFormat(MediaFormat format) {
        check(format, AUDIO_TYPES, MediaFormat.KEY_SAMPLE_RATE, MediaFormat.KEY_CHANNEL_COUNT);
    }

    /**
     * The checks run in order (null, then type, then keys), so the message names the first problem
     * found; keys are only tested for presence.
     */
    private static void check(MediaFormat format, List<String> types, String... keys) {
        if (format == null) {
            throw new IllegalArgumentException("No track format");
        }
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (!types.contains(mime)) {
            throw new IllegalArgumentException("MP4 cannot hold " + mime);
        }
        for (String key : keys) {
            if (!format.containsKey(key)) {
                throw new IllegalArgumentException(mime + " format has no " + key);
            }
        }
    }
}
