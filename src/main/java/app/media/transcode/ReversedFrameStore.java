/*
 * Stores encoded samples so they can be read back in presentation-time order. Each non-empty
 * sample is written to its own temp file, and an entry is kept holding a copied BufferInfo and
 * that file's index; empty samples get index -1 and no file. sortByTime orders the entries, and
 * readFrame then hands them out from the front, loading the bytes into the caller's buffer and
 * removing the entry. deleteCacheFiles removes the files but leaves the entry list as it is.
 */
package app.media.transcode;

import android.media.MediaCodec.BufferInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.cydera.mustar.MainApplication;

public class ReversedFrameStore {
    /**
     * Pairs a copied BufferInfo with an index into files, or -1 when the sample had no bytes.
     */
    private static class FrameEntry {
        public FrameEntry(BufferInfo info, int fileIndex){
            this.info = info;
            this.fileIndex = fileIndex;
        }

        public BufferInfo info;
        public int fileIndex;
    }

    private ArrayList<FrameEntry> frames = new ArrayList<>();
    private ArrayList<File> files = new ArrayList<>();

    private void saveChunk(byte[] data) throws IOException {
        // Files are named by the current count, so a new file's index equals the fileIndex that
        // addFrame computed before calling this.
        File file = MainApplication.createTempFileSafely("reverse" + files.size(), "cache");
        FileOutputStream stream = new FileOutputStream(file);
        try {
            stream.write(data);
        } finally {
            stream.close();
        }
        files.add(file);
    }

    public double getFractionConsumed(){
        // One minus the ratio of remaining entries to saved files; for example, 3 entries left out
        // of 12 files gives 0.75.
        return 1 - (double) frames.size() / files.size();
    }

    /**
     * Returns null once no entries remain. The returned info has offset 0, so after clear() the
     * bytes start at position 0 of destination.
     */
    public BufferInfo readFrame(ByteBuffer destination) throws IOException {
        destination.clear();

        if(frames.size() > 0) {
            FrameEntry entry = frames.get(0);
            BufferInfo info = entry.info;
            // Empty frames have no cache file
            if (entry.fileIndex < 0) {
                frames.remove(0);
                return info;
            }
            File file = files.get(entry.fileIndex);

            FileInputStream stream = new FileInputStream(file);

            try {
                byte[] bytes = new byte[info.size];
                int bytesRead = stream.read(bytes, 0, bytes.length);
                // A single read must fill the whole frame; a short read throws instead of passing
                // on partial data.
                if(bytesRead != bytes.length) throw new RuntimeException("bytes read != bytes stored");
                if(destination.capacity() < info.size)
                    throw new RuntimeException("Can't store buffer! BufferSize = " + destination.capacity() + "; frame size = " + info.size);
                destination.put(bytes);
                // The entry is removed only after the copy succeeds, so a throw leaves it at the
                // front.
                frames.remove(0);
            } finally {
                stream.close();
            }

            return info;
        } else
            return null;
    }

    public void deleteCacheFiles(){
        for(File file : files)
            file.delete();
    }

    public void sortByTime(){
        // Collections.sort is stable and ascending by time; empty samples were stored with time 0,
        // so they move to the front.
        Collections.sort(frames, new Comparator<FrameEntry>() {
            @Override
            public int compare(FrameEntry a, FrameEntry b) {
                return compareTimestamps(a.info.presentationTimeUs, b.info.presentationTimeUs);
            }

            private int compareTimestamps(long a, long b){
                return a < b ? -1 : a == b ? 0 : 1;
            }
        });
    }

    public void addFrame(ByteBuffer bytes, BufferInfo info) throws IOException {
        int fileIndex;
        if(info.size > 0) {
            fileIndex = files.size();

            // Copies only the sample's region and then restores position to offset; the limit is
            // left at offset + size.
            bytes.position(info.offset);
            bytes.limit(info.offset + info.size);
            byte[] byteArray = new byte[info.size];
            bytes.get(byteArray);
            bytes.position(info.offset);

            saveChunk(byteArray);
        } else {
            fileIndex = -1;
        }

        BufferInfo copy = new BufferInfo();
        // Offset is reset to 0 because the stored bytes start at the beginning of the array; empty
        // samples get time 0.
        copy.set(0, info.size, info.size == 0 ? 0 : info.presentationTimeUs, info.flags);
        frames.add(new FrameEntry(copy, fileIndex));
    }
}
