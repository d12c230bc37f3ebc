// Stand-in for the job dispatcher's trigger: an execution window, in seconds from scheduling.
package com.firebase.jobdispatcher;

public class JobTrigger {

	final int windowStart;
	final int windowEnd;

	JobTrigger(int windowStart, int windowEnd) {
		this.windowStart = windowStart;
		this.windowEnd = windowEnd;
	}
}
