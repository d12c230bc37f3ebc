package com.mobile.bizo.content;

import android.content.Context;
import android.os.Parcelable;

import com.mobile.bizo.common.ConfigDataManager;

import java.util.List;
import java.util.Map;

/**
 * Told about each download of a ContentHelper. Parcelable, since it travels with the helper in
 * the job's extras.
 */
public interface ContentDataListener extends Parcelable {
	/**
	 * Called on the download thread; the returned entries are the ones stored.
	 */
	List<Map<String, String>> processDownloadedData(Context context, ConfigDataManager dataManager, List<Map<String, String>> downloadedData);

	/**
	 * Called once the entries are stored.
	 */
	void onDataUpdated(Context context, ConfigDataManager dataManager, List<Map<String, String>> downloadedData);

	/**
	 * Called when the download failed.
	 */
	void onNoDataDownloaded(Context context, ConfigDataManager dataManager);
}
