/*
 * Keeps a downloaded list of string maps per URL in a named preferences file.
 * downloadConfigurationAsync marks the URL busy in a static set, then downloads and parses on the
 * shared thread pool. There it lets the listener rewrite the entries, stores them as one JSON
 * string and unmarks the URL, then reports on the UI thread. fromSharedPreferences reads the last
 * stored list back with the same parser.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Downloads a configuration list from one URL and keeps it in SharedPreferences. The answer is a
 * JSON array of flat objects, e.g. [{"link": "...", "banner": "..."}]; every value is kept as a
 * String.
 */
public class ConfigDataManager {

	/**
	 * For one download the calls come in this order: onConfigEntriesObtained, then either
	 * onConfigEntriesPersisted or onConfigDownloadingFailed; a network or parse failure skips the
	 * first call.
	 */
	public interface ConfigDataListener {
		/**
		 * Called on the background thread with the downloaded entries. The returned list is the
		 * one that gets stored.
		 */
		List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager configManager, List<Map<String, String>> entries);

		/**
		 * Called on the UI thread once the entries are stored.
		 */
		void onConfigEntriesPersisted(ConfigDataManager configManager, List<Map<String, String>> entries);

		/**
		 * Called on the UI thread when nothing could be downloaded; the stored entries stay.
		 */
		void onConfigDownloadingFailed(ConfigDataManager configManager);
	}

	/**
	 * Applies to connecting and to each single read, so a slow but steady answer can take longer
	 * in total.
	 */
	private static final int TIMEOUT_MILLIS = 5000;
	private static final String ENTRIES_KEY = "entries";

	/**
	 * URLs being downloaded. Managers are created per use, so the state is shared by URL.
	 */
	private static final Set<String> downloadsInProgress = new HashSet<String>();

	protected Context context;
	protected String url;
	protected String preferencesName;
	protected boolean disableNotification;

	public ConfigDataManager(Context context, String url, String preferencesName) {
		this.context = context;
		this.url = url;
		this.preferencesName = preferencesName;
	}

	public void setDisableNotification(boolean disableNotification) {
		this.disableNotification = disableNotification;
	}

	public boolean isDownloadInProgress() {
		synchronized (downloadsInProgress) {
			return downloadsInProgress.contains(url);
		}
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
	}

	/**
	 * @return the stored entries, an empty list when none were stored yet
	 */
	public List<Map<String, String>> fromSharedPreferences() {
		String json = getPreferences().getString(ENTRIES_KEY, null);
		if (json != null) {
			try {
				return parseEntries(json);
			} catch (JSONException e) {
				// A malformed stored value reads as an empty list, the same as when nothing is
				// stored.
				Log.e("ConfigDataManager", "stored entries are malformed", e);
			}
		}
		return new ArrayList<Map<String, String>>();
	}

	/**
	 * Downloads, stores and reports to the listener (which may be null).
	 */
	public void downloadConfigurationAsync(final ConfigDataListener listener) {
		synchronized (downloadsInProgress) {
			// Marked before the task starts, so isDownloadInProgress is true as soon as this
			// returns.
			downloadsInProgress.add(url);
		}
		AsyncTaskHelper.executeAsyncTaskParallel(new AsyncTask<Void, Void, List<Map<String, String>>>() {
			@Override
			protected List<Map<String, String>> doInBackground(Void... params) {
				try {
					// Parsing happens before the listener is called, so a malformed answer never
					// reaches it.
					List<Map<String, String>> entries = parseEntries(download());
					if (listener != null) {
						entries = listener.onConfigEntriesObtained(ConfigDataManager.this, entries);
					}
					// Reached only when download and parse succeeded, so a failure leaves the
					// previous entries stored.
					persist(entries);
					return entries;
				} catch (IOException e) {
					Log.e("ConfigDataManager", "download of " + url + " failed", e);
				} catch (JSONException e) {
					Log.e("ConfigDataManager", "answer of " + url + " is malformed", e);
				} finally {
					// cleared here rather than on the UI thread, so a result that is never
					// delivered cannot keep the URL marked
					synchronized (downloadsInProgress) {
						downloadsInProgress.remove(url);
					}
				}
				// null tells onPostExecute that the download failed.
				return null;
			}

			@Override
			protected void onPostExecute(List<Map<String, String>> entries) {
				if (listener == null) {
					return;
				}
				if (entries != null) {
					listener.onConfigEntriesPersisted(ConfigDataManager.this, entries);
				} else {
					listener.onConfigDownloadingFailed(ConfigDataManager.this);
				}
			}
		});
	}

	private String download() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		try {
			// For an HTTP error status getInputStream throws, so such answers count as failed
			// downloads.
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
			input.close();
			// Decoded as UTF-8, whatever charset the server declares.
			return output.toString("UTF-8");
		} finally {
			// Runs on every path, also when reading throws.
			connection.disconnect();
		}
	}

	private void persist(List<Map<String, String>> entries) {
		JSONArray array = new JSONArray();
		for (Map<String, String> entry : entries) {
			// A map becomes an object with string values, which parseEntries reads back unchanged.
			array.put(new JSONObject(entry));
		}
		// commit writes synchronously; this runs on the background thread.
		getPreferences().edit().putString(ENTRIES_KEY, array.toString()).commit();
	}

	private static List<Map<String, String>> parseEntries(String json) throws JSONException {
		List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			// An element that is not an object throws, which rejects the whole answer.
			JSONObject object = array.getJSONObject(i);
			Map<String, String> entry = new HashMap<String, String>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// getString turns non-string values into text, e.g. 5 into "5".
				entry.put(key, object.getString(key));
			}
			entries.add(entry);
		}
		return entries;
	}
}
