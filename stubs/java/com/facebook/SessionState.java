// Stand-in for the Facebook SDK session states (the ones the app meets).
package com.facebook;

public enum SessionState {
	OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED
}
