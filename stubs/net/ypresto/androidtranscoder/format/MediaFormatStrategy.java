// Stand-in for android-transcoder's net.ypresto.androidtranscoder.format.MediaFormatStrategy (not
// served by any registry): only the audio half the app's audio transcoder uses.
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {
    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
