// Stand-in for the dispatcher's Google Play driver: it keeps the jobs itself. When a job's window
// opens (a delay on the main thread) it starts the job's service with the job's tag and extras.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayDriver {

	/** The pending jobs by tag, each waiting on its own handler. */
	private static final Map<String, Handler> pending = new HashMap<String, Handler>();

	private final Context context;

	public GooglePlayDriver(Context context) {
		this.context = context.getApplicationContext();
	}

	void schedule(final Job job) {
		synchronized (pending) {
			Handler previous = pending.get(job.tag);
			if (previous != null) {
				if (!job.replaceCurrent) {
					return;
				}
				previous.removeCallbacksAndMessages(null);
			}
			final Handler handler = new Handler(Looper.getMainLooper());
			pending.put(job.tag, handler);
			// Fires exactly at windowStart and never reads windowEnd; Play services may run the
			// job anywhere inside the window.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					synchronized (pending) {
						if (pending.get(job.tag) == handler) {
							pending.remove(job.tag);
						}
					}
					Intent intent = new Intent(context, job.service);
					intent.putExtra(JobService.EXTRA_TAG, job.tag);
					intent.putExtra(JobService.EXTRA_EXTRAS, job.extras);
					context.startService(intent);
				}
			}, job.trigger.windowStart * 1000L);
		}
	}
}
