// Stand-in for a Facebook Graph API request: it only holds its callback, since no request reaches
// Facebook here (see RequestAsyncTask).
package com.facebook;

import android.os.Bundle;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.callback = callback;
	}
}
