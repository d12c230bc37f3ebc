// Stand-in for the GetJar account chooser: there are no GetJar accounts here, so it reports at
// once that no account was chosen.
package com.getjar.sdk;

public class e {

	public e(a_2 session) {
	}

	/** Shows the chooser with the given title and reports the chosen account. */
	public void a(String title, com.getjar.sdk.b.a listener) {
		listener.a(null);
	}
}
