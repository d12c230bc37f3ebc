// Stand-in for the Batch code error kinds.
package com.batch.android;

public enum CodeErrorInfoType {
	ALREADY_CONSUMED
}
