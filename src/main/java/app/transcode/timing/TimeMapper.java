package app.transcode.timing;

/**
 * Maps source times onto the output timeline, in microseconds. Progress is 0 at the source start
 * and 1 at its end; it may fall outside 0..1 for samples before the start or past the end.
 */
public interface TimeMapper {
    double toProgress(long sourceUs);

    long toOutputTime(double progress);

    boolean isBeforeTrimEnd(long sourceUs);

    boolean isInOutputRange(long outputUs);

    int getFramesToSkip();
}
