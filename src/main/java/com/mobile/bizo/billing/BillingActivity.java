/*
 * Adds a helper that posts a long toast to the UI thread, so billing code running on background
 * threads can show messages.
 */
package com.mobile.bizo.billing;

import android.widget.Toast;

import com.mobile.bizo.key.KeyActivity;

public abstract class BillingActivity extends KeyActivity {

	/**
	 * Shows a long toast from any thread.
	 */
	protected void showToastOnUI(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
