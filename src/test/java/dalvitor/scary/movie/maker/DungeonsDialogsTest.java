/*
 * Robolectric tests for the Dungeons effect screen's dialogs and result handling. An effect whose
 * directory exists counts as unpacked, so starting it shows the video source dialog. From there
 * the camera path passes a hideable resolution notice, and the gallery path either copies the
 * picked movie or uses a readable file in place before FrameChooser. Dialogs are tracked by id
 * through the shadow activity, and posted work runs by idling the main looper after each click.
 * Other tests cover the buy dialog's columns with billing unsupported, and restarting the preview
 * after screen off and on while the screen was stopped.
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
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.VideoView;
import android.widget.TextView;

import com.mobile.bizo.common.AppLibraryActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayInputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = ShowDialogShadow.class)
public class DungeonsDialogsTest {

	/**
	 * Ids of the video source dialog and the camera resolution notice, as looked up through
	 * getLastShownDialogId and getDialogById.
	 */
	private static final int VIDEO_SOURCE = 739323, CAMERA_RESOLUTION = 739324;

	private static Dungeons open(int effectId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Dungeons.class).putExtra("effectId", effectId);
		return Robolectric.buildActivity(Dungeons.class, intent).setup().get();
	}

	/** Start on an effect already unpacked shows the video source dialog. */
	private static Dungeons startUnpacked(int effectId) {
		// Creating the effect's directory is what marks it as unpacked.
		Consts.getExplosionDir(RuntimeEnvironment.getApplication(), effectId).mkdirs();
		Dungeons activity = open(effectId);
		activity.findViewById(R.id.preview_start).performClick();
		assertEquals(Integer.valueOf(VIDEO_SOURCE), shadowOf(activity).getLastShownDialogId());
		return activity;
	}

	private static void addHandler(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.name = "Handler";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		// The handler entry gets a full activity info and package, so code that reads the resolved
		// activity or package gets values.
		info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = "other.app";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		// Clicks post work such as dismissing or showing dialogs, so the main looper is idled
		// before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cameraOpensAfterTheResolutionNoticeUntilItsBoxHidesIt() {
		addHandler(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
		Dungeons activity = startUnpacked(20);
		Dialog source = shadowOf(activity).getDialogById(VIDEO_SOURCE);
		click(source, R.id.video_source_camera_layout);
		// Choosing the camera closes the source dialog and shows the resolution notice first.
		assertFalse(source.isShowing());
		AlertDialog notice = (AlertDialog) shadowOf(activity).getDialogById(CAMERA_RESOLUTION);
		assertTrue(notice.isShowing());
		click(notice, R.id.hideabledialog_dont_show_checkbox);
		click(notice, android.R.id.button1);
		ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
		// Only after the notice is accepted does the capture intent start, with request code 1235.
		assertEquals(1235, capture.requestCode);

		// hidden for good: the camera opens straight from the source dialog
		activity.findViewById(R.id.preview_start).performClick();
		click(source, R.id.video_source_camera_layout);
		// The ticked box was saved, so the notice stays hidden and the capture starts at once.
		assertFalse(notice.isShowing());
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void aPickedMovieIsCopiedWhenItCannotBeReadInPlaceThenFramesAreChosen() throws Exception {
		addHandler(new Intent(Intent.ACTION_CHOOSER));
		Dungeons activity = startUnpacked(22);
		click(shadowOf(activity).getDialogById(VIDEO_SOURCE), R.id.video_source_gallery_layout);
		// the gallery opens whatever the answer to the storage request
		AppLibraryActivityTest.answer(activity, -1);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1234, pick.requestCode);
		assertEquals("video/*", ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		Uri movie = Uri.parse("content://media.example/video/1");
		// The content URI has no file path to read in place, so its three registered bytes are
		// copied into the movie file, whose length must then be 3.
		shadowOf(activity.getContentResolver()).registerInputStream(movie, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		shadowOf(activity).callOnActivityResult(1234, Activity.RESULT_OK, new Intent().setData(movie));
		File copy = Consts.getMovieDir(activity);
		assertEquals(3, copy.length());
		ShadowActivity.IntentForResult frames = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FrameChooser.class.getName(), frames.intent.getComponent().getClassName());
		// The copy is handed to FrameChooser with request code 1236, and a result on that code
		// deletes the copy.
		assertEquals(1236, frames.requestCode);
		assertEquals(copy.getAbsolutePath(), frames.intent.getStringExtra("source_video_filepath"));
		shadowOf(activity).callOnActivityResult(1236, Activity.RESULT_OK, null);
		assertFalse(copy.exists());

		// a movie that cannot be read is reported, asking for storage access
		shadowOf(activity).callOnActivityResult(1234, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.example/video/2")));
		assertFalse(copy.exists());
		assertEquals(activity.getString(R.string.movie_opening_error) + " " + activity.getString(R.string.permission_storage_needed),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// with storage access a readable file is used in place
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File file = new File(activity.getExternalFilesDir(null), "mine.mp4");
		file.createNewFile();
		shadowOf(activity).callOnActivityResult(1234, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(file.getAbsolutePath(), shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("source_video_filepath"));
		assertFalse(copy.exists());
	}

	@Test
	public void buyDialogColumnsMeetUnpaidBillingAndNoGetJarAccountOrSignIn() {
		Dungeons activity = open(28);
		// every effect is available: nothing on screen shows this dialog, its id does
		activity.showDialog(3);
		Dialog buy = shadowOf(activity).getDialogById(3);
		ViewGroup columns = (ViewGroup) buy.findViewById(R.id.buy_window_contentLayout);
		// The five children hold the three column titles at positions 0, 2 and 4, hence 2 * i.
		assertEquals(5, columns.getChildCount());
		String[] titles = { "GetJar Coins", "Buy them all!", "Buy this effect" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) columns.getChildAt(2 * i).findViewById(R.id.buy_column_title)).getText().toString());
		}

		// GetJar: no account is chosen, so nothing follows
		columns.getChildAt(0).findViewById(R.id.buy_column_button).performClick();
		assertFalse(buy.isShowing());
		assertNull(ShadowToast.getLatestToast());

		activity.showDialog(3);
		columns.getChildAt(4).findViewById(R.id.buy_column_button).performClick();
		// The per-effect purchase finds billing unsupported and shows dialog 2 with that title;
		// its negative button opens the help page.
		AlertDialog billing = (AlertDialog) shadowOf(activity).getDialogById(2);
		assertTrue(billing.isShowing());
		assertEquals(activity.getString(R.string.billing_not_supported_title), shadowOf(billing).getTitle());
		click(billing, android.R.id.button2);
		assertEquals("http://app-site.example/help/en_us.html", shadowOf(activity).getNextStartedActivity().getDataString());

		// like (its button is hidden for available effects): no sign-in, nothing is recorded
		activity.findViewById(R.id.preview_like).performClick();
		// Without a sign-in the like is not recorded and no toast is shown.
		assertFalse(Consts.isUserLikedApp(activity));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void thePreviewStartsAgainWhenTheScreenWentOffAndOnWhileItWasHidden() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Dungeons.class).putExtra("effectId", 22);
		ActivityController<Dungeons> controller = Robolectric.buildActivity(Dungeons.class, intent).setup();
		VideoView video = (VideoView) controller.get().findViewById(R.id.video);
		// Screen off and on arrive while the activity is stopped, so the video must stay paused
		// rather than start while the screen is hidden.
		controller.pause().stop();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());

		controller.start().resume();
		// Starting and resuming again starts the preview video.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}
}
