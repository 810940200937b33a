/*
 * Starts transcode jobs on one shared background worker and reports their progress and outcome to
 * a TranscodeListener. Callbacks arrive on the caller's looper thread, or on the main thread when
 * the caller has none. transcode picks a normal or reverse task by composition type. Each start
 * method wraps the task in a FutureTask through submit, then stores that future in the task's
 * futureRef, which the completion runnables read to tell a cancel from a failure. A task and its
 * wrapper share the task's started flag, so exactly one of them claims the right to report a
 * cancel.
 */
package app.transcode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.transcode.model.CompositionType;
import app.transcode.model.ExportRequest;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class TranscodeManager {
    /**
     * volatile so the double-checked lock in getInstance publishes a fully built manager to other
     * threads.
     */
    private static volatile TranscodeManager instance;
    private ThreadPoolExecutor executor;

    public static TranscodeManager getInstance() {
        if (instance == null) {
            synchronized(TranscodeManager.class) {
                if (instance == null) {
                    instance = new TranscodeManager();
                }
            }
        }
        return instance;
    }

    private TranscodeManager() {
        // Core size 0, maximum 1 and an unbounded queue: the queue does not fill, so at most one
        // worker thread exists and jobs run one at a time in submission order. An idle worker ends
        // after 60 seconds, and the next job starts a new one.
        executor = new ThreadPoolExecutor(0, 1,
                        60, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(),
                        new ThreadFactory() {
                            @Override
                            public Thread newThread(Runnable r) {
                                return new Thread(r, "MuTranscoder-Worker");
                            }
                        }
                    );
    }

    /**
     * All callbacks run on the handler's thread; onProgress may come many times, followed by at
     * most one of onComplete, onError or onCancel.
     */
    public interface TranscodeListener {
        void onProgress(double percent);
        void onComplete(String filePath);
        void onError(Exception e);
        void onCancel();
    }

    /**
     * Rejects any type but Normal with IllegalArgumentException before anything is queued.
     */
    private Future<Void> startNormal(ExportRequest request, Context context, TranscodeListener listener) {
        if (request.compositionType != CompositionType.Normal) {
            throw new IllegalArgumentException("Wrong composition type: " + request.compositionType + "; should be: " + CompositionType.Normal);
        }
        // Binds callbacks to the calling thread's looper when it has one, otherwise to the main
        // thread.
        Looper myLooper = Looper.myLooper();
        if (myLooper == null) {
            myLooper = Looper.getMainLooper();
        }

        Handler handler = new Handler(myLooper);
        AtomicReference<Future<Void>> futureRef = new AtomicReference<>();

        TranscodeTask task = new TranscodeTask(this, context, handler, listener, request, futureRef);
        Future<Void> future = submit(task, task.started, handler, listener);
        // Set only after submit, so the worker may already be running. The completion runnables
        // read the reference later on the handler thread, and a still-null reference counts as not
        // cancelled.
        futureRef.set(future);
        return future;
    }

    /** A task cancelled before it starts never runs, so its listener hears the cancel from here. */
    private Future<Void> submit(Callable<Void> task, AtomicBoolean started, Handler handler, TranscodeListener listener) {
        FutureTask<Void> future = new FutureTask<Void>(task) {
            @Override
            protected void done() {
                // done runs on every completion, but posts onCancel only for a cancelled future
                // whose task had not yet claimed started. Once the task has claimed it, the task's
                // completion runnable reports the outcome instead.
                if (isCancelled() && started.compareAndSet(false, true)) handler.post(listener::onCancel);
            }
        };
        executor.execute(future);
        return future;
    }

    /**
     * Mirrors startNormal, but accepts only Reverse and runs a ReverseTranscodeTask.
     */
    private Future<Void> startReverse(ExportRequest request, Context context, TranscodeListener listener) {
        if (request.compositionType != CompositionType.Reverse) {
            throw new IllegalArgumentException("Wrong composition type: " + request.compositionType + "; should be: " + CompositionType.Reverse);
        }
        Looper myLooper = Looper.myLooper();
        if (myLooper == null) {
            myLooper = Looper.getMainLooper();
        }

        Handler handler = new Handler(myLooper);
        AtomicReference<Future<Void>> futureRef = new AtomicReference<>();

        ReverseTranscodeTask task = new ReverseTranscodeTask(this, context, handler, listener, request, futureRef);
        Future<Void> future = submit(task, task.started, handler, listener);
        futureRef.set(future);
        return future;
    }

    /**
     * Reverse goes to startReverse. Normal and every other type go to startNormal, which throws
     * IllegalArgumentException for anything but Normal. A null type throws NullPointerException at
     * the switch.
     */
    public Future<Void> transcode(ExportRequest request, Context context, TranscodeListener listener) {
        switch (request.compositionType) {
            case Reverse:
                return startReverse(request, context, listener);
            case Normal:
            default:
                return startNormal(request, context, listener);
        }
    }
}
