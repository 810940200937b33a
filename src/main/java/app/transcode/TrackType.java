/*
 * Which streams a source supplies: video only, audio only, or both.
 */
package app.transcode;

public enum TrackType {
    Video,
    Audio,
    Both;
}
