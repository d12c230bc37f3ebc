/*
 * Tests VideoPlayer started as FrameChooser starts it, against an empty clip and thumbnail made
 * fresh before each test. ShadowVideoView records paths, seeks and states, so no real decoding is
 * needed. Robolectric's paused main looper is advanced by hand to test the controls' timed hiding.
 * The tests also cover playback kept across recreate(), the share chooser, deleting both files,
 * and Back returning to FrameChooser.
 */
package dalvitor.scary.movie.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class VideoPlayerTest {

	private File video;
	/**
	 * The thumbnail shares the clip's base name; the delete test relies on the player finding it
	 * by that name.
	 */
	private File thumb;

	@Before
	public void setUp() throws Exception {
		// The player only hands the path to the VideoView and deletes the file: plain files do.
		video = new File(Consts.getAppDir(), "clip.mp4");
		video.createNewFile();
		thumb = new File(Consts.getThumbsDir(RuntimeEnvironment.getApplication()), "clip.jpg");
		thumb.createNewFile();
	}

	private ActivityController<VideoPlayer> start(boolean allowFrameChoosing) {
		// As FrameChooser.openVideoPlayer starts it.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class);
		// These extra keys must match what VideoPlayer reads; only start(true) is used to check
		// Back.
		i.putExtra("allowframechoosing", allowFrameChoosing);
		i.putExtra("effectId", 20);
		i.putExtra("source_video_filepath", "/source.mp4");
		i.putExtra("videopath", video.getAbsolutePath());
		return Robolectric.buildActivity(VideoPlayer.class, i).setup();
	}

	private static void idle(long ms) {
		// Advances the looper's fake clock by ms and runs what falls due, so a 3-second delay is
		// tested without waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void touch(View v) {
		// A single ACTION_DOWN at (1, 1) is enough to toggle the controls; no ACTION_UP is sent.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	@Test
	public void autoplaysAndControlsHideAfter3sAndToggleOnTouch() {
		VideoPlayer activity = start(false).get();
		ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video));
		assertEquals(this.video.getAbsolutePath(), video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		View controls = activity.findViewById(R.id.player_controlLayout);
		View player = activity.findViewById(R.id.relative_player);
		// The controls hide exactly 3000 ms after start: at 2900 ms they are still visible, and
		// after 100 ms more they are gone.
		idle(2900);
		assertEquals(View.VISIBLE, controls.getVisibility());
		idle(100);
		assertEquals(View.GONE, controls.getVisibility());
		// Each touch flips the controls, so two touches in a row bring them back and then hide
		// them again.
		touch(player);
		assertEquals(View.VISIBLE, controls.getVisibility());
		touch(player);
		assertEquals(View.GONE, controls.getVisibility());
	}

	@Test
	public void pauseShareAndPlaybackStateAcrossRotation() {
		ActivityController<VideoPlayer> controller = start(false);
		VideoView video = (VideoView) controller.get().findViewById(R.id.video);
		// Playback has reached 1.5 s when the screen rotates.
		video.seekTo(1500);
		// recreate() destroys and rebuilds the activity with its saved state, so the VideoView
		// must be looked up again. The 1500 ms position and the playing state come only from that
		// state.
		controller.recreate();
		video = (VideoView) controller.get().findViewById(R.id.video);
		assertEquals(1500, video.getCurrentPosition());
		assertTrue(video.isPlaying());

		controller.get().findViewById(R.id.stop_imageView).performClick();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		// After a pause the saved state keeps it paused: the same position, but not playing.
		controller.recreate();
		video = (VideoView) controller.get().findViewById(R.id.video);
		assertEquals(1500, video.getCurrentPosition());
		assertFalse(video.isPlaying());

		controller.get().findViewById(R.id.share_imageView).performClick();
		// Sharing goes through a chooser that wraps an ACTION_SEND with type video/mpeg and the
		// clip's file URI.
		Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("video/mpeg", share.getType());
		assertEquals(Uri.fromFile(this.video), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void deleteRemovesVideoAndThumbnailAndCloses() {
		VideoPlayer activity = start(false).get();
		activity.findViewById(R.id.delete_imageView).performClick();
		assertFalse(video.exists());
		assertFalse(thumb.exists());
		// Playback is stopped before the activity finishes, after both files are gone.
		assertEquals(ShadowVideoView.STOP, shadowOf((VideoView) activity.findViewById(R.id.video)).getCurrentVideoState());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backOpensFrameChooserWithTheSameExtras() {
		VideoPlayer activity = start(true).get();
		activity.onBackPressed();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(FrameChooser.class.getName(), next.getComponent().getClassName());
		// effectId and source_video_filepath are copied from the player's own intent into
		// FrameChooser's.
		assertEquals(20, next.getIntExtra("effectId", 0));
		assertEquals("/source.mp4", next.getStringExtra("source_video_filepath"));
		assertTrue(activity.isFinishing());
	}
}
