package com.velrizo.mylibrary.core.application;

import android.os.Handler;

/**
 * Runs a timer task and posts itself again after the period.
 */
class TimerTaskRunner implements Runnable {
	private final Handler handler;
	private final Runnable task;
	private final long period;

	TimerTaskRunner(Handler handler, Runnable task, long period) {
		this.handler = handler;
		this.task = task;
		this.period = period;
	}

	public void run() {
		// The next run is posted before the task runs. A task that removes itself therefore
		// cancels that posting, and a task that throws still has its next run queued.
		handler.postDelayed(this, period);
		task.run();
	}
}
