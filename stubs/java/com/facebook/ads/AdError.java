// Stand-in for the Audience Network load error: here every load ends in "no fill".
package com.facebook.ads;

public class AdError {
	/**
	 * Carries no code or message here, unlike the SDK's AdError with getErrorCode and
	 * getErrorMessage.
	 */
	public static final AdError NO_FILL = new AdError();
}
