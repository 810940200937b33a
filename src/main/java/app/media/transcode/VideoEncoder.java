/*
 * Wraps a surface-input MediaCodec encoder and passes its output to a BufferedMuxer as the video
 * track. configure must run first: it creates the encoder and its input surface, makes that
 * surface current for drawing, and records the width and height. Each frame is drawn into the
 * surface and submitted with presentFrame, and drainEncoder collects all ready output without
 * blocking. After signalEndOfStream, draining continues until the end-of-stream buffer sets
 * isEndOfStream.
 */
package app.media.transcode;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.transcode.Diagnostics;
import app.transcode.TrackType;

public class VideoEncoder {
    private MediaCodec codec = null;
    private ByteBuffer[] outputBuffers = null;
    private InputSurface inputSurface = null;
    private final BufferInfo bufferInfo = new BufferInfo();
    private boolean configured = false;
    private boolean endOfStream = false;
    private boolean inputEnded = false;
    /**
     * Time of the last non-empty sample written, or -1 before the first; a later non-empty sample
     * with the same time is dropped.
     */
    private long lastPresentationTimeUs = -1;
    private int width, height;

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public boolean isEndOfStream(){
        return this.endOfStream;
    }

    public boolean isConfigured(){
        return configured;
    }

    public void makeSurfaceCurrent(){
        inputSurface.makeCurrent();
    }

    public void configure(MediaFormat format){
        try {
            codec =
                    MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = new InputSurface(codec.createInputSurface());
        // The surface is made current before start, so drawing goes to the encoder's input.
        inputSurface.makeCurrent();
        codec.start();
        outputBuffers = codec.getOutputBuffers();
        this.width = format.getInteger(MediaFormat.KEY_WIDTH);
        this.height = format.getInteger(MediaFormat.KEY_HEIGHT);
        configured = true;
    }

    /**
     * Ends the input once; endOfStream is set by drainEncoder when the final buffer arrives, so
     * the frames still in the encoder are written first.
     */
    public void signalEndOfStream(){
        if (inputEnded) return;
        codec.signalEndOfInputStream();
        inputEnded = true;
    }

    public void release(){
        if (codec != null) {
            if (configured) codec.stop();
            codec.release();
            codec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    public void drainEncoder(BufferedMuxer bufferedMuxer){
        boolean drainEncoder = true;
        while (drainEncoder) {
            int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 0);

            switch (encoderStatus) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    drainEncoder = false;
                    break;
                // The new output format is handed to the muxer for the video track before any
                // sample from this codec is written.
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    MediaFormat newFormat = codec.getOutputFormat();
                    bufferedMuxer.setFormat(TrackType.Video, newFormat);
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    outputBuffers = codec.getOutputBuffers();
                    break;
                default:
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        this.endOfStream = true;
                        // The end-of-stream buffer is emptied and given time 0, so it is written
                        // as an empty sample that keeps its flags.
                        bufferInfo.set(0, 0, 0, bufferInfo.flags);
                    }

                    // Codec-config buffers are released without being written, and the loop goes
                    // on to the next dequeue.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        codec.releaseOutputBuffer(encoderStatus, false);
                        continue;
                    }

                    Diagnostics.logEvent("TRANSCODER_EN", "bufferInfo.size = " + bufferInfo.size + "; time = " + bufferInfo.presentationTimeUs);
                    // Buffers with a negative time are released without being written.
                    if(bufferInfo.presentationTimeUs >= 0 ) {
                        if(bufferInfo.size > 0) {
                            // если это не первый кадр, тогда убеждаемся, что время записи отличается от предыдущего
                            if (lastPresentationTimeUs < 0 || bufferInfo.presentationTimeUs != lastPresentationTimeUs) {
                                bufferedMuxer.writeSample(0, TrackType.Video, outputBuffers[encoderStatus], bufferInfo);
                                lastPresentationTimeUs = bufferInfo.presentationTimeUs;
                            }
                        } else {
                            // в противном случае все равно пишем буфер
                            bufferedMuxer.writeSample(0, TrackType.Video, outputBuffers[encoderStatus], bufferInfo);
                            lastPresentationTimeUs = bufferInfo.presentationTimeUs;
                        }

                    }

                    codec.releaseOutputBuffer(encoderStatus, false);
            }
        }
    }

    /**
     * Sets the frame time in nanoseconds on the surface; the buffer swap then submits the frame to
     * the encoder.
     */
    public void presentFrame(long presentationTimeNs){
        inputSurface.setPresentationTime(presentationTimeNs);
        inputSurface.swapBuffers();
    }
}
