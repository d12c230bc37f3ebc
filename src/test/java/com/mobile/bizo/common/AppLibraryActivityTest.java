/*
 * Robolectric tests, in landscape, of two AppLibraryActivity features: the GDPR check and the
 * write-storage permission helper. The GDPR check is driven by the TelephonyManager shadow's
 * network country and by the default locale. Permission requests are answered through the activity
 * shadow's result mechanism. The default locale is captured per test instance and restored after
 * each test, because the tests change it.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dalvitor.scary.movie.maker.VideoEditor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class AppLibraryActivityTest {

	private final Locale locale = Locale.getDefault();

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	@Test
	public void gdprAppliesByTheNetworkCountryElseByTheLocale() {
		Context app = RuntimeEnvironment.getApplication();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		Locale.setDefault(Locale.US);
		assertFalse(AppLibraryActivity.isGDPRRequired(app));
		Locale.setDefault(Locale.GERMANY);
		assertTrue(AppLibraryActivity.isGDPRRequired(app));
		shadowOf(telephony).setNetworkCountryIso("us");
		assertFalse(AppLibraryActivity.isGDPRRequired(app));
		shadowOf(telephony).setNetworkCountryIso("no");
		Locale.setDefault(Locale.US);
		assertTrue(AppLibraryActivity.isGDPRRequired(app));
	}

	@Test
	public void writePermissionRunsItsRunnableNowOrWhenAnswered() {
		final List<String> ran = new ArrayList<String>();
		Runnable granted = () -> ran.add("granted");
		Runnable denied = () -> ran.add("denied");
		VideoEditor activity = Robolectric.buildActivity(VideoEditor.class).setup().get();
		// Without the permission, nothing runs until the request is answered. An answer of -1 runs
		// the denied runnable.
		activity.requestWriteExternalPermissionOrRun(granted, denied);
		assertTrue(ran.isEmpty());
		answer(activity, -1);
		assertEquals("[denied]", ran.toString());

		activity.requestWriteExternalPermissionOrRun(granted, denied);
		// An answer of 0 runs the granted runnable. Once the permission is granted, the third call
		// runs it at once without a request, because nothing answers it.
		answer(activity, 0);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.requestWriteExternalPermissionOrRun(granted, denied);
		assertEquals("[denied, granted, granted]", ran.toString());
	}

	/** Answers the permission request as the system's permission screen does. */
	public static void answer(Activity activity, int result) {
		String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions[0]);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result }));
	}
}
