// Stand-in for the GetJar purchase result base; GetJar sends none here.
package com.getjar.sdk.response;

public class PurchaseResponse {
}
