/*
 * Covers the two failure outcomes of a key verification that survives a configuration change.
 * verifyAcrossRecreation places the task in AboutActivity's private pendingRequest and runs it on
 * the private requestRunner. It then recreates the screen and waits for the expected toast with
 * the new progress dialog gone. tearDown stops StandInServer and releases MusicManager after each
 * test.
 */
package dalvitor.scary.movie.maker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import com.mobile.bizo.common.LibraryTestWait;

import dalvitor.scary.movie.maker.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Nothing in the app constructs KeyVerificationTask: here it is started on AboutActivity's runner
 * as its pending request, then handed to the recreated screen, which attaches it and shows the
 * result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class KeyVerificationTest {

	@After
	public void tearDown() {
		StandInServer.stop();
		MusicManager.release();
	}

	private void verifyAcrossRecreation(String expectedToast) throws Exception {
		ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
		KeyVerificationTask task = new KeyVerificationTask(controller.get(), "ab12");
		// Set by reflection so the recreated screen finds the task pending.
		ReflectionHelpers.setField(controller.get(), "pendingRequest", task);
		DownloadController runner = ReflectionHelpers.getField(controller.get(), "requestRunner");
		runner.start(task);
		// A showing dialog shows that the task is running when the recreation happens.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		controller.recreate();
		// Captured after recreate, this is the dialog the new instance shows for the attached
		// task.
		final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Called on the expected string, equals also copes with the time before any toast, when
		// the latest text is null.
		LibraryTestWait.until(() -> expectedToast.equals(ShadowToast.getTextOfLatestToast()));
		// The result must dismiss the new instance's dialog, not only show the toast.
		assertFalse(progress.isShowing());
	}

	@Test
	public void keyServerRefusesTheKey() throws Exception {
		// StandInServer answers, and its answer refuses the key.
		StandInServer.start();
		verifyAcrossRecreation("Your key is incorrect or inactive.");
	}

	@Test
	public void unreachableServerEndsInTheConnectionMessage() throws Exception {
		LibraryTestWait.unreachableServers();
		verifyAcrossRecreation("Could not connect with server. Check your Internet connection.");
	}
}
