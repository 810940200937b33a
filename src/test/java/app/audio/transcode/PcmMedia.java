/*
 * Provides a byte-file test track, plus Robolectric shadows for MediaExtractor and
 * MediaMetadataRetriever that read it. The extractor shadow registers a file's whole content as
 * one AAC-labelled track and derives each sample's time from the bytes read so far. The retriever
 * shadow derives the duration from the file size. Both depend on the same BYTES_PER_SECOND rate.
 */
package app.audio.transcode;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * Test media: a file's bytes are its audio, 16-bit stereo at 4096 Hz (16384 bytes a second), and
 * the codecs pass bytes through, so what a transcode writes can be compared byte for byte.
 */
public class PcmMedia {
    public static final int BYTES_PER_SECOND = 4096 * 4;

    /** A track of the given length whose left samples count up and whose right samples are 0. */
    public static File write(File file, double seconds) throws IOException {
        // One second gives 16384 bytes, and fractional lengths are truncated to whole bytes.
        byte[] data = new byte[(int) (seconds * BYTES_PER_SECOND)];
        for (int frame = 0; frame < data.length / 4; frame++) {
            // The left sample stores the low 16 bits of the frame number, little-endian: frame 300
            // gives bytes 44, 1, 0, 0. The count wraps after 65535.
            data[frame * 4] = (byte) frame;
            data[frame * 4 + 1] = (byte) (frame >> 8);
        }
        Files.write(file.toPath(), data);
        return file;
    }

    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        private long position;
        private int lastRead;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            File file = new File(path);
            // A path with no file adds no track before the base shadow's call.
            if (file.exists()) {
                try {
                    addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 4096, 2),
                            Files.readAllBytes(file.toPath()));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            super.setDataSource(path);
        }

        @Implementation
        @Override
        protected int readSampleData(ByteBuffer buffer, int offset) {
            lastRead = super.readSampleData(buffer, offset);
            return lastRead;
        }

        @Implementation
        @Override
        protected boolean advance() {
            // A negative read result does not move the position, so the sample time stays where
            // the data ended.
            position += Math.max(lastRead, 0);
            return super.advance();
        }

        @Implementation
        protected long getSampleTime() {
            // Bytes consumed are converted to microseconds: after 8192 bytes the time is 500000
            // us.
            return position * 1000000L / BYTES_PER_SECOND;
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri) {
            // The duration is in milliseconds and comes from the file length: a 16384-byte file
            // reports 1000.
            addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(new File(uri.getPath()).length() * 1000 / BYTES_PER_SECOND));
            super.setDataSource(context, uri);
        }
    }
}
