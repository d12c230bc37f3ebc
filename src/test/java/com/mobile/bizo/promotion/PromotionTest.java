/*
 * Tests the promotion pipeline. App start schedules a PromotionDownloadingService job, which
 * downloads the promotion list from StandInServer, keeps the first valid entry on AppLibraryApp
 * and sets an RTC_WAKEUP alarm. The alarm shows a notification once, and a boot broadcast sets it
 * again. The second test builds PromotionData from the server's first entry with one field
 * changed, then checks validity, timezone handling and the localized text.
 */
package com.mobile.bizo.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.LibraryTestWait;

import dalvitor.scary.movie.maker.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
	private final AppLibraryApp app = (AppLibraryApp) RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	/**
	 * Idling lets the boot receivers run before the test checks the alarms.
	 */
	private void boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void appStartDownloadsThePromotionWhoseAlarmShowsTheNotificationOnce() throws Exception {
		// The server is started inside this test. The reply below prepends an invalid entry to the
		// server's list; substring(1) drops the list's opening bracket so both entries join into
		// one array.
		StandInServer.start();
		// an entry that fails validation comes first and is skipped
		StandInServer.replies.put("/promotion/promotion.json",
				("[{\"start\": \"soon\", \"sku\": \"all\"}, " + StandInServer.promotion().substring(1)).getBytes("UTF-8"));
		// the app scheduled the download at its start; the job's window opens after a second
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertNull(shadowOf(app).peekNextStartedService());
		// One second opens the job's window.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent job = shadowOf(app).getNextStartedService();
		assertEquals(PromotionDownloadingService.class.getName(), job.getComponent().getClassName());
		// The started intent is only recorded, so the test builds and starts the service itself.
		Robolectric.buildService(PromotionDownloadingService.class, job).create().startCommand(0, 1);
		// The alarm is set after the background download, so the test polls for it.
		LibraryTestWait.until(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		PromotionData data = app.getPromotionData();
		// sku all belongs to the second, valid entry, which shows that the first entry was
		// skipped.
		assertEquals("all", data.getSku());
		assertTrue(data.isActive());

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The alarm is expected about five seconds ahead, with one second of tolerance.
		assertEquals(System.currentTimeMillis() + 5000, alarm.getTriggerAtMs(), 1000);
		// Sending the operation acts as the alarm firing, and the first fire posts the
		// notification.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Special offer", shadowOf(notification).getContentTitle());
		assertEquals(data.getText(app), shadowOf(notification).getContentText());
		notifications.cancelAll();
		// A second fire after cancelAll posts nothing, so the notification shows only once.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// after a reboot the stored promotion's alarm is set again
		alarms.cancel(alarm.operation);
		// The alarm was cancelled first, so the alarm found after boot must be a newly set one.
		boot();
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
	}

	/**
	 * Copies the entry with one key replaced, which may be null. The texts map holds the default
	 * text under the empty key and the Polish text under pl.
	 */
	private static PromotionData promotion(Map<String, String> entry, String key, String value) {
		Map<String, String> changed = new HashMap<String, String>(entry);
		changed.put(key, value);
		Map<String, String> texts = new HashMap<String, String>();
		texts.put("", changed.get("text"));
		texts.put("pl", changed.get("textpl"));
		return new PromotionData(changed.get("start"), changed.get("end"), changed.get("timezone"), changed.get("sku"),
				changed.get("text"), texts, changed.get("hash"));
	}

	@Test
	public void validityTimezoneAndLocalizedText() throws Exception {
		// Reads the server's first entry into a plain string map.
		JSONObject json = new JSONArray(StandInServer.promotion()).getJSONObject(0);
		Map<String, String> entry = new HashMap<String, String>();
		for (String key : new String[] { "start", "end", "timezone", "sku", "hash", "text", "textpl" }) {
			entry.put(key, json.getString(key));
		}
		// This UTC copy is valid. Each copy below changes one field and must be invalid.
		PromotionData valid = promotion(entry, "timezone", "UTC");
		assertTrue(valid.isValid());
		assertFalse(promotion(entry, "sku", "effect2").isValid());
		assertFalse(promotion(entry, "hash", "0").isValid());
		assertFalse(promotion(entry, "timezone", "gmt").isValid());
		assertFalse(promotion(entry, "end", "tomorrow").isValid());
		assertFalse(promotion(entry, "sku", null).isValid());

		TimeZone zone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
			// Worked example: with the default zone at GMT+2, a local start of 12:00 is 10:00 UTC,
			// which is 7,200,000 ms earlier than the same start read as UTC.
			assertEquals(-2 * 3600 * 1000L, promotion(entry, "timezone", "local").getStartDate().getTime() - valid.getStartDate().getTime());
			Locale.setDefault(new Locale("pl", "PL"));
			DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			// The Polish locale selects the pl text, with both dates in the locale's short date
			// and time format.
			assertEquals("Wszystkie efekty taniej od " + format.format(valid.getStartDate()) + " do " + format.format(valid.getEndDate()), valid.getText(app));
			Locale.setDefault(Locale.GERMANY);
			// German has no text of its own, so the default text is used.
			assertTrue(valid.getText(app).startsWith("All effects cheaper from "));
		} finally {
			TimeZone.setDefault(zone);
			Locale.setDefault(locale);
		}
	}
}
