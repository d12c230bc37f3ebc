// Stand-in for Google Play services' availability check: the services are always available here
// (the job dispatcher stand-in runs the jobs).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	/** The availability of the services: 0, available. */
	public int isGooglePlayServicesAvailable(Context context) {
		// Context ignored; the real check reports missing or outdated services.
		return 0;
	}
}
