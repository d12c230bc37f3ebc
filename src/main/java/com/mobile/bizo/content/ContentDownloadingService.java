/*
 * Runs one scheduled content download as a job service. It rebuilds a ContentHelper from the
 * Base64 string in the job's extras and asks it whether the cache period has passed. If it has, it
 * starts an asynchronous configuration download through the helper's data manager. The download
 * callbacks pass results to the helper's optional ContentDataListener, finish the job, and ask the
 * helper to schedule the next run, with the success flag choosing the cache duration or the retry
 * delay.
 */
package com.mobile.bizo.content;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.ParcelableUtil;

import java.io.InvalidClassException;
import java.util.List;
import java.util.Map;

public class ContentDownloadingService extends JobService {
	@Override
	public boolean onStartJob(final JobParameters job) {
		ContentHelper contentHelper = extractContentHelper(job.getExtras());

		if (contentHelper == null) {
			Log.e("ContentDownloadingService", "No ContentHelper in job's extras, aborting");
			return false;
		}

		final ConfigDataManager dataManager = contentHelper.createDataManager(getApplication());
		boolean disableNotification = job.getExtras() != null ? job.getExtras().getBoolean("disableNotification", false) : false;
		dataManager.setDisableNotification(disableNotification);

		// A run that comes before the cache period has ended downloads nothing. It only re-arms
		// the job with the retry delay, leaves the stored download time unchanged and reports no
		// pending work.
		if (!contentHelper.isDownloadDue(this)) {
			contentHelper.scheduleNextDownload(this, false);
			return false;
		} else if (dataManager.isDownloadInProgress()) {
			return true;
		}
		
		final ContentDataListener listener = contentHelper.getDataListener();
		
		ConfigDataManager.ConfigDataListener configDataListener = new ConfigDataManager.ConfigDataListener() {

			@Override
			public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager configManager, List<Map<String, String>> entries) {
				Log.i("test", "ContentDownloadingService onConfigEntriesObtained");  
				if (listener != null) {
					return listener.processDownloadedData(getApplicationContext(), configManager, entries);
				}
				return entries;
			}

			@Override
			public void onConfigEntriesPersisted(ConfigDataManager configManager, List<Map<String, String>> entries) {
				Log.i("test", "ContentDownloadingService onConfigEntriesPersisted");  
				if (listener != null) {
					listener.onDataUpdated(getApplicationContext(), configManager, entries);
				}
				// False asks the dispatcher for no retry, because the helper reschedules by itself
				// and saves the download time, using the cache duration as the delay.
				jobFinished(job, false);
				contentHelper.scheduleNextDownload(ContentDownloadingService.this, true);
			}

			@Override
			public void onConfigDownloadingFailed(ConfigDataManager configManager) {
				Log.i("test", "ContentDownloadingService onConfigDownloadingFailed");  
				if (listener != null) {
					listener.onNoDataDownloaded(getApplicationContext(), configManager);
				}
				jobFinished(job, false);
				// A failure reschedules with the retry delay and leaves the stored download time
				// alone, so the next run still finds the download due.
				contentHelper.scheduleNextDownload(ContentDownloadingService.this, false);
			}
		};
		dataManager.downloadConfigurationAsync(configDataListener);
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters job) {
		// Returning true asks the dispatcher to retry a job that is stopped before it finishes.
		return true;
	}

	/**
	 * Returns null when extras are null, when unmarshalling fails with a class mismatch or a
	 * missing class, or when creating the data manager throws. Other runtime exceptions from
	 * unmarshalling propagate.
	 */
	protected ContentHelper extractContentHelper(Bundle extras) {
		ContentHelper contentHelper = null;
		if (extras != null) {
			try {
				contentHelper = ParcelableUtil.unmarshall(Base64.decode(extras.getString("contentHelper", ""), Base64.DEFAULT), getHelperCreator());
			} catch (RuntimeException e) {
				if(e.getCause() instanceof InvalidClassException || e.getCause() instanceof ClassNotFoundException) {
					Log.e("ContentDownloadingService", "extractContentHelperFromExtras exception", e);
				} else {
					throw e;
				}
			}
			
			// A helper whose data manager cannot be created is treated as missing.
			try {
				if (contentHelper != null) {
					contentHelper.createDataManager(getApplication());
				}
			} catch (Throwable e) {
				Log.e("ContentDownloadingService", "extractContentHelperFromExtras exception", e);
				return null;
			}
		}
		return contentHelper;
	}

	/**
	 * Subclasses override this to unmarshal their own ContentHelper subtype from the extras.
	 */
	protected Parcelable.Creator<? extends ContentHelper> getHelperCreator() {
		return ContentHelper.CREATOR;
	}
}
