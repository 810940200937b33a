/*
 * Runs on the handler's thread and hands one progress value, captured when it was posted, to the
 * task's TranscodeListener.
 */
package app.transcode;

class TaskProgressRunnable implements Runnable  {
    private final TaskProgressListener listener;
    private final double progress;

    TaskProgressRunnable(TaskProgressListener listener, double progress) {
        this.listener = listener;
        this.progress = progress;
    }
    @Override
    public void run() {
        listener.task.listener.onProgress(progress);
    }
}
