/*
 * Drives the Dungeons screen of effect 22 through downloading and unpacking the effect's pack,
 * with StandInServer answering the requests. Each test opens the screen and taps Start.
 * awaitResult then steps the main looper until the video source dialog or a toast appears.
 * assertUnpacked checks what the pack left on disk. The error cases change StandInServer's static
 * failing, replies, stalls and unsized collections before a tap, and tearDown stops the server and
 * releases MusicManager after every test.
 */
package dalvitor.scary.movie.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import dalvitor.scary.movie.maker.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class DungeonsDownloadTest {

	/**
	 * EFFECT is the id sent as the "effectId" extra; DIALOG_VIDEO_SOURCE is the id
	 * getLastShownDialogId must report once the pack is ready, which is how every test recognises
	 * success.
	 */
	private static final int EFFECT = 22, DIALOG_VIDEO_SOURCE = 739323;
	/**
	 * Request path of effect 22's pack, used as the key in StandInServer.replies and unsized so
	 * that only this pack's reply is altered.
	 */
	private static final String PACK_PATH = "/scaryVideoMaker/v100/expl22.zip";

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		StandInServer.stop();
		MusicManager.release();
	}

	/**
	 * setup() runs the activity up to resumed, so the Start button can be clicked at once.
	 */
	private ActivityController<Dungeons> open() {
		// as ChooseEffect opens the preview of the tapped effect
		return Robolectric.buildActivity(Dungeons.class, new Intent(app, Dungeons.class).putExtra("effectId", EFFECT)).setup();
	}

	private static void tapStart(Dungeons dungeons) {
		dungeons.findViewById(R.id.preview_start).performClick();
	}

	/**
	 * Runs the main looper one message at a time until the task's result has shown the video
	 * source dialog or a toast; returns the progress of the showing dialog after each message.
	 */
	private static List<Integer> awaitResult(Dungeons dungeons) throws InterruptedException {
		List<Integer> progress = new ArrayList<Integer>();
		// The ProgressDialog shown by the tap is captured before looping, so only call this after
		// a tap that started a download; the cast fails otherwise.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// A 60 s deadline, enforced by the assertTrue below, so a lost result fails the test
		// instead of hanging it.
		long end = System.currentTimeMillis() + 60000;
		while (shadowOf(dungeons).getLastShownDialogId() == null && ShadowToast.getLatestToast() == null) {
			assertTrue("no result in time", System.currentTimeMillis() < end);
			// An idle looper means the background work has posted nothing yet; a 5 ms sleep waits
			// for it without spinning.
			if (looper.isIdle()) {
				Thread.sleep(5);
			} else {
				// One message at a time, so each progress update is sampled on its own; idle()
				// would run them all and show only the last value.
				looper.runOneTask();
				if (dialog.isShowing()) {
					progress.add(dialog.getProgress());
				}
			}
		}
		// Drains the messages left after the result, such as the dismissal, before checking that
		// the dialog is hidden.
		looper.idle();
		assertFalse(dialog.isShowing());
		return progress;
	}

	/**
	 * The directory must sit directly in the files directory and hold one file per frame plus the
	 * sound, so a 30-frame effect gives 31 entries. The frame numbered with the frame count must
	 * exist, the sound must be non-empty, and the zip must be gone after unpacking.
	 */
	private void assertUnpacked() {
		File dir = Consts.getExplosionDir(app, EFFECT);
		assertEquals(app.getFilesDir(), dir.getParentFile());
		int frames = Consts.effects.get(EFFECT).getFrameCount();
		assertEquals(frames + 1, dir.list().length);
		assertTrue(new File(String.format(Consts.getExplosionFramePattern(app, EFFECT), frames)).isFile());
		assertTrue(Consts.getExplosionSoundFile(app, EFFECT).length() > 0);
		assertFalse(Consts.getExplosionZipFile(app, EFFECT).exists());
	}

	@Test
	public void startOnAFreeEffectDownloadsAndUnpacksItsPackThenAsksForTheVideoSource() throws Exception {
		StandInServer.start();
		Dungeons dungeons = open().get();

		tapStart(dungeons);
		List<Integer> progress = awaitResult(dungeons);

		assertEquals(DIALOG_VIDEO_SOURCE, (int) shadowOf(dungeons).getLastShownDialogId());
		assertNull(ShadowToast.getLatestToast());
		assertUnpacked();
		// download 0..100, then one step per unpacked file (frames and sound) up to the dialog's
		// maximum of frames + 100
		int frames = Consts.effects.get(EFFECT).getFrameCount();
		// With 30 frames the maximum is 130: 100 for the download percentage and 30 for unpacking.
		assertEquals(frames + 100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getMax());
		List<Integer> sorted = new ArrayList<Integer>(progress);
		Collections.sort(sorted);
		// Equality with its sorted copy proves the progress never went backwards.
		assertEquals(sorted, progress);
		assertTrue(progress.contains(100));
		// the progress is read after every main-looper message, so steps may repeat; the last
		// file's step is capped at the maximum
		List<Integer> unpacking = new ArrayList<Integer>(new TreeSet<Integer>(progress.subList(progress.lastIndexOf(100) + 1, progress.size())));
		assertEquals(frames, unpacking.size());
		assertEquals(101, (int) unpacking.get(0));
		assertEquals(frames + 100, (int) unpacking.get(frames - 1));
	}

	@Test
	public void aZipOfTheEffectsArchiveSizeIsUnpackedWithoutDownloadAcrossARecreateAndTheDirectoryIsThenUsedAsItIs() throws Exception {
		// no server runs: a download would fail with a toast
		int archiveSize = Consts.effects.get(EFFECT).getArchiveSize();
		FileOutputStream out = new FileOutputStream(Consts.getExplosionZipFile(app, EFFECT));
		// Arrays.copyOf cuts the pack or pads it with zeros, so the file is exactly getArchiveSize
		// bytes long; the test requires such a file to be unpacked with no download.
		out.write(Arrays.copyOf(StandInServer.effectPack(EFFECT), archiveSize));
		out.close();
		ActivityController<Dungeons> controller = open();
		Dungeons first = controller.get();

		tapStart(first);
		ProgressDialog firstDialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(firstDialog.isShowing());
		// a configuration change: the state is saved (dismissing the dialog) and the running task
		// is handed to the new instance
		controller.recreate();
		Dungeons second = controller.get();
		assertNotSame(first, second);
		// Recreation dismissed the first instance's dialog, and the second instance shows a
		// ProgressDialog of its own.
		assertFalse(firstDialog.isShowing());
		assertNotSame(firstDialog, ShadowDialog.getLatestDialog());
		awaitResult(second);

		assertEquals(DIALOG_VIDEO_SOURCE, (int) shadowOf(second).getLastShownDialogId());
		// Only the new instance receives the result: the old one never shows the dialog.
		assertNull(shadowOf(first).getLastShownDialogId());
		assertFalse(firstDialog.isShowing());
		assertNull(ShadowToast.getLatestToast());
		assertUnpacked();

		// expl22/ exists: Start goes straight to the dialog, with no task
		Dungeons third = open().get();
		Dialog latest = ShadowDialog.getLatestDialog();
		tapStart(third);
		assertEquals(DIALOG_VIDEO_SOURCE, (int) shadowOf(third).getLastShownDialogId());
		// The latest dialog is unchanged, so no ProgressDialog, and hence no download or unpack,
		// was started.
		assertEquals(latest, ShadowDialog.getLatestDialog());
	}

	@Test
	public void withoutNetworkWithFailingServersOrWithABadArchiveStartShowsItsErrorToast() throws Exception {
		StandInServer.start();
		Dungeons dungeons = open().get();
		File zip = Consts.getExplosionZipFile(app, EFFECT);
		File dir = Consts.getExplosionDir(app, EFFECT);

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network is the no-access case. The original NetworkInfo is kept so it can
		// be put back afterwards.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tapStart(dungeons);
		assertEquals("You must have Internet Access to use this application", ShadowToast.getTextOfLatestToast());
		// The network check refuses before any progress dialog is shown.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// With both download hosts failing, the task runs to the end and reports the download
		// error.
		StandInServer.failing.addAll(Arrays.asList("download1.example", "download2.example"));
		// awaitResult stops at any toast, so the previous toast must be cleared or the wait would
		// end at once.
		ShadowToast.reset();
		tapStart(dungeons);
		awaitResult(dungeons);
		assertEquals("Cannot download resources. Check your Internet connection", ShadowToast.getTextOfLatestToast());
		assertFalse(zip.exists());
		assertFalse(dir.exists());
		StandInServer.failing.clear();

		// an archive cut short
		byte[] pack = StandInServer.effectPack(EFFECT);
		// Half the pack, so the download completes but the zip cannot be read to its end.
		StandInServer.replies.put(PACK_PATH, Arrays.copyOf(pack, pack.length / 2));
		ShadowToast.reset();
		tapStart(dungeons);
		awaitResult(dungeons);
		assertEquals("Cannot unpack resources. Check your SD card", ShadowToast.getTextOfLatestToast());
		assertFalse(zip.exists());

		// an entry that would land beside expl22/; the failed unpack leaves expl22/ behind
		deleteTree(dir);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream escaping = new ZipOutputStream(bytes);
		escaping.putNextEntry(new ZipEntry("../x"));
		escaping.write(1);
		escaping.close();
		StandInServer.replies.put(PACK_PATH, bytes.toByteArray());
		ShadowToast.reset();
		tapStart(dungeons);
		awaitResult(dungeons);
		assertEquals("Cannot unpack resources. Check your SD card", ShadowToast.getTextOfLatestToast());
		// "../x" would resolve to a file named x in the files directory; the unpack must fail
		// without writing it there.
		assertFalse(new File(app.getFilesDir(), "x").exists());
		assertFalse(zip.exists());
	}

	@Test
	public void aServerThatStallsMidTransferIsLeftForTheNextAttempt() throws Exception {
		StandInServer.start();
		// Two transfers stall; the download must still reach the dialog with a complete pack.
		StandInServer.stalls.set(2);
		Dungeons dungeons = open().get();

		tapStart(dungeons);
		awaitResult(dungeons);

		assertEquals(DIALOG_VIDEO_SOURCE, (int) shadowOf(dungeons).getLastShownDialogId());
		assertUnpacked();
	}

	@Test
	public void aPackSentWithoutItsLengthIsUnpackedWithNoNegativeProgress() throws Exception {
		StandInServer.start();
		// The pack is served without a length, so the task cannot compute a percentage from the
		// size.
		StandInServer.unsized.add(PACK_PATH);
		final List<Integer> progress = new ArrayList<Integer>();
		final List<DownloadResult> results = new ArrayList<DownloadResult>();
		File zip = Consts.getExplosionZipFile(app, EFFECT);
		// Built directly rather than through Dungeons, so the listener sees every progress value
		// and the result.
		ResourceDownloadTask task = new ResourceDownloadTask(zip.getName(), zip.getAbsolutePath(), app, false);
		task.setListener(new KeyListener() {
			public void onResult(DownloadResult result) {
				results.add(result);
			}

			public void onProgress(String message, Integer part) {
				progress.add(part);
			}
		});
		task.start();
		// idle() delivers whatever the task posted to the main looper; after 60 s the loop gives
		// up, and results.get(0) then throws.
		for (long end = System.currentTimeMillis() + 60000; results.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertTrue(results.get(0).isSuccessful());
		assertUnpacked();
		// With no length known, no progress value may fall below 0; the list is the failure
		// message.
		assertTrue(progress.toString(), Collections.min(progress) >= 0);
	}

	/**
	 * Deletes one level of files, then the directory. listFiles returns null for a missing
	 * directory, so the directory must exist when this is called.
	 */
	private static void deleteTree(File dir) {
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}
}
