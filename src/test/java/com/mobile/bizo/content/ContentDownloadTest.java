/*
 * Robolectric tests of ContentHelper's scheduled downloads. A helper is built from a content id
 * and a Factory whose ConfigDataManager points at PATH on StandInServer. Listener records each
 * callback in the static calls list. Jobs start as ContentDownloadingService once the paused main
 * looper's clock reaches their window; jobAfter advances the clock and checks that a job starts
 * exactly then. StandInServer runs for each test.
 */
package com.mobile.bizo.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.LibraryTestWait;

import dalvitor.scary.movie.maker.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ContentDownloadTest {
	static final String PATH = "/moreapps/moreapps.json";
	/**
	 * Static and synchronized because the callbacks arrive from the service's background thread,
	 * and the Listener is recreated from a Parcel, so per-instance state would be lost. setUp
	 * clears the list.
	 */
	static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public static class Factory implements IContentDataManagerFactory {
		/**
		 * When set, createDataManager throws, so the job has no usable helper.
		 */
		boolean broken;

		public ConfigDataManager createDataManager(Application application) {
			if (broken) {
				throw new IllegalStateException("no manager");
			}
			// Tests add PATH to StandInServer.failing to make this download fail.
			return new ConfigDataManager(application, "http://config.example" + PATH + "?content", "testContent");
		}
	}

	public static class Listener implements ContentDataListener {
		public List<Map<String, String>> processDownloadedData(Context context, ConfigDataManager dataManager, List<Map<String, String>> downloadedData) {
			calls.add("process " + downloadedData.size());
			// Keeps only the first entry, so two downloaded entries end as one stored entry:
			// process 2, then updated 1.
			return downloadedData.subList(0, 1);
		}

		public void onDataUpdated(Context context, ConfigDataManager dataManager, List<Map<String, String>> downloadedData) {
			// Counts what the data manager stored, which shows that the processed list was saved
			// rather than the raw one.
			calls.add("updated " + dataManager.fromSharedPreferences().size());
		}

		public void onNoDataDownloaded(Context context, ConfigDataManager dataManager) {
			calls.add("failed");
		}

		public int describeContents() {
			return 0;
		}

		/**
		 * Writes nothing, because the Listener has no state; CREATOR builds a fresh one.
		 */
		public void writeToParcel(Parcel dest, int flags) {
		}

		public static final Parcelable.Creator<Listener> CREATOR = new Parcelable.Creator<Listener>() {
			public Listener createFromParcel(Parcel source) {
				return new Listener();
			}

			public Listener[] newArray(int size) {
				return new Listener[size];
			}
		};
	}

	private Application app;
	private ContentHelper helper;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		calls.clear();
		app = RuntimeEnvironment.getApplication();
		// the app's own promotion job, scheduled at its start, opens first: set aside
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Drops the services started so far, so jobAfter sees only this test's jobs.
		shadowOf(app).clearStartedServices();
		helper = new ContentHelper(7, new Factory());
		helper.setDataListener(new Listener());
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	/** Lets the pending job's window open after the given seconds; returns the started job service. */
	private ServiceController<ContentDownloadingService> jobAfter(long seconds) {
		// Example: jobAfter(86400) idles 86399 seconds and asserts that nothing has started, then
		// idles one more second and expects the service. jobAfter(1) idles zero seconds first.
		ShadowLooper.idleMainLooper(seconds - 1, TimeUnit.SECONDS);
		assertNull(shadowOf(app).peekNextStartedService());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(ContentDownloadingService.class.getName(), intent.getComponent().getClassName());
		ServiceController<ContentDownloadingService> service = Robolectric.buildService(ContentDownloadingService.class, intent).create();
		// The service is created from the started intent and receives one start command, with
		// flags 0 and start id 1.
		service.startCommand(0, 1);
		return service;
	}

	@Test
	public void scheduledJobDownloadsStoresAndSchedulesTheNextAfterTheCachePeriod() throws Exception {
		helper.scheduleDownload(app);
		ServiceController<ContentDownloadingService> service = jobAfter(1);
		LibraryTestWait.until(() -> calls.size() == 2);
		assertEquals("[process 2, updated 1]", calls.toString());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// After a successful download, nothing is due, and the next job opens only after a full
		// day.
		assertFalse(helper.isDownloadDue(app));
		jobAfter(24 * 3600);
	}

	@Test
	public void failedDownloadAndRunBeforeTheCachePeriodEndsRetryAfterTheDelay() throws Exception {
		StandInServer.failing.add(PATH);
		helper.scheduleDownload(app);
		// Both the first job and the retry eight hours later fail, each adding failed.
		jobAfter(1);
		LibraryTestWait.until(() -> calls.size() == 1);
		jobAfter(8 * 3600);
		LibraryTestWait.until(() -> calls.size() == 2);
		assertEquals("[failed, failed]", calls.toString());

		helper.scheduleNextDownload(app, true);
		// The immediate job still starts after one second, but it stops itself, and a retry window
		// still opens eight hours later. calls stays at two right after that job starts.
		helper.scheduleImmediateDownload(app, false);
		ServiceController<ContentDownloadingService> service = jobAfter(1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		jobAfter(8 * 3600);
		assertEquals(2, calls.size());
	}

	@Test
	public void helpersOfTwoContentIdsEachGetTheirJob() {
		helper.scheduleDownload(app);
		// Scheduling for id 9 must not replace id 7's pending job: both services start within the
		// same second.
		new ContentHelper(9, new Factory()).scheduleDownload(app);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNotNull(shadowOf(app).getNextStartedService());
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void jobWithoutAUsableHelperStopsAndSchedulesNoOther() {
		Factory factory = new Factory();
		factory.broken = true;
		new ContentHelper(8, factory).scheduleDownload(app);
		// The job stops itself when the factory throws. A service started with an intent that
		// carries no extras also stops itself. Two days later, no further job has started.
		assertTrue(shadowOf(jobAfter(1).get()).isStoppedBySelf());
		ServiceController<ContentDownloadingService> service = Robolectric.buildService(ContentDownloadingService.class).create();
		service.startCommand(0, 1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		ShadowLooper.idleMainLooper(2, TimeUnit.DAYS);
		assertNull(shadowOf(app).peekNextStartedService());
	}
}
