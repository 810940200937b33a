/*
 * Runs onTick repeatedly on a view's message queue, every delayMillis between start and stop,
 * while holding the view weakly.
 */
package org.cydera.mustar.util;

import android.view.View;

import java.lang.ref.WeakReference;

public abstract class RepeatingViewTask implements Runnable {
	private int delayMillis;
	private WeakReference<View> viewRef;
	private boolean running = false;

	public RepeatingViewTask(View view, int delayMillis) {
		this.viewRef = new WeakReference<>(view);
		this.delayMillis = delayMillis;
	}
	
	public void start() {
		if (running)
			return;
		
		View view = viewRef.get();
		if (view == null)
			return;
		
		running = true;
		// The first tick comes after one delay, not at once.
		view.postDelayed(this, delayMillis);
	}

	public void stop() {
		if (!running)
			return;
		
		View view = viewRef.get();
		if (view == null)
			return;
		
		running = false;
		view.removeCallbacks(this);
	}
	
	@Override
	final public void run() {
		// Guards against a run that was already queued when stop was called.
		if (!running)
			return;
		
		View view = viewRef.get();
		// If the view was collected the loop ends, since nothing is rescheduled.
		if (view == null)
			return;
		
		onTick();
		
		// Rescheduled after onTick, so each interval counts from the end of a tick.
		view.postDelayed(this, delayMillis);
	}
	
	public abstract void onTick();
}
