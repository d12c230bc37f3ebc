// Stand-in for a GetJar purchase-flow result; GetJar sends none here.
package com.getjar.sdk.response;

public class CloseResponse {
}
