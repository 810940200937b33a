/*
 * Saves the bytes streamed over HTTP to disk while passing them on to the player unchanged. Each
 * open() starts a Segment with its own part file derived from filePath, read() appends to that
 * part, and close() records the segment's length and then tries to finish. Finishing sorts
 * segments by start offset, checks that they cover byte 0 up to the longest reported length with
 * no gap, trims overlaps, concatenates the parts into filePath and notifies the weakly held
 * listener. After that, later opens and reads write nothing.
 */
package org.cydera.mustar.player.cache;

import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Predicate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SaveToFileHttpDataSource extends DefaultHttpDataSource {

    /**
     * Range fetched by one open() call: a part file plus the absolute offset and byte count it
     * holds; size stays 0 until the segment is closed.
     */
    private static class Segment {
        File file;
        long position; // start byte offset of segment
        long size; // length of segment in bytes
        @Override
        public String toString() {
            return "{" +
                    "position = " + position +
                    "; size = " + size +
                    "}";
        }
    }

    private String filePath;
    /**
     * Set before the merge is attempted on a complete set, so it stops all further segment
     * creation and writing even if the merge then fails.
     */
    private boolean finished = false;
    private ArrayList<Segment> segments = new ArrayList<>();
    private Segment currentSegment;
    /**
     * Largest length any open() has reported; it stays at C.LENGTH_UNSET (-1) until an open
     * reports a known length, and isComplete() needs the covered range to end exactly here.
     */
    private long totalBytes = C.LENGTH_UNSET; // not known yet
    /**
     * Null until the current connection delivers its first byte, which is how
     * closeCurrentSegment() tells an empty segment apart.
     */
    private OutputStream outputStream;
    /**
     * Held weakly, so this source does not keep the listener alive; the callback is skipped once
     * it has been collected.
     */
    private WeakReference<SaveToFileHttpDataSourceFactory.FileSavedListener> fileSavedListener;

    public SaveToFileHttpDataSource(String userAgent, Predicate<String> contentTypePredicate, TransferListener<? super DefaultHttpDataSource> listener,
                                    int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects,
                                    RequestProperties defaultRequestProperties, String filePath, SaveToFileHttpDataSourceFactory.FileSavedListener fileSavedListener) {
        super(userAgent, contentTypePredicate, listener, connectTimeoutMillis, readTimeoutMillis, allowCrossProtocolRedirects, defaultRequestProperties);
        this.filePath = filePath;
        this.fileSavedListener = new WeakReference<>(fileSavedListener);
    }

    private void finishSaving() {
        // Sorting comes first because isComplete() and computeSegmentSizes() both compare
        // neighbours in offset order.
        sortSegments();
        if (isComplete()) {
            computeSegmentSizes();
            finished = true;
            boolean merged = mergeSegments();
            SaveToFileHttpDataSourceFactory.FileSavedListener listener = fileSavedListener.get();
            if (merged && listener != null) {
                listener.onFileSaved(filePath);
            }
        }
    }

    /**
     * Walks the sorted segments tracking the highest end byte reached from 0; a segment starting
     * past that end is a gap. Example: 0+100 and 100+50 reach 150, complete if totalBytes is 150;
     * 0+100 and 120+30 leave bytes 100 to 119 uncovered and return false.
     */
    private boolean isComplete() {
        long totalMaxByte = 0;
        boolean contiguous = true;
        for (Segment segment : segments) {
            if (segment.position <= totalMaxByte) {
                totalMaxByte = Math.max(segment.position + segment.size, totalMaxByte);
            } else {
                contiguous = false;
            }
        }
        return contiguous && (totalMaxByte == totalBytes);
    }

    /**
     * The segment size is taken from bytesRead() for the current connection. If no byte was
     * written, there is no output file, because it is only created on the first read, and the
     * segment is dropped.
     */
    private void closeCurrentSegment() {
        Log.d("SaveToFileHttp", "close; file = " + filePath + "; open; bytesSkipped = " + bytesSkipped());
        if (outputStream != null) {
            // bytesRead() counts only this connection's bytes, so together with position it gives
            // the absolute range the part file holds.
            currentSegment.size = bytesRead();
            currentSegment = null;
            try {
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Completion is checked after every segment that wrote data, so whichever close first
            // leaves full coverage performs the merge.
            finishSaving();
        } else if (currentSegment != null) {
            // Removing the empty segment keeps a zero-length range with no part file out of
            // isComplete() and mergeSegments().
            segments.remove(currentSegment);
            currentSegment = null;
        }
    }

    /**
     * Trims each segment to end where the next one starts, so overlapping bytes are merged only
     * once. Example: segments at 0 (size 100) and 50 give the first one a size of 50. A next
     * segment lying wholly inside the current one adds nothing and is dropped with its part file.
     * The last segment keeps its read count.
     */
    private void computeSegmentSizes() {
        for (int i = 0; i < segments.size() - 1; ++i) {
            Segment current = segments.get(i);
            Segment next = segments.get(i + 1);
            if (next.position + next.size <= current.position + current.size) {
                segments.remove(i + 1).file.delete();
                // Step back so the same current segment is compared with the segment that has
                // moved into slot i + 1.
                --i;
            } else {
                // Example: current at 0 holding 100 bytes, next at 60 ending at 150: current keeps
                // 60 bytes and next supplies bytes 60 to 149.
                current.size = next.position - current.position;
            }
        }
    }

    private void sortSegments() {
        Collections.sort(segments, new Comparator<Segment>() {
            @Override
            public int compare(Segment s1, Segment s2) {
                // Ascending by start offset; Collections.sort is stable, so equal offsets keep the
                // order they were opened in.
                return compareLongs(s1.position, s2.position);
            }
            int compareLongs(long c1, long c2) {
                if (c1 < c2) return -1;
                else if (c1 > c2) return 1;
                else return 0;
            }
        });
    }

    /**
     * Concatenates the segment files in position order into filePath, deleting each part once it
     * has been copied. Returns false if a file error stopped it.
     */
    private boolean mergeSegments() {
        try {
            FileOutputStream output = new FileOutputStream(filePath);
            byte[] buffer = new byte[4096];
            for (Segment segment : segments) {
                FileInputStream input = new FileInputStream(segment.file);
                long toRead = segment.size;
                int read = 0;
                while (read >= 0) {
                    // Writes are capped at segment.size: once toRead reaches 0 the min yields 0
                    // and nothing more is written, while reading goes on until input.read()
                    // returns -1, which ends the loop.
                    read = (int) Math.min(toRead, input.read(buffer, 0, buffer.length));
                    toRead -= read;
                    if (read > 0) {
                        output.write(buffer, 0, read);
                    }
                }
                input.close();
                // Each part file is deleted once its bytes have been copied.
                segment.file.delete();
            }
            output.close();
            segments.clear();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void close() throws HttpDataSourceException {
        // Segment bookkeeping and any merge run before super.close(), so they happen even if
        // closing the connection throws.
        closeCurrentSegment();
        super.close();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        // super.open() runs first, so a failed connection throws before any segment is recorded.
        long bytesToRead = super.open(dataSpec);
        totalBytes = Math.max(bytesToRead, totalBytes);
        if (!finished) {
            if (filePath != null) {
                currentSegment = new Segment();
                // Part files are filePath plus "_" and an index; the index is the list size, so a
                // name is reused only after an empty segment was dropped.
                currentSegment.file = new File(filePath + "_" + segments.size());
                currentSegment.position = dataSpec.position;
                segments.add(currentSegment);
                Log.d("SaveToFileHttp", "open;  file = " + filePath + "; open; uri = " + dataSpec.uri.toString() + "; bytesToRead = " + bytesToRead + "; position = " + dataSpec.position);
            }
        }
        return bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        int read = super.read(buffer, offset, readLength);
        try {
            if (!finished) {
                // A read of -1 at end of input or of 0 writes nothing; only the first positive
                // read creates the part file.
                if (filePath != null && read > 0) {
                    if (outputStream == null) {
                        outputStream = new FileOutputStream(currentSegment.file);
                    }
                    outputStream.write(buffer, offset, read);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return read;
    }
}
