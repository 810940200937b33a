/*
 * Relays engine progress to the task's handler, so the caller's listener hears it on that thread.
 */
package app.transcode;

class TaskProgressListener implements TranscoderEngine.ProgressCallback {
    final TranscodeTask task;

    TaskProgressListener(TranscodeTask task) {
        this.task = task;
    }

    @Override
    public void onProgress(final double progress) {
        task.handler.post(new TaskProgressRunnable(this, progress));
    }
}
