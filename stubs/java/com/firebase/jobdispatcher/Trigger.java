// Stand-in for the job dispatcher's trigger factory.
package com.firebase.jobdispatcher;

public class Trigger {

	/** An execution window opening windowStart and closing windowEnd seconds from scheduling. */
	public static JobTrigger executionWindow(int windowStart, int windowEnd) {
		// No range check here; the real factory rejects a negative start or an end before the
		// start.
		return new JobTrigger(windowStart, windowEnd);
	}
}
