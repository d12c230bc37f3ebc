// Stand-in for a GetJar user account; none exists here.
package com.getjar.sdk;

public class d {
}
