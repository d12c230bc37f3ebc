// Stand-in for the GetJar account chooser listener.
package com.getjar.sdk.b;

import com.getjar.sdk.d;

public interface a {
	/** Receives the chosen account, or null when none was chosen. */
	void a(d account);
}
