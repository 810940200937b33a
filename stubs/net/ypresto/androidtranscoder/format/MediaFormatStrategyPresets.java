// Stand-in for android-transcoder's net.ypresto.androidtranscoder.format.MediaFormatStrategyPresets (not
// served by any registry): a() is the audio output format the app's audio transcoder uses, AAC LC at
// 128 kbit/s with the input's sample rate and channel count.
package net.ypresto.androidtranscoder.format;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public final class MediaFormatStrategyPresets {
    private MediaFormatStrategyPresets() {}

    public static MediaFormatStrategy a() {
        return inputFormat -> {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                    inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            return format;
        };
    }
}
