/*
 * Tests key unlocking on AboutActivity against StandInServer. A malformed key is rejected locally,
 * while a well-formed key goes to the server, and each outcome is observed through the latest
 * toast. awaitToast polls until the latest toast text equals the expected one, so an earlier toast
 * with another text does not satisfy it.
 */
package com.mobile.bizo.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.mobile.bizo.common.LibraryTestWait;

import dalvitor.scary.movie.maker.AboutActivity;
import dalvitor.scary.movie.maker.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class KeyActivityTest {
	private AboutActivity activity;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	private void awaitToast(final String text) throws InterruptedException {
		LibraryTestWait.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void keyDialogRejectsMalformedKeyAndChecksWellFormedOneWithTheServer() throws Exception {
		activity.showKeyUnlockDialog("scaryVideoMaker");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) Shadows.shadowOf(dialog).getView();

		// An empty key, a hyphen and an inner space are all rejected without a request: the dialog
		// stays open and the malformed-key toast appears.
		for (String malformed : new String[] { "", "ab-12", "ab 12" }) {
			input.setText(malformed);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(dialog.isShowing());
			assertEquals(KeyActivity.MALFORMED_KEY_ERROR, ShadowToast.getTextOfLatestToast());
		}

		// Surrounding spaces are accepted. The dialog closes, and a progress dialog shows until
		// the server's default reply ends in the incorrect-key message.
		input.setText(" ab12 ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		awaitToast("Your key is incorrect or inactive.");
		assertFalse(progress.isShowing());
	}

	@Test
	public void serverAnswersOtherThanAnUnlockEndInTheirErrorMessages() throws Exception {
		// Each pair is a server reply body and the toast it must lead to.
		String[][] answers = { { "error", "We are unable to verify your key. Please contact us." },
				{ "ok|", "Server didn't respond. Try again later or contact us if problem persists." },
				{ "", "Your key is incorrect or inactive." } };
		for (String[] answer : answers) {
			StandInServer.replies.put("/keys/index.php", answer[0].getBytes("UTF-8"));
			// The return value is expected to be true for a well-formed key, and the reply is
			// awaited afterwards.
			assertTrue(activity.unlockWithKeyAsync("scaryVideoMaker", "ab12", KeyActivity.MALFORMED_KEY_ERROR, null));
			awaitToast(answer[1]);
		}
	}

	@Test
	public void unreachableServerEndsInTheConnectionMessage() throws Exception {
		// The proxy points at a closed port, so the request cannot connect.
		LibraryTestWait.unreachableServers();
		activity.unlockWithKeyAsync("scaryVideoMaker", "ab12", KeyActivity.MALFORMED_KEY_ERROR, null);
		awaitToast("Could not connect with server. Check your Internet connection.");
	}
}
