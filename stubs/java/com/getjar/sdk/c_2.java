// Stand-in for the GetJar limits (an item count and two fractions); nothing reads them here.
package com.getjar.sdk;

public class c_2 {

	public c_2(int maxItems, float first, float second) {
	}
}
