// Stand-in for the dispatcher's job service: a plain Service that GooglePlayDriver starts when a
// job's window opens. It runs onStartJob with the job's parameters and stops on jobFinished, or
// at once when onStartJob reports no work left.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

	static final String EXTRA_TAG = "com.firebase.jobdispatcher.tag";
	static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.extras";

	public abstract boolean onStartJob(JobParameters job);

	/**
	 * Never called here; the real dispatcher calls it when it stops a running job early.
	 */
	public abstract boolean onStopJob(JobParameters job);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		JobParameters job = new JobParameters(intent.getStringExtra(EXTRA_TAG), intent.getBundleExtra(EXTRA_EXTRAS), startId);
		if (!onStartJob(job)) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	/** Ends the job; no job here asks to be rescheduled. */
	public final void jobFinished(JobParameters job, boolean needsReschedule) {
		stopSelf(job.startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
