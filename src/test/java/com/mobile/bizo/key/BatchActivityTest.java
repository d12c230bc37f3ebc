/*
 * Tests the Batch code unlock flow on AboutActivity. Callback records every callback, and its
 * handlesFailure flag sets the return value of onUnlockFailed. The test expects a toast for the
 * failure reason only when that return value is false.
 */
package com.mobile.bizo.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.batch.android.FailReason;
import com.mobile.bizo.common.LibraryTestWait;

import dalvitor.scary.movie.maker.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class BatchActivityTest {

	private static class Callback implements BatchActivity.BatchUnlockCallback {
		final List<String> calls = new ArrayList<String>();
		boolean handlesFailure;

		public void onUnlockSuccess(String code) {
			calls.add("unlocked " + code);
		}

		public void onRestoreNeeded(String code) {
			calls.add("restore " + code);
		}

		public boolean onUnlockFailed(String code, FailReason reason) {
			calls.add(code + " " + reason);
			return handlesFailure;
		}
	}

	@Test
	public void unlockDialogRedeemsTheCodeAndShowsTheRefusal() throws Exception {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Batch reports as not enabled here, yet the dialog's code is still redeemed and refused
		// with INVALID_CODE.
		assertFalse(activity.isBatchEnabled());
		Callback callback = new Callback();
		activity.showBatchUnlockDialog(true, callback);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("CODE1");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Redemption is asynchronous, so the test polls until the first callback arrives.
		LibraryTestWait.until(() -> !callback.calls.isEmpty());
		assertEquals("CODE1 INVALID_CODE", callback.calls.get(0));
		// onUnlockFailed returned false, so the activity shows its own message for the reason.
		assertEquals("This code is not valid.", ShadowToast.getTextOfLatestToast());

		// a callback that handles the failure replaces the message
		ShadowToast.reset();
		callback.handlesFailure = true;
		activity.unlockWithBatchCodeAsync("CODE2", false, callback);
		ShadowLooper.idleMainLooper();
		assertEquals("[CODE1 INVALID_CODE, CODE2 INVALID_CODE]", callback.calls.toString());
		// The toast shadow was reset just before, so null proves that no new toast was shown.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failReasonsMapToTheirMessages() {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// handleBatchError posts its toast, which runs only once the looper idles.
		activity.handleBatchError(FailReason.NETWORK_ERROR);
		ShadowLooper.idleMainLooper();
		assertEquals("Cannot reach the unlock server. Check your Internet connection.", ShadowToast.getTextOfLatestToast());
		activity.handleBatchError(FailReason.MISMATCH_CONDITIONS);
		ShadowLooper.idleMainLooper();
		// MISMATCH_CONDITIONS shares the invalid-code message.
		assertEquals("This code is not valid.", ShadowToast.getTextOfLatestToast());
	}
}
