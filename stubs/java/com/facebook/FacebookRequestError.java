// Stand-in for a Facebook Graph API error: holds its error code.
package com.facebook;

public class FacebookRequestError {

	private final int errorCode;

	FacebookRequestError(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
