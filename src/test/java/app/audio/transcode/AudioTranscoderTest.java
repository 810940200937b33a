/*
 * The audio transcoder runs under Robolectric with the PcmMedia extractor shadow, so inputs are
 * plain byte files and outputs can be compared byte for byte. transcode records the listener's
 * callbacks in a string and blocks until that string ends in cancel, error or complete. Each test
 * then asserts the exact callback sequence. One test reverses a one-second track and checks the
 * output bytes; the other points at a missing input.
 */
package app.audio.transcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.ypresto.androidtranscoder.format.MediaFormatStrategyPresets;

import org.cydera.mustar.Wait;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmMedia.Extractor.class)
public class AudioTranscoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final StringBuilder calls = new StringBuilder();

    private void transcode(AudioRequest request) throws InterruptedException {
        AudioTranscoder.getInstance().transcode(request, RuntimeEnvironment.getApplication(), new AudioTranscoder.Listener() {
            // Progress is logged only when it reaches exactly 1, so a successful run reads
            // "progress complete".
            @Override public void onProgress(double progress) { if (progress == 1) calls.append("progress "); }
            @Override public void onCancel() { calls.append("cancel"); }
            @Override public void onError(Exception error) { calls.append("error"); }
            @Override public void onComplete() { calls.append("complete"); }
        });
        // The regex matches only once the log ends in a terminal callback, and the test thread
        // waits for that.
        Wait.until("the transcoder's end", () -> calls.toString().matches(".*(cancel|error|complete)"));
    }

    @Test
    public void writesATrackBackwards() throws Exception {
        byte[] source = Files.readAllBytes(PcmMedia.write(folder.newFile("in.m4a"), 1).toPath());
        File out = new File(folder.getRoot(), "reversed.m4a");
        transcode(new AudioRequest.Builder(out.getPath(), MediaFormatStrategyPresets.a()).addTrack(folder.getRoot() + "/in.m4a", 0, 0, -1).build());
        byte[] expected = new byte[source.length];
        // Reversal is checked per 4-byte frame (two 16-bit channels), not per byte: in a
        // 16384-byte source, frame 0 moves to byte 16380, frame 1 to 16376, and so on.
        for (int frame = 0; frame < source.length / 4; frame++) {
            System.arraycopy(source, frame * 4, expected, source.length - 4 - frame * 4, 4);
        }
        assertTrue(calls.toString(), calls.toString().equals("progress complete"));
        assertArrayEquals(expected, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void reportsAnErrorAndLeavesNoFileForAMissingTrack() throws Exception {
        File out = new File(folder.getRoot(), "out.m4a");
        transcode(new AudioRequest.Builder(out.getPath(), MediaFormatStrategyPresets.a()).addTrack(folder.getRoot() + "/missing.m4a", 0, 0, 1).build());
        // A missing input must produce onError alone, with no progress call.
        assertTrue(calls.toString(), calls.toString().equals("error"));
        // The output must not exist afterwards, whether it was never created or was removed.
        assertFalse(out.exists());
    }
}
