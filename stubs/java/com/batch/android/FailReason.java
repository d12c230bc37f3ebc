// Stand-in for the Batch failure reasons.
package com.batch.android;

public enum FailReason {
	NETWORK_ERROR, INVALID_CODE, MISMATCH_CONDITIONS
}
