/*
 * Describes one content download target and owns its scheduling. It parcels its content id,
 * serializable data manager factory, cache and retry intervals and optional listener, so the whole
 * helper can travel Base64-encoded in a job's extras. Scheduling builds a FirebaseJobDispatcher
 * job aimed at ContentDownloadingService and skips it when Google Play services are unavailable.
 * The last successful download time is stored in shared preferences per content id and compared
 * with the cache duration to decide whether a run is due.
 */
package com.mobile.bizo.content;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.ParcelableUtil;

public class ContentHelper implements Parcelable {
	
	public static final Parcelable.Creator<ContentHelper> CREATOR = new Parcelable.Creator<ContentHelper>() {
		@Override
		public ContentHelper createFromParcel(Parcel source) {
			return new ContentHelper(source);
		}
	
		@Override
		public ContentHelper[] newArray(int size) {
			return new ContentHelper[size];
		}
	};
	
	protected int contentId;
	private IContentDataManagerFactory dataManagerFactory;
	/**
	 * 24 h is 86,400,000 ms, which scheduleNextDownload turns into a window opening after 86,400
	 * s.
	 */
	private long cacheDurationMillis = 24 * 60 * 60 * 1000; // default is 24h
	/**
	 * 8 h is 28,800,000 ms, used as the delay after a failed download or a run that came too
	 * early.
	 */
	private long retryDelayMillis = 8 * 60 * 60 * 1000; // default is 8h
	private int version = 123421;
	private ContentDataListener dataListener;
	
	public ContentHelper(int contentId, IContentDataManagerFactory dataManagerFactory) {
		this.contentId = contentId;
		this.dataManagerFactory = dataManagerFactory;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
	 * every later field.
	 */
	protected ContentHelper(Parcel in) {
		contentId = in.readInt();
		dataManagerFactory = (IContentDataManagerFactory) in.readSerializable();
		cacheDurationMillis = in.readLong();
		retryDelayMillis = in.readLong();
		version = in.readInt();
		dataListener = in.readParcelable(ContentDataListener.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(contentId);
		dest.writeSerializable(dataManagerFactory);
		dest.writeLong(cacheDurationMillis);
		dest.writeLong(retryDelayMillis);
		dest.writeInt(version);
		dest.writeParcelable(dataListener, 0);
	}
	
	/**
	 * Set data listener notified about downloaded content.
	 */
	public void setDataListener(ContentDataListener dataListener) {
		this.dataListener = dataListener;
	}
	
	public ContentDataListener getDataListener() {
		return dataListener;
	}
	
	/**
	 * Throws when the factory is null or its creation fails. The service calls this once during
	 * extraction to reject such helpers.
	 */
	public ConfigDataManager createDataManager(Application application) {
		return dataManagerFactory.createDataManager(application);
	}
	
	protected Job.Builder buildJobRequest(Context context, FirebaseJobDispatcher dispatcher, boolean disableNotification) {
		Bundle extras = new Bundle();
		// The helper marshals itself, listener and factory included, so every field it holds must
		// be parcelable or serializable for the service to rebuild it.
		extras.putString("contentHelper", Base64.encodeToString(ParcelableUtil.marshall(this), Base64.DEFAULT));
		extras.putBoolean("disableNotification", disableNotification);
		
		// With setReplaceCurrent(true), scheduling again under the same tag replaces the pending
		// job instead of adding one.
		return dispatcher.newJobBuilder()
				 .setService(getJobServiceClass())
				 .setTag(getJobTag())
				 .setLifetime(2)
				 .setReplaceCurrent(true)
				 .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
				 .setConstraints(new int[] { 2 })
				 .setExtras(extras);
	}
	
	protected Class<? extends JobService> getJobServiceClass() {
		return ContentDownloadingService.class;
	}
	
	protected String getJobTag() {
		// Instances of the same helper class share this tag only for the same content id.
		return getClass().getCanonicalName() + "_" + contentId;
	}
	
	public void scheduleDownload(Context context) {
		scheduleImmediateDownload(context, false);
	}
	
	public void scheduleImmediateDownload(Context context, boolean disableNotification) {
		// Opens a window 1 to 3 seconds from now. The stored download time is not reset, so the
		// job still downloads nothing unless isDownloadDue holds.
		JobTrigger trigger = Trigger.executionWindow(1, 3);
		scheduleJob(context, trigger, disableNotification);
	}
	
	private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("contentPreferences_" + contentId, Context.MODE_PRIVATE);
	}
	
	public boolean isDownloadDue(Context context) {
		long currentTime = System.currentTimeMillis();
		// A content id that was never downloaded reads 0, so the difference is the whole current
		// time and the download is due.
		long lastDownloadTime = getPreferences(context).getLong("lastDownloadTime", 0);
		return (currentTime - lastDownloadTime) >= cacheDurationMillis;
	}
	
	private void saveLastDownloadTime(Context context, long downloadTime) {
		// commit writes synchronously, so the new time is stored before the next job is scheduled.
		getPreferences(context).edit().putLong("lastDownloadTime", downloadTime).commit();
	}
	
	public void scheduleNextDownload(Context context, boolean isDownloadSuccessful) {
		long currentTime = System.currentTimeMillis();
		long triggerAfter = isDownloadSuccessful ? cacheDurationMillis : retryDelayMillis;
		
		// Only a success moves the stored time.
		if (isDownloadSuccessful) {
			saveLastDownloadTime(context, currentTime);
		}
		
		long seconds = triggerAfter / 1000L;
		// The window opens after the delay and stays open one hour longer; for the 24 h default
		// that is 86,400 to 90,000 seconds.
		JobTrigger trigger = Trigger.executionWindow((int) seconds, (int) (seconds + 3600L));
		scheduleJob(context, trigger, false);
	}
	
	/**
	 * Returns false after logging, with nothing scheduled, when Play services are not available.
	 */
	protected boolean scheduleJob(Context context, JobTrigger trigger, boolean disableNotification) {
		// 0 means Google Play services are available
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0) {
			FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
			Job.Builder builder = buildJobRequest(context, dispatcher, disableNotification);
			builder.setTrigger(trigger);
			dispatcher.schedule(builder.build());
			return true;
		} else {
			Log.e("ContentHelper", "google play services unavailable");
			return false;
		}
	}
}
