// Stand-in for the parameters of a started job: its tag and extras.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class JobParameters {

	private final String tag;
	private final Bundle extras;
	final int startId;

	JobParameters(String tag, Bundle extras, int startId) {
		this.tag = tag;
		this.extras = extras;
		this.startId = startId;
	}

	public String getTag() {
		return tag;
	}

	public Bundle getExtras() {
		return extras;
	}
}
