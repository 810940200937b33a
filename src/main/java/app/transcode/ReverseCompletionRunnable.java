/*
 * Runs on the handler's thread and reports a finished ReverseTranscodeTask. With no recorded error
 * it reports completion with the output path. An error from a cancelled future becomes onCancel,
 * and any other error becomes onError.
 */
package app.transcode;

class ReverseCompletionRunnable implements Runnable {
    private final ReverseTranscodeTask task;
    private final Exception error;

    ReverseCompletionRunnable(ReverseTranscodeTask task, Exception error) {
        this.task = task;
        this.error = error;
    }
    @Override
    public void run() {
        if (error == null) {
            task.listener.onComplete(task.request.outputPath);
        } else if (task.futureRef.get() != null && task.futureRef.get().isCancelled()) {
            task.listener.onCancel();
        } else {
            task.listener.onError(error);
        }
    }
}
