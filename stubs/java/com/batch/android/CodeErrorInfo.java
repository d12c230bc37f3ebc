// Stand-in for the Batch code error details; none are given here.
package com.batch.android;

public class CodeErrorInfo {

	private CodeErrorInfoType type;

	public CodeErrorInfoType getType() {
		return type;
	}
}
