package app.transcode.encoder;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Output format policy of a request. Audio that MP4 holds as it is (AAC) is copied, which a null
 * audio format means; other audio is re-encoded to AAC.
 */
public abstract class Encoder {
    protected final int bitRate;

    protected Encoder(int bitRate) {
        this.bitRate = bitRate;
    }

    public abstract MediaFormat videoFormatFor(MediaFormat sourceFormat);

    public MediaFormat audioFormatFor(MediaFormat sourceFormat) {
        if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(sourceFormat.getString(MediaFormat.KEY_MIME))) {
            return null;
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                sourceFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), sourceFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        return format;
    }

    // 30 frames a second, matching the 33 ms step of the normal pipeline.
    protected MediaFormat videoFormat(int width, int height, int colorFormat) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return format;
    }
}
