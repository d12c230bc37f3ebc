// Stand-in for the GetJar session: nothing is ever paid through it here.
package com.getjar.sdk;

public class a_2 {
}
