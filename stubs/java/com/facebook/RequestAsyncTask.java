// Stand-in for the Facebook SDK request runner: without sign-in every request is refused, so it
// completes at once with an OAuth error (code 190).
package com.facebook;

public class RequestAsyncTask {

	private final Request request;

	public RequestAsyncTask(Request request) {
		this.request = request;
	}

	/**
	 * The callback runs synchronously inside execute, on the caller's thread, with a fixed error.
	 * The SDK's RequestAsyncTask instead sends the request on a background thread and reports
	 * afterwards.
	 */
	public void execute() {
		if (request.callback != null) {
			request.callback.onCompleted(new Response(new FacebookRequestError(190)));
		}
	}
}
