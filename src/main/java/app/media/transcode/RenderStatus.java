package app.media.transcode;

// Render state used by the pipeline.
public enum RenderStatus {
    /**
     * Busy means work was done this call; ReadyToDraw and ReadyToDrawLastFrame mean a decoded
     * frame is waiting to be drawn.
     */
    Waiting, Busy, ReadyToDraw, ReadyToDrawLastFrame
}
