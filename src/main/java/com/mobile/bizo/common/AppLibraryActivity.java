/*
 * Adds shared behaviour to every screen: a once-only GDPR notice and the stored personalized ads
 * choice, a rate dialog whose answers are remembered, a connectivity check, and the write storage
 * permission flow. All flags live in one private preferences file, reached from both static and
 * instance methods. The permission flow keeps the caller's granted and denied runnables in fields
 * between requestWriteExternalPermissionOrRun and onRequestPermissionsResult.
 */
package com.mobile.bizo.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.key.BatchActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Base of every screen: GDPR notice and personalized ads choice, rate dialog, connectivity and
 * the write-storage permission.
 */
public abstract class AppLibraryActivity extends BatchActivity {
	/**
	 * Id of the cookies info dialog; the activity builds it with createCookiesInfoDialog.
	 */
	public static final int COOKIES_INFO_DIALOG_ID = 99998888;

	/**
	 * Matched in onRequestPermissionsResult, so answers to the activity's other requests are left
	 * alone.
	 */
	private static final int WRITE_EXTERNAL_PERMISSION_REQUEST_CODE = 7301;

	/** EU and EEA countries, ISO 3166 codes. */
	private static final Set<String> GDPR_COUNTRIES = new HashSet<String>(Arrays.asList(
			"AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
			"IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB",
			"IS", "LI", "NO"));

	private Runnable permissionGrantedRunnable;
	private Runnable permissionDeniedRunnable;

	/**
	 * One file holds all library flags; the keys are personalizedAdsAccepted, cookiesInfoShown and
	 * rateHideFlag.
	 */
	private static SharedPreferences getLibraryPreferences(Context context) {
		return context.getSharedPreferences("appLibraryPreferences", Context.MODE_PRIVATE);
	}

	public static void setPersonalizedAdsAccepted(Context context, boolean accepted) {
		// commit writes synchronously, so the choice is on disk when this returns.
		getLibraryPreferences(context).edit().putBoolean("personalizedAdsAccepted", accepted).commit();
	}

	/**
	 * True until the user turns personalized ads off.
	 */
	public static boolean isPersonalizedAdsAccepted(Context context) {
		return getLibraryPreferences(context).getBoolean("personalizedAdsAccepted", true);
	}

	/**
	 * GDPR applies when the mobile network's country, or else the locale's, is in the EU/EEA.
	 */
	public static boolean isGDPRRequired(Context context) {
		String country = null;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// Taken from the current mobile network; it is empty without one, e.g. on a device
			// with no SIM, and then the locale decides.
			country = telephonyManager.getNetworkCountryIso();
		}
		if (country == null || country.length() == 0) {
			country = Locale.getDefault().getCountry();
		}
		// Upper-casing with Locale.US turns the network's lowercase code, e.g. "pl", into "PL"
		// without a Turkish locale changing the "i" in codes such as "ie"; a locale without a
		// country gives "" and so false.
		return GDPR_COUNTRIES.contains(country.toUpperCase(Locale.US));
	}

	/**
	 * Notice about cookies and personalized ads, which can be turned off on the about screen.
	 */
	public static Dialog createCookiesInfoDialog(Activity activity) {
		return new AlertDialog.Builder(activity).setTitle(R.string.cookies_info_title).setMessage(R.string.cookies_info_message)
				.setPositiveButton(android.R.string.ok, null).create();
	}

	/**
	 * Shows dialog COOKIES_INFO_DIALOG_ID the first time it is called where GDPR applies.
	 */
	public void showGDPRDialogIfNecessary() {
		SharedPreferences preferences = getLibraryPreferences(this);
		if (isGDPRRequired(this) && !preferences.getBoolean("cookiesInfoShown", false)) {
			// Saved before the dialog is shown, so the notice appears at most once even if the
			// screen is closed before it is read.
			preferences.edit().putBoolean("cookiesInfoShown", true).commit();
			showDialog(COOKIES_INFO_DIALOG_ID);
		}
	}

	/**
	 * True once the user has rated or asked not to be asked again.
	 */
	public boolean isHideFlagSet() {
		return getLibraryPreferences(this).getBoolean("rateHideFlag", false);
	}

	private void setHideFlag() {
		getLibraryPreferences(this).edit().putBoolean("rateHideFlag", true).commit();
	}

	/**
	 * Asks the user to rate the app in the store.
	 *
	 * @param finishOnClose - finish the activity when the dialog closes without rating (the dialog
	 *            shown on leaving the app)
	 */
	public void showRateDialog(final boolean finishOnClose) {
		new AlertDialog.Builder(this).setTitle(R.string.rate_dialog_title).setMessage(R.string.rate_dialog_message)
				.setPositiveButton(R.string.rate_dialog_rate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Set before leaving for the store, so even if no app can open the store
						// link the user is not asked again.
						setHideFlag();
						NetHelper.showPage(AppLibraryActivity.this, "market://details?id=" + getPackageName());
					}
				}).setNeutralButton(R.string.rate_dialog_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Later leaves the flag unset, so the dialog can come back.
						if (finishOnClose) {
							finish();
						}
					}
				}).setNegativeButton(R.string.rate_dialog_never, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setHideFlag();
						if (finishOnClose) {
							finish();
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Back or a touch outside counts like Later: the flag stays unset.
						if (finishOnClose) {
							finish();
						}
					}
				}).show();
	}

	public boolean isOnline() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives null, which is read as offline.
		return networkInfo != null && networkInfo.isConnected();
	}

	public boolean isWriteExternalPermissionGranted() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Runs granted now if the permission is held; otherwise asks for it and runs granted or denied
	 * when the answer comes.
	 */
	public void requestWriteExternalPermissionOrRun(Runnable granted, Runnable denied) {
		if (isWriteExternalPermissionGranted()) {
			// Runs synchronously on the caller's thread; denied is never called on this path.
			granted.run();
		} else {
			// A second request before the answer replaces these, so only the latest pair runs.
			permissionGrantedRunnable = granted;
			permissionDeniedRunnable = denied;
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_EXTERNAL_PERMISSION_REQUEST_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Kept so that FragmentActivity can pass the results on to its fragments.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == WRITE_EXTERNAL_PERMISSION_REQUEST_CODE) {
			// An interrupted request returns no results, and that counts as denied.
			boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			Runnable runnable = granted ? permissionGrantedRunnable : permissionDeniedRunnable;
			// Cleared before the runnable runs, so a runnable that starts a new request keeps the
			// runnables that request stores.
			permissionGrantedRunnable = null;
			permissionDeniedRunnable = null;
			// null when the activity was recreated while the request was shown
			if (runnable != null) {
				runnable.run();
			}
		}
	}

	/**
	 * Tells the user why the storage permission is needed.
	 */
	public void showWriteExternalPermissionNeededSnackbar(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
}
