// Stand-in for Google Play services' availability check: the services are always available here
// (the job dispatcher stand-in runs the jobs).
package com.google.android.gms.common;

import android.content.Context;

public class e {

	private static final e instance = new e();

	public static e a() {
		return instance;
	}

	/** The availability of the services: 0, available. */
	public int a(Context context) {
		return 0;
	}
}
