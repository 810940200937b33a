package app.transcode.model;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TrackTimingTest {

    @Test
    public void mapsTheSourceRangeInMillisecondsOntoOutputMicroseconds() {
        TrackTiming timing = new TrackTiming(1000, 3000, 500, 2500, 0);

        assertEquals(1_000_000, timing.getSeekTime());
        assertEquals(-0.5, timing.toProgress(0), 1e-9);
        assertEquals(1_500_000, timing.toOutputTime(timing.toProgress(2_000_000)));
        assertTrue(timing.isBeforeTrimEnd(2_999_999));
        assertFalse(timing.isBeforeTrimEnd(3_000_000));
        assertFalse(timing.isInOutputRange(499_999));
        assertTrue(timing.covers(2_500_000));
        assertFalse(timing.hasEnded(2_499_999));
        assertTrue(timing.hasEnded(2_500_000));
        assertEquals(2_500_000, timing.durationUs());
    }

    @Test
    public void aReversedRangeMapsLaterSourceTimesEarlier() {
        TrackTiming timing = new TrackTiming(0, 400, 400, 0, 0);

        assertEquals(400_000, timing.toOutputTime(timing.toProgress(0)));
        assertEquals(100_000, timing.toOutputTime(timing.toProgress(300_000)));
        assertTrue(timing.isInOutputRange(0));
        assertEquals(400_000, timing.durationUs());
    }

    @Test
    public void aPairedClipStaysInTheFrameForTheSharedWindow() {
        ClipTiming timing = new ClipTiming(0, 1000, 2000, 3000, 0, 1000, 5000);

        assertTrue(timing.covers(1_000_000));
        assertFalse(timing.isInOutputRange(1_000_000));
        assertFalse(timing.hasEnded(3_000_000));
        assertTrue(timing.hasEnded(5_000_000));
    }
}
