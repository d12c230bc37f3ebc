// Stand-in for the GetJar successful purchase result; GetJar sends none here (nothing is paid).
package com.getjar.sdk.response;

public class PurchaseSucceededResponse extends PurchaseResponse {

	private String productId;

	/** The purchased product id. */
	public String a() {
		return productId;
	}
}
