/*
 * Utility for starting AsyncTasks so they run in parallel.
 */
package com.mobile.bizo.common;

import android.os.AsyncTask;

public class AsyncTaskHelper {
	/**
	 * Runs the task on the shared thread pool, so it does not wait behind other tasks started
	 * with execute().
	 */
	@SafeVarargs
	public static <Params, Progress, Result> void executeAsyncTaskParallel(AsyncTask<Params, Progress, Result> task, Params... params) {
		// As with execute, a task object can be started only once; a second call throws
		// IllegalStateException.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
