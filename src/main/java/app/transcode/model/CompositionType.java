package app.transcode.model;

/**
 * Normal requests go to TranscoderEngine, Reverse requests to Transcoder.
 */
public enum CompositionType {
    Normal,
    Reverse
}
