/*
 * Runs on the handler's thread and reports a finished TranscodeTask: completion with the output
 * path when no error was recorded, onCancel when the error came from a cancelled future, otherwise
 * onError.
 */
package app.transcode;

class TaskCompletionRunnable implements Runnable {
    private final TranscodeTask task;
    private final Exception error;

    TaskCompletionRunnable(TranscodeTask task, Exception error) {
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
