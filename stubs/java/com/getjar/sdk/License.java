// Stand-in for the GetJar licence types.
package com.getjar.sdk;

public class License {

	public enum LicenseScope {
		USER
	}
}
