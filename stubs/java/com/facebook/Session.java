// Stand-in for the Facebook SDK session: there is no sign-in here, so opening a session fails at
// once (the callback gets a closed session) and nothing is ever posted.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

public class Session {

	private static Session activeSession;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		activeSession = new Session();
		callback.call(activeSession, SessionState.CLOSED_LOGIN_FAILED, null);
		return activeSession;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Always false here; the SDK's session takes its login result from this call and returns
		// true when it handled it.
		return false;
	}

	/** Whether the session is open: never here. */
	public boolean isOpened() {
		return false;
	}

	/** The access token: none without sign-in. */
	public String getAccessToken() {
		return null;
	}

	/** The granted permissions: none. */
	public List<String> getPermissions() {
		return Collections.emptyList();
	}

	/** Closes the session and clears its token: there is none. */
	public void closeAndClearTokenInformation() {
	}

	/** Requests more permissions: nobody is signed in to grant them. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
	}
}
