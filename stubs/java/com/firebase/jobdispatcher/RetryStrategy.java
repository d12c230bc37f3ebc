// Stand-in for the job dispatcher's retry strategy. Only a job that asks to be rescheduled uses
// one, and no job here does, so it is just a value.
package com.firebase.jobdispatcher;

public class RetryStrategy {

	/** The default strategy. */
	public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();
}
