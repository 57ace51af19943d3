// Stand-in: the OIS ad SDK's timer (an ad service's), which the first commit does not hold. A
// count-down on the main thread that can be paused: onTick gets the time left every interval,
// onFinish comes when the time is up; start after pause goes on from where it stopped, cancel
// stops it and puts it back to its full length.
package com.peltevel.android.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public abstract class OIStimer {

	private final long millisInFuture;
	private final long interval;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long millisLeft;
	private long stopAt;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running) return;
			long left = stopAt - SystemClock.elapsedRealtime();
			if (left <= 0) {
				running = false;
				millisLeft = millisInFuture;
				onFinish();
			} else {
				onTick(left);
				handler.postDelayed(this, Math.min(interval, left));
			}
		}
	};

	public OIStimer(long millisInFuture, long interval) {
		this.millisInFuture = millisInFuture;
		this.interval = interval;
		this.millisLeft = millisInFuture;
	}

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	public synchronized void start() {
		if (running) return;
		running = true;
		stopAt = SystemClock.elapsedRealtime() + millisLeft;
		handler.post(tick);
	}

	public synchronized void pause() {
		if (!running) return;
		running = false;
		handler.removeCallbacks(tick);
		millisLeft = Math.max(0, stopAt - SystemClock.elapsedRealtime());
	}

	public synchronized void cancel() {
		running = false;
		handler.removeCallbacks(tick);
		millisLeft = millisInFuture;
	}
}
