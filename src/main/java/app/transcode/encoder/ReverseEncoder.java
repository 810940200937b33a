package app.transcode.encoder;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * The reverse pipeline hands decoded frames straight to the encoder, so the encoder keeps the
 * source size and takes the YUV layout the decoder is asked for.
 */
public class ReverseEncoder extends Encoder {
    public ReverseEncoder(int bitRate) {
        super(bitRate);
    }

    @Override
    public MediaFormat videoFormatFor(MediaFormat sourceFormat) {
        return videoFormat(sourceFormat.getInteger(MediaFormat.KEY_WIDTH), sourceFormat.getInteger(MediaFormat.KEY_HEIGHT),
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
    }
}
