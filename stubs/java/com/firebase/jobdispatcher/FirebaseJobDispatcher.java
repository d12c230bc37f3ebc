// Stand-in for the Firebase job dispatcher: hands jobs to its driver (see GooglePlayDriver).
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {

	private final GooglePlayDriver driver;

	public FirebaseJobDispatcher(GooglePlayDriver driver) {
		this.driver = driver;
	}

	public Job.Builder newJobBuilder() {
		return new Job.Builder();
	}

	/** Schedules the job. */
	public void schedule(Job job) {
		// Returns nothing, unlike the real schedule's int result code.
		driver.schedule(job);
	}
}
