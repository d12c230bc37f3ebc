/*
 * Starts the background download of the ads window list into the "adsWindowConfig" preferences,
 * and skips it while a download of the same URL is still running.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.content.Context;

import com.mobile.bizo.common.ConfigDataManager;

/**
 * Window of house ads. Its list is downloaded ahead and kept in SharedPreferences.
 */
public class AdsWindowActivity extends Activity {
	public static final String ADS_WINDOW_CONFIG_URL = "http://config.example/adswindow/adswindow.json";

	public static void downloadData(Context context) {
		ConfigDataManager dataManager = new ConfigDataManager(context.getApplicationContext(), ADS_WINDOW_CONFIG_URL, "adsWindowConfig");
		if (!dataManager.isDownloadInProgress()) {
			// No listener is given, so the list is only stored.
			dataManager.downloadConfigurationAsync(null);
		}
	}
}
