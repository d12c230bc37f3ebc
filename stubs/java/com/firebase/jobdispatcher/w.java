// Stand-in for the job dispatcher's trigger factory.
package com.firebase.jobdispatcher;

public class w {

	/** An execution window opening windowStart and closing windowEnd seconds from scheduling. */
	public static s a(int windowStart, int windowEnd) {
		return new s(windowStart, windowEnd);
	}
}
