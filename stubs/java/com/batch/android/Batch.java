// Stand-in for the Batch SDK (unlock codes, a licence check): it always refuses. A redeemed code is
// reported invalid and a restore finds nothing, each through its listener on the main thread.
package com.batch.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class Batch {

	public static void setConfig(Config config) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onNewIntent(Activity activity, Intent intent) {
	}

	public static class Unlock {

		public static void setUnlockListener(BatchUnlockListener listener) {
		}

		public static void redeemCode(final String code, final BatchCodeListener listener) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onRedeemCodeFailed(code, FailReason.INVALID_CODE, null);
				}
			});
		}

		public static void restore(final BatchRestoreListener listener) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onRestoreSucceed(Collections.<Feature>emptyList());
				}
			});
		}
	}
}
