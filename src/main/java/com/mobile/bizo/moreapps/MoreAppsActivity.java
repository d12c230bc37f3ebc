/*
 * Supplies the data of the more apps screen. downloadData fetches the list through a
 * ConfigDataManager and, on the download thread, saves each entry's banner to a file named after
 * the MD5 of its URL before the list is stored. createDownloadedMoreAppsData later rebuilds
 * AppData from the stored list and keeps only the entries whose banner file exists. Without
 * downloaded data, createDefaultMoreAppsData pairs two resource arrays by index.
 */
package com.mobile.bizo.moreapps;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * More apps screen data. The list is downloaded ahead: entries {"link": store link, "banner":
 * image URL}; each banner image is saved in the files dir before the list is stored. Without a
 * downloaded list the default apps from resources are shown.
 */
public class MoreAppsActivity extends Activity {
	public static final String MORE_APPS_CONFIG_URL = "http://config.example/moreapps/moreapps.json";

	private static final int TIMEOUT_MILLIS = 5000;

	/**
	 * Each call builds a new manager; the in-progress state is shared by URL, so separate
	 * instances still see each other's downloads.
	 */
	private static ConfigDataManager createDataManager(Context context) {
		return new ConfigDataManager(context.getApplicationContext(), MORE_APPS_CONFIG_URL, "moreAppsConfig");
	}

	private static File getBannerFile(Context context, String bannerUrl) {
		// The same banner URL always maps to the same file, so a list that keeps a banner
		// overwrites that one file instead of adding new ones.
		return new File(context.getFilesDir(), "moreapps_" + HashHelper.calculateMD5(bannerUrl));
	}

	public static void downloadData(Context context) {
		// The listener keeps this context until the background task ends, so the application
		// context is used rather than an activity.
		final Context appContext = context.getApplicationContext();
		ConfigDataManager dataManager = createDataManager(appContext);
		if (dataManager.isDownloadInProgress()) {
			return;
		}
		dataManager.downloadConfigurationAsync(new ConfigDataManager.ConfigDataListener() {
			@Override
			public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager configManager, List<Map<String, String>> entries) {
				// Runs on the download thread, so the blocking banner downloads are allowed here,
				// and they finish before the list is stored.
				for (Map<String, String> entry : entries) {
					String bannerUrl = entry.get("banner");
					if (bannerUrl != null) {
						try {
							downloadFile(bannerUrl, getBannerFile(appContext, bannerUrl));
						} catch (IOException e) {
							// A failed banner is only logged: its entry is still stored and is
							// skipped later because its file is missing.
							Log.e("MoreAppsActivity", "banner download failed: " + bannerUrl, e);
						}
					}
				}
				return entries;
			}

			@Override
			public void onConfigEntriesPersisted(ConfigDataManager configManager, List<Map<String, String>> entries) {
			}

			@Override
			public void onConfigDownloadingFailed(ConfigDataManager configManager) {
			}
		});
	}

	private static void downloadFile(String url, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		// written aside first, so a broken download never replaces a good banner
		File tempFile = new File(file.getPath() + ".tmp");
		try {
			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(tempFile);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = input.read(buffer)) != -1) {
					output.write(buffer, 0, read);
				}
			} finally {
				output.close();
				input.close();
			}
			// renameTo reports failure by returning false, which is turned here into an
			// IOException.
			if (!tempFile.renameTo(file)) {
				throw new IOException("Cannot save " + file);
			}
		} finally {
			// After a successful rename the temp file no longer exists, so this only removes what
			// is left of a failed download.
			tempFile.delete();
			connection.disconnect();
		}
	}

	/**
	 * @return the downloaded apps whose banner is on disk; empty when nothing was downloaded
	 */
	public static List<AppData> createDownloadedMoreAppsData(Context context) {
		List<AppData> result = new ArrayList<AppData>();
		for (Map<String, String> entry : createDataManager(context).fromSharedPreferences()) {
			String link = entry.get("link");
			String bannerUrl = entry.get("banner");
			// Entries without a link or a banner URL are skipped.
			if (link != null && bannerUrl != null) {
				File bannerFile = getBannerFile(context, bannerUrl);
				if (bannerFile.exists()) {
					result.add(new AppData(link, bannerFile));
				}
			}
		}
		return result;
	}

	/**
	 * @return the apps of R.array.more_apps_default_links with the banners of
	 *         R.array.more_apps_default_banners
	 */
	public static List<AppData> createDefaultMoreAppsData(Context context) {
		Resources resources = context.getResources();
		String[] links = resources.getStringArray(R.array.more_apps_default_links);
		TypedArray banners = resources.obtainTypedArray(R.array.more_apps_default_banners);
		List<AppData> result = new ArrayList<AppData>();
		// The two arrays are paired by index, so the banners array needs at least as many items as
		// the links array.
		for (int i = 0; i < links.length; i++) {
			result.add(new AppData(links[i], banners.getResourceId(i, 0)));
		}
		// TypedArrays are pooled and must be recycled after use.
		banners.recycle();
		return result;
	}
}
