// Stand-in for the GetJar licence requester: it is reached only with a chosen account, and none is
// ever chosen here (see e), so no licence is requested or granted.
package com.getjar.sdk;

public class b_2 {

	/** Sets the product to license. */
	public void a(String productId, String name, String description, int amount, License.LicenseScope scope) {
	}

	/** Starts the licence request. */
	public void a() {
	}
}
