/*
 * Runs on the handler's thread and hands one progress value, captured when it was posted, to the
 * task's TranscodeListener.
 */
package app.transcode;

class ReverseProgressRunnable implements Runnable  {
    private final ReverseProgressListener listener;
    private final double progress;

    ReverseProgressRunnable(ReverseProgressListener listener, double progress) {
        this.listener = listener;
        this.progress = progress;
    }
    @Override
    public void run() {
        listener.task.listener.onProgress(progress);
    }
}
