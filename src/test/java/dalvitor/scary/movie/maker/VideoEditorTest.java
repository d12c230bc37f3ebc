/*
 * Drives the main screen, VideoEditor, through Robolectric in landscape. It covers launcher
 * resolution, the five buttons and what each opens, and the rate dialog shown from its button and
 * from Back until hidden. It also covers the cookies notice keyed on the network country and the
 * storage task that moves an old gallery folder and makes missing thumbnails. ShowDialogShadow is
 * installed so the screens' onCreateDialog(int, Bundle) and onPrepareDialog run as they would on a
 * device.
 */
package dalvitor.scary.movie.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = ShowDialogShadow.class)
public class VideoEditorTest {

	@Test
	public void launchingTheAppShowsTheMainScreenWithItsFiveButtons() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Resolves the launcher entry from the merged manifest, so this fails if another activity
		// takes the MAIN/LAUNCHER filter.
		String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo.name;
		assertEquals(VideoEditor.class.getName(), name);
		assertTrue(RuntimeEnvironment.getApplication() instanceof ScaryApp);

		Activity activity = Robolectric.buildActivity(VideoEditor.class, launch).setup().get();
		for (int id : new int[] { R.id.main_start, R.id.main_gallery, R.id.main_about, R.id.main_like, R.id.main_rate }) {
			View button = activity.findViewById(id);
			assertEquals(View.VISIBLE, button.getVisibility());
			// hasOnClickListeners only proves a listener is set; the following tests check where
			// each one leads.
			assertTrue(button.hasOnClickListeners());
		}
	}

	@Test
	public void startOpensTheHorrorEffectChooserWhenTheInterstitialHasNoFill() {
		VideoEditor activity = Robolectric.buildActivity(VideoEditor.class).setup().get();
		activity.findViewById(R.id.main_start).performClick();
		// getNextStartedActivity removes and returns the oldest recorded start, so each call in
		// these tests sees exactly one click's result.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChooseEffect.class.getName(), next.getComponent().getClassName());
		assertEquals("horror", next.getStringExtra("genre"));
		// Tested with a mask because the intent may carry other flags as well.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void galleryAboutAndLikeButtonsOpenTheirPages() {
		VideoEditor activity = Robolectric.buildActivity(VideoEditor.class).setup().get();
		activity.findViewById(R.id.main_gallery).performClick();
		assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.main_about).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// the like page opens only when an app can show it
		activity.findViewById(R.id.main_like).performClick();
		// No app can handle the page URL yet, so the click must start nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
		Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/example.page"));
		// Registering any ResolveInfo for this intent makes it resolvable; the URI must match the
		// one VideoEditor builds, or the second click still starts nothing.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(page, new ResolveInfo());
		activity.findViewById(R.id.main_like).performClick();
		assertEquals(page.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void rateDialogShowsFromItsButtonAndFromBackUntilHidden() {
		VideoEditor activity = Robolectric.buildActivity(VideoEditor.class).setup().get();
		activity.findViewById(R.id.main_rate).performClick();
		// getLatestAlertDialog returns the most recently created AlertDialog, here the rate
		// dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// AlertDialog delivers button clicks and dismissal through Handler messages, so the main
		// looper must run before their effect can be checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		// The neutral choice did not hide the dialog, so Back shows it again instead of leaving.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The negative choice both sets the hide flag and finishes the screen.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isHideFlagSet());
		assertTrue(activity.isFinishing());

		// Clears the recorded dialog so the null check below can only see a dialog created by the
		// new activity.
		ShadowAlertDialog.reset();
		activity = Robolectric.buildActivity(VideoEditor.class).setup().get();
		// The hide flag outlives the first activity, so a fresh one handles Back without any
		// dialog.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void cookiesNoticeShowsOnceWhereGdprApplies() {
		// With Robolectric's default network country no notice is created.
		Robolectric.buildActivity(VideoEditor.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Context app = RuntimeEnvironment.getApplication();
		// A German network country makes the notice apply to the next activity built.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
		VideoEditor activity = Robolectric.buildActivity(VideoEditor.class).setup().get();
		// The shadow records the id passed to showDialog, so this proves the notice went through
		// showDialog with that id.
		assertEquals(Integer.valueOf(99998888), shadowOf(activity).getLastShownDialogId());
		assertEquals(app.getString(R.string.cookies_info_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// A third activity shows no dialog at all: the notice is shown once, and that fact is kept
		// beyond the activity.
		activity = Robolectric.buildActivity(VideoEditor.class).setup().get();
		assertNull(shadowOf(activity).getLastShownDialogId());
	}

	@Test
	public void storageTaskMovesTheOldGalleryAndMakesMissingThumbs() throws Exception {
		// Builds the old layout in external storage, with a Gallery video and a Thumb image, for
		// the task to move.
		File old = new File(Environment.getExternalStorageDirectory(), "BizoMovieMaker");
		for (String name : new String[] { "Gallery/old.mp4", "Thumb/old.jpg" }) {
			new File(old, name).getParentFile().mkdirs();
			new File(old, name).createNewFile();
		}
		File video = new File(Consts.getAppDir(), "new.mp4");
		video.createNewFile();
		// ShadowMediaMetadataRetriever gives frames only for registered paths, so this frame is
		// what the task can write as new.jpg.
		ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

		VideoEditor activity = Robolectric.buildActivity(VideoEditor.class).setup().get();
		File thumbs = Consts.getThumbsDir(activity);
		// The task runs off the main thread, so its results are waited for rather than checked at
		// once.
		waitFor(new File(thumbs, "new.jpg"));
		assertTrue(new File(Consts.getAppDir(), "old.mp4").exists());
		assertTrue(new File(thumbs, "old.jpg").exists());
		assertFalse(old.exists());
		// A non-zero length proves an image was written, not just an empty file created.
		assertTrue(new File(thumbs, "new.jpg").length() > 0);
		// The first broadcast the screen sends carries the moved video's file URI.
		assertEquals(Uri.fromFile(new File(Consts.getAppDir(), "old.mp4")), shadowOf(activity).getBroadcastIntents().get(0).getData());

		// the task runs again when write access is granted
		new File(old, "Gallery").mkdirs();
		new File(old, "Gallery/later.mp4").createNewFile();
		// Request code 1 with grant result 0, which is PackageManager.PERMISSION_GRANTED, is what
		// makes the screen start the task again.
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
		waitFor(new File(Consts.getAppDir(), "later.mp4"));
	}

	/** Waits until the storage task has made the file and finished. */
	private static void waitFor(File file) throws InterruptedException {
		long end = SystemClock.uptimeMillis() + 10000;
		// Both conditions matter: the file can appear before the task ends, and later steps need
		// it finished. Idling the main looper runs the task's main-thread steps.
		while ((!file.exists() || ThumbnailTask.running) && SystemClock.uptimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails with the file's name as the message if it never appeared.
		assertTrue(file.getName(), file.exists());
	}
}
