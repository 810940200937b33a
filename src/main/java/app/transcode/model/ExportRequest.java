package app.transcode.model;

import java.util.ArrayList;
import java.util.List;

import app.transcode.encoder.Encoder;

/**
 * What the builders produce and TranscodeManager runs: the sources in output order, the output
 * formats and the output file.
 */
public class ExportRequest {
    public String outputPath;
    public CompositionType compositionType;
    public List<TrackSource> sources = new ArrayList<>();
    public Encoder encoder;
}
