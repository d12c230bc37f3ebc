/*
 * Tests rendering from FrameChooser through EditorTask. setUp unpacks effect 28 and gives its
 * sound a 1 s duration. The end-to-end tests run the bundled ffmpeg and check the finished movie
 * with the host's ffprobe. The other tests install a recording ffmpeg and call
 * EditorTask.doInBackground on the test thread, then read the arguments from its log. Error
 * reports are detected through ACRA's log lines in ShadowLog.
 */
package dalvitor.scary.movie.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.SeekBar;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class RenderJobTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Write permission is granted up front for every test.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// effect 28 (58 frames) unpacked as ResourceDownloadTask leaves it; its sound lasts 1 s
		RenderFiles.unpackEffect(app, 28);
		ShadowMediaMetadataRetriever.addMetadata(Consts.getExplosionSoundFile(app, 28).getAbsolutePath(),
				MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
	}

	@Test
	public void startRendersTheMovieWithTheEffectAndOpensThePlayer() throws Exception {
		// 160x120 with sound, placed where a recorded movie would be.
		File source = RenderFiles.video(Consts.getRecordedMovieFile(app), 160, 120, true);
		FrameChooser chooser = Robolectric.buildActivity(FrameChooser.class, chooserIntent(source)).setup().get();

		SeekBar seekBar = (SeekBar) chooser.findViewById(R.id.chooser_seekBar);
		// The seek bar counts milliseconds of the 3 s source.
		assertEquals(3000, seekBar.getMax());
		// a drag to 2.5 s stops at 0.68 s, where the effect's 58 frames (2.32 s) still end inside the video
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
		// 3000 - 2320 = 680 ms.
		assertEquals(680, seekBar.getProgress());
		assertEquals(3000, seekBar.getSecondaryProgress());

		chooser.findViewById(R.id.chooser_start).performClick();
		// The render runs in the background, so the chooser is still editing right after the
		// click.
		assertTrue(chooser.isEditing());
		waitForRender(chooser);

		Intent player = shadowOf(chooser).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
		assertTrue(player.getBooleanExtra("allowframechoosing", false));
		assertTrue(chooser.isFinishing());
		assertTrue(new File(app.getFilesDir(), "ffmpeg").canExecute());
		// the whole 3 s source (the effect's 2.76 s at 21 fps from 0.68 s reach past it), then the 2 s extra movie
		String movie = player.getStringExtra("videopath");
		String[] probe = RenderFiles.run("ffprobe", "-v", "error", "-show_entries",
				"stream=codec_type,width,height:format=duration", "-of", "csv=p=0", movie).split("\n");
		assertEquals("video,160,120", probe[0]);
		assertEquals("audio", probe[1]);
		// 3 s of source plus the 2 s extra movie gives about 5 s, within 0.3 s.
		assertEquals(5.0F, Float.parseFloat(probe[2]), 0.3F);
		// Decoding into the null muxer at error level prints nothing only if the whole movie
		// decodes cleanly.
		assertEquals("", RenderFiles.run("ffmpeg", "-v", "error", "-i", movie, "-f", "null", "-"));
		// The thumbnail takes the movie's file name with .jpg in place of .mp4.
		File thumb = new File(Consts.getThumbsDir(app), new File(movie).getName().replace(".mp4", ".jpg"));
		assertTrue(thumb.length() > 0);
	}

	@Test
	public void openingRejectsAnUnreadableVideoAndWarnsOfAPortraitOne() throws Exception {
		File notes = new File(app.getFilesDir(), "notes.mp4");
		Files.write(notes.toPath(), "not a video".getBytes("UTF-8"));
		FrameChooser chooser = Robolectric.buildActivity(FrameChooser.class, chooserIntent(notes)).setup().get();
		// Unreadable content gives the validating error and finishes the screen.
		assertEquals(app.getString(R.string.movie_validating_error), ShadowToast.getTextOfLatestToast());
		assertTrue(chooser.isFinishing());
		// onCreate stops there: no render starts with the unknown duration
		assertFalse(chooser.isEditing());

		File portrait = RenderFiles.video(new File(app.getFilesDir(), "portrait.mp4"), 120, 160, false);
		chooser = Robolectric.buildActivity(FrameChooser.class, chooserIntent(portrait)).setup().get();
		assertEquals(FrameChooser.DIALOG_PORTRAIT_VIDEO, (int) shadowOf(chooser).getLastShownDialogId());
		// The dialog is built again through onCreateDialog and shown by hand so its button can be
		// pressed.
		AlertDialog dialog = (AlertDialog) chooser.onCreateDialog(FrameChooser.DIALOG_PORTRAIT_VIDEO, null);
		dialog.show();
		assertEquals(app.getString(R.string.portrait_movie_dialog_title), shadowOf(dialog).getTitle());
		assertFalse(chooser.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void theCutVideoIsSplitIntoPartsEachStartingAtItsEffectFrame() throws Exception {
		// Overlay calls exit 1; the test reads only the arguments written to the log.
		File log = RenderFiles.recordingFfmpeg(app, 1);
		// the effect starts at 1 s of a 4 s video; the render ends with its 58 frames at 1 + 58 / 21 s
		render(chooser(), 1000, 4000, new Point(160, 120), 0);

		List<List<String>> parts = RenderFiles.calls(log, "overlay=");
		// the parts run at once: put them in the order of their output files, video_0.mp4 ...
		Collections.sort(parts, new Comparator<List<String>>() {
			@Override
			public int compare(List<String> a, List<String> b) {
				return a.get(a.size() - 1).compareTo(b.get(b.size() - 1));
			}
		});
		int n = parts.size();
		// One part per core, at most three.
		assertEquals(Math.min(3, DeviceUtils.getCoreCount()), n);
		// For three parts, (1 + 2.7619) / 3 = 1.2540 s, so the parts start at 0.0000, 1.2540 and
		// 2.5079 s.
		float part = (1 + 58 / 21F) / n;
		// Row n - 1 gives the start frames for n parts. With three parts the second starts 0.2540
		// s into the effect, about 5.3 frames at 21 fps, so at frame 6; the third starts 1.5079 s
		// in, about 31.7 frames, so at frame 32.
		String[][] firstFrames = { { "1" }, { "1", "19" }, { "1", "6", "32" } };
		for (int i = 0; i < n; i++) {
			List<String> call = parts.get(i);
			assertEquals(String.format(Locale.US, "%.4f", i * part), RenderFiles.arg(call, "-ss"));
			assertEquals(String.format(Locale.US, "%.4f", part), RenderFiles.arg(call, "-t"));
			assertEquals(firstFrames[n - 1][i], RenderFiles.arg(call, "-start_number"));
			// Every part reads the same frame files, each from its own start number.
			assertTrue(call.contains(Consts.getExplosionFramePattern(app, 28)));
			// the effect waits for 1 s in the first part only; a premium effect's end ends the part
			String filter = RenderFiles.arg(call, "-filter_complex");
			assertTrue(filter, filter.contains("setpts=PTS+" + (i == 0 ? "1.00" : "0.00") + "/TB"));
			assertTrue(filter, filter.contains("eof_action=endall"));
		}
	}

	@Test
	public void theSizeIsScaledDownAndTheSourceTurnedByItsRotation() throws Exception {
		File log = RenderFiles.recordingFfmpeg(app, 1);
		FrameChooser chooser = chooser();
		// size, rotation, then the scaled size and the turns: clockwise (1), counter-clockwise (2)
		Object[][] cases = { { new Point(1920, 1080), 0, "960:540  " },
				{ new Point(1280, 720), 180, "960:540 ,transpose=1 ,transpose=1" },
				{ new Point(640, 360), 450, "640:360  " },
				{ new Point(360, 640), 90, "303:540 ,transpose=1 " },
				{ new Point(360, 640), 270, "303:540 ,transpose=2 " },
				{ new Point(360, 640), 0, "303:540 ,transpose=2 " } };
		for (Object[] c : cases) {
			// The log is cleared before each case, so get(0) below is this case's call.
			log.delete();
			render(chooser, 0, 3000, (Point) c[0], (Integer) c[1]);
			String filter = RenderFiles.arg(RenderFiles.calls(log, "overlay=").get(0), "-filter_complex");
			assertTrue(filter, filter.startsWith("[0:v] scale=" + c[2] + " [sVideo]"));
			// the extra movie is converted to the same size
			String size = ((String) c[2]).substring(0, 7).replace(':', 'x');
			assertEquals(size, RenderFiles.arg(RenderFiles.calls(log, "convertedExtraMovie").get(0), "-s"));
		}
	}

	@Test
	public void exitCode9IsCountedOnceARenderAndReportedFromTheSecondTimeOn() throws Exception {
		File log = RenderFiles.recordingFfmpeg(app, 9);
		FrameChooser chooser = chooser();
		SharedPreferences prefs = chooser.getSharedPreferences("processingPreferences", Context.MODE_PRIVATE);

		// onPostExecute is called directly because doInBackground already ran on the test thread.
		EditorTask first = render(chooser, 0, 3000, new Point(160, 120), 0);
		first.onPostExecute(null);
		assertTrue(first.exitCode9Hit);
		// One exit code 9 counts once however many parts hit it.
		assertEquals(1, prefs.getInt("ffmpegExitCode9Occurrences", 0));
		// the first time may be a one-off: no report
		assertFalse(reported());

		// a flag left set is counted when the next render starts
		prefs.edit().putBoolean("ffmpegExitCode9", true).commit();
		log.delete();
		render(chooser, 0, 3000, new Point(160, 120), 0).onPostExecute(null);
		// The leftover flag adds 1 when the render starts and this render's own exit code 9 adds
		// 1, so the count is 1 + 1 + 1 = 3.
		assertEquals(3, prefs.getInt("ffmpegExitCode9Occurrences", 0));
		// With true as the default, this passes only if the flag is stored as false, not merely
		// absent.
		assertFalse(prefs.getBoolean("ffmpegExitCode9", true));
		// after an exit code 9 at most two parts run at once
		assertEquals(Math.min(2, DeviceUtils.getCoreCount()), RenderFiles.calls(log, "overlay=").size());
		// The count is now past 1, so this time the report is made.
		assertTrue(reported());
	}

	@Test
	public void aFailedRenderShowsTheErrorDialogAndSendsASilentReport() throws Exception {
		// a video without sound: mixing in the effect sound fails
		File source = RenderFiles.video(Consts.getRecordedMovieFile(app), 160, 120, false);
		// Cleared first, so the check below sees only this render's data.
		ACRA.getErrorReporter().removeCustomData("\nCUSTOMDATA_concatInfo");
		FrameChooser chooser = Robolectric.buildActivity(FrameChooser.class, chooserIntent(source)).setup().get();
		chooser.findViewById(R.id.chooser_start).performClick();
		waitForRender(chooser);

		assertNull(shadowOf(chooser).getNextStartedActivity());
		// The failed render leaves no movie in the app directory.
		assertEquals(0, Consts.getAppDir().list().length);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.processing_error_title), shadowOf(dialog).getTitle());
		assertEquals(app.getString(R.string.processing_error_memory), shadowOf(dialog).getMessage());
		// the report carries the steps' data; ACRA being disabled for this app, nothing is sent
		assertTrue(ACRA.getErrorReporter().getCustomData("\nCUSTOMDATA_concatInfo").contains("exitCode=1"));
		assertTrue(reported());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(chooser.isFinishing());
	}

	/** A chooser for EditorTask alone (not created): the recording ffmpeg never reads the source. */
	private FrameChooser chooser() {
		// get() without setup() leaves the activity uncreated: EditorTask only needs an instance
		// to hold.
		return Robolectric.buildActivity(FrameChooser.class, chooserIntent(new File("source.mp4"))).get();
	}

	private static EditorTask render(FrameChooser chooser, int startMs, int endMs, Point size, int rotation) {
		// The null argument is passed as it stands; doInBackground runs synchronously here, so the
		// ffmpeg calls have all been made when this returns.
		EditorTask task = new EditorTask(chooser, null, new File("source.mp4"), startMs, endMs, Consts.effects.get(28), size, rotation);
		task.doInBackground();
		return task;
	}

	private static boolean reported() {
		// Disabled ACRA logs this message in place of sending, so finding it means a silent report
		// was attempted.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ACRA.LOG_TAG)) {
			if (item.msg.equals("ACRA is disabled. Silent report not sent.")) {
				return true;
			}
		}
		return false;
	}

	private static Intent chooserIntent(File source) {
		// the extras CaptureVideoActivity.openFrameChooser puts
		return new Intent(RuntimeEnvironment.getApplication(), FrameChooser.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("effectId", 28).putExtra("source_video_filepath", source.getAbsolutePath());
	}

	private static void waitForRender(FrameChooser chooser) throws InterruptedException {
		// The main looper is idled every 20 ms so the render's posted results arrive, for up to 60
		// s; the assertion then fails a render that never ended.
		long end = System.currentTimeMillis() + 60000;
		while (chooser.isEditing() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(chooser.isEditing());
	}
}
