package app.transcode;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Test media as a device's extractor sees it: one track per file, a sample every frameUs made of
 * two bytes holding first + its number, -1 past the last sample and IOException for a file it
 * does not know. Robolectric's own extractor shadow has no sample times and no end of data.
 */
@Implements(MediaExtractor.class)
public class ShadowSampleExtractor {
    private static class Media {
        MediaFormat format;
        int samples;
        long frameUs;
        int first;
    }

    private static final Map<String, Media> files = new HashMap<>();

    private Media media;
    private int selected = -1;
    private int sample;

    public static void addFile(String path, MediaFormat format, int samples, long frameUs, int first) {
        Media media = new Media();
        media.format = format;
        media.samples = samples;
        media.frameUs = frameUs;
        media.first = first;
        files.put(path, media);
    }

    @Resetter
    public static void reset() {
        files.clear();
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        media = files.get(path);
        if (media == null) throw new IOException("Failed to instantiate extractor.");
    }

    @Implementation
    protected int getTrackCount() {
        return 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return media.format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected = index;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return sample < media.samples ? selected : -1;
    }

    @Implementation
    protected long getSampleTime() {
        return sample < media.samples ? sample * media.frameUs : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (sample >= media.samples) return -1;
        byte value = (byte) (media.first + sample);
        buffer.clear().position(offset);
        buffer.put(new byte[]{value, value}).flip().position(offset);
        return 2;
    }

    @Implementation
    protected boolean advance() {
        return ++sample < media.samples;
    }
}
