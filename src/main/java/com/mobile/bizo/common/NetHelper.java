/*
 * Network helpers: a short GET request that reads a one-line answer, and opening a URL in whatever
 * app handles it.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetHelper {
	private static final int TIMEOUT_MILLIS = 5000;

	/**
	 * Sends a GET request and returns the first line of the answer (null for an empty answer).
	 */
	public static String connectForAnswer(String url) throws IOException {
		// Connecting and each read wait at most 5 seconds; slower servers raise a
		// SocketTimeoutException, which is an IOException.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				// Only the text up to the first line break is returned; any further lines are
				// discarded.
				return reader.readLine();
			} finally {
				reader.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Opens the page in an app that can show it; does nothing when there is none.
	 */
	public static void showPage(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Checking for a handler first avoids the ActivityNotFoundException that startActivity
		// would throw; the caller gets no sign that the page did not open.
		if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
			context.startActivity(intent);
		}
	}
}
