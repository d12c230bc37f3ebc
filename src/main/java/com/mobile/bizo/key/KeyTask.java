/*
 * Start, observe and cancel contract that ProgressTaskDialog uses for any background task.
 */
package com.mobile.bizo.key;

public interface KeyTask {
	public void start();
	public void setListener(TaskListener listener);

	public void cancelTask(boolean mayInterruptIfRunning);
}
