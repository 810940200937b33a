/*
 * Speed modes; RecordingPart stores them by ordinal, so their order matters.
 */
package org.cydera.mustar.recording;

public enum PlaybackSpeed {
    Normal,
    Fast,
    Slow,
    Reverse
}
