// Stand-in for the job dispatcher's trigger: an execution window, in seconds from scheduling.
package com.firebase.jobdispatcher;

public class s {

	final int windowStart;
	final int windowEnd;

	s(int windowStart, int windowEnd) {
		this.windowStart = windowStart;
		this.windowEnd = windowEnd;
	}
}
