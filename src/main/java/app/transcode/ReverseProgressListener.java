/*
 * Relays the transcoder's progress to the task's handler, so the caller's listener hears it on
 * that thread.
 */
package app.transcode;

class ReverseProgressListener implements Transcoder.ProgressListener {
    final ReverseTranscodeTask task;

    ReverseProgressListener(ReverseTranscodeTask task) {
        this.task = task;
    }

    @Override
    public void onProgress(final double progress) {
        task.handler.post(new ReverseProgressRunnable(this, progress));
    }
}
