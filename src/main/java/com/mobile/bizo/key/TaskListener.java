/*
 * Receives a task's progress messages and values, and its final result.
 */
package com.mobile.bizo.key;

public interface TaskListener {
	public void onResult(TaskResult result);
	public void onProgress(String message, Integer progress);
}
