package app.transcode.encoder;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Encodes what the normal pipeline draws into the encoder's input surface, at a fixed size.
 */
public class TimelineEncoder extends Encoder {
    private final int width;
    private final int height;

    public TimelineEncoder(int bitRate, int width, int height) {
        super(bitRate);
        this.width = width;
        this.height = height;
    }

    @Override
    public MediaFormat videoFormatFor(MediaFormat sourceFormat) {
        return videoFormat(width, height, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    }
}
