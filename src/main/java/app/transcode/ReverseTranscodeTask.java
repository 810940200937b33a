/*
 * Runs one reverse-composition job on the manager's worker thread. A fresh Transcoder does the
 * work, ReverseProgressListener relays its progress, and the outcome is posted to the handler as a
 * ReverseCompletionRunnable. The started flag is shared with the manager's FutureTask wrapper. If
 * a cancel lands after the wrapper has begun running but before the guard, the wrapper claims the
 * flag and reports the cancel, and this call then returns without transcoding.
 */
package app.transcode;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.transcode.model.ExportRequest;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class ReverseTranscodeTask implements Callable<Void> {
    private final TranscodeManager manager;
    private final Context context;
    final Handler handler;
    final AtomicReference<Future<Void>> futureRef;
    final AtomicBoolean started = new AtomicBoolean();
    final TranscodeManager.TranscodeListener listener;
    final ExportRequest request;

    ReverseTranscodeTask(TranscodeManager manager, Context context, Handler handler, TranscodeManager.TranscodeListener listener, ExportRequest request, AtomicReference<Future<Void>> futureRef) {
        this.manager = manager;
        this.context = context;
        this.handler = handler;
        this.listener = listener;
        this.request = request;
        this.futureRef = futureRef;
    }
    @Override
    public Void call() throws Exception {
        if (!started.compareAndSet(false, true)) return null; // cancelled before it ran
        Exception error = null;
        try {
            Transcoder transcoder = new Transcoder(context);
            transcoder.setProgressListener(new ReverseProgressListener(this));
            transcoder.transcode(request);
        } catch (IOException e) {
            Log.w("MuTranscoder", "Transcode failed: input file", e);
            error = e;
        } catch (RuntimeException e) {
            Log.e("MuTranscoder", "Fatal error while transcoding, this might be invalid format or bug in engine or Android.", e);
            error = e;
        }

        // Posted before the rethrow so the listener hears the failure. The rethrow then completes
        // the future exceptionally, so get throws ExecutionException.
        handler.post(new ReverseCompletionRunnable(this, error));
        if (error != null)
            throw error;
        return null;
    }
}
