/*
 * Robolectric tests for the video capture screen on a fake device that has one back camera with
 * high and low camcorder profiles. start() opens the screen with an effect id, a minimum length
 * and a source path, then fires the surface callbacks by hand so the camera preview begins. Tests
 * then tap the flash, quality and start controls, advance the main looper clock to drive the
 * per-second timer, and read the private camera and recorder by reflection. Stopping a recording,
 * or leaving while recording, must release the recorder, unmute music and open FrameChooser with
 * the same effect and source. Two nested shadows simulate a busy camera and a recorder that fails
 * to start.
 */
package dalvitor.scary.movie.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class CaptureVideoActivityTest {

	/** A camera held by another app: Camera.open throws. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			// Installed only by the busy-camera test, so opening the camera fails there.
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	/** A busy microphone: the recorder prepares but fails to start. */
	@Implements(MediaRecorder.class)
	public static class FailingRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			// Installed only by the failing-recorder test; preparation still succeeds and only
			// start throws.
			throw new IllegalStateException("start failed");
		}
	}

	@Before
	public void setUp() {
		// A device with a back camera and its camcorder profiles.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// The high profile records 1920x1080 at 12 Mbps and the low profile records 176x144, the
		// width the quality test expects after switching to low.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
				30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
				12000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(
				30, CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.VideoEncoder.H263,
				192000, 15, 176, 144, MediaRecorder.AudioEncoder.AMR_NB, 12200, 8000, 1));
	}

	private static ActivityController<CaptureVideoActivity> start(int minimalLength) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CaptureVideoActivity.class);
		i.putExtra("effectId", 22);
		i.putExtra("minimalLength", minimalLength);
		// These extras are forwarded to FrameChooser, which assertOpensFrameChooser checks as
		// effect 22 and "/source.mp4".
		i.putExtra("source_video_filepath", "/source.mp4");
		ActivityController<CaptureVideoActivity> controller = Robolectric.buildActivity(CaptureVideoActivity.class, i).setup();
		// The surface comes up.
		SurfaceView surface = (SurfaceView) controller.get().findViewById(R.id.surface_camera);
		// The fake surface holder never calls its callbacks by itself, so surfaceCreated is sent
		// by hand to let the screen open the camera and start the preview.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(surface.getHolder());
		}
		return controller;
	}

	private static void idle(long ms) {
		// Moves the main looper clock forward and runs every task that falls due, including the
		// timer ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The one-second ticks drift a little on Robolectric's clock: waits for the given time text. */
	private static void idleUntil(CaptureVideoActivity a, String time) {
		// Polls in 100 ms steps for up to 700 steps, which is 70 s and enough for the 62 s case.
		for (int i = 0; i < 700 && !time.equals(text(a, R.id.capture_timeText)); i++) {
			idle(100);
		}
		assertEquals(time, text(a, R.id.capture_timeText));
	}

	private static String text(CaptureVideoActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int imageRes(CaptureVideoActivity a, int id) {
		// The drawable's shadow records which resource it was made from, showing which icon the
		// image shows.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void assertOpensFrameChooser(CaptureVideoActivity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(FrameChooser.class.getName(), next.getComponent().getClassName());
		assertEquals(22, next.getIntExtra("effectId", 0));
		assertEquals("/source.mp4", next.getStringExtra("source_video_filepath"));
		// After starting FrameChooser the capture screen finishes itself.
		assertTrue(a.isFinishing());
	}

	@Test
	public void previewFlashQualityRecordAndStopOpenFrameChooser() {
		CaptureVideoActivity a = start(10).get();
		Camera camera = ReflectionHelpers.getField(a, "camera");
		assertTrue(shadowOf(camera).isPreviewing());

		a.findViewById(R.id.capture_flashLayout).performClick();
		// One tap on the flash control turns on torch mode and swaps the icon.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertEquals(R.drawable.capture_flash_on, imageRes(a, R.id.capture_flash));
		a.findViewById(R.id.capture_qualityLayout).performClick();
		// One tap on quality switches to the low profile, so the recorder below is set to its 176
		// width.
		assertEquals(R.drawable.capture_quality_low, imageRes(a, R.id.capture_quality));

		a.findViewById(R.id.capture_start).performClick();
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(a, "recorder"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(camera, recorder.getCamera());
		assertEquals(176, recorder.getVideoWidth());
		assertEquals(Consts.getRecordedMovieFile(a).getAbsolutePath(), recorder.getOutputPath());
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		// The music stream is muted while recording and unmuted again once recording stops.
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		// The timer shows elapsed time over the minimum as mm:ss, and the wait text counts down
		// the seconds left: 10 s at start, 9 s after one second.
		assertEquals("00:00/00:10", text(a, R.id.capture_timeText));
		assertEquals("Wait 10s", text(a, R.id.capture_wait_text_new));
		assertFalse(a.findViewById(R.id.capture_qualityLayout).isClickable());
		assertFalse(a.findViewById(R.id.capture_start).isClickable());
		idle(1000);
		assertEquals("00:01/00:10", text(a, R.id.capture_timeText));
		assertEquals("Wait 9s", text(a, R.id.capture_wait_text_new));

		a.findViewById(R.id.capture_start).performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertTrue(shadowOf(camera).isPreviewing());
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertOpensFrameChooser(a);
	}

	@Test
	public void timerShowsElapsedOverMinimumAndLeavingWhileRecordingKeepsTheClip() {
		ActivityController<CaptureVideoActivity> controller = start(62);
		CaptureVideoActivity a = controller.get();
		a.findViewById(R.id.capture_start).performClick();
		MediaRecorder recorder = ReflectionHelpers.getField(a, "recorder");
		// With a 62 s minimum, at 61 s one second is left; at 62 s the wait text is emptied and
		// hidden.
		idleUntil(a, "01:01/01:02");
		assertEquals("Wait 1s", text(a, R.id.capture_wait_text_new));
		assertEquals(View.VISIBLE, a.findViewById(R.id.capture_wait_text_new).getVisibility());
		idleUntil(a, "01:02/01:02");
		assertEquals("", text(a, R.id.capture_wait_text_new));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.capture_wait_text_new).getVisibility());

		Camera camera = ReflectionHelpers.getField(a, "camera");
		// Leaving mid-recording releases the recorder and the camera, unmutes music and still
		// hands the clip on to FrameChooser.
		controller.pause().stop();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertFalse(((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_MUSIC));
		assertTrue(shadowOf(camera).isReleased());
		assertOpensFrameChooser(a);
	}

	@Test
	public void videoSizeIsTheWidestWithin720x480ElseTheFirstListed() {
		// No separate video sizes: the preview sizes (320x240, 640x480) are used.
		String[][] cases = { { null, "640x480" }, { "1280x720,640x480,720x400,720x480", "720x480" },
				{ "1920x1080,1280x720", "1920x1080" } };
		for (String[] c : cases) {
			CaptureVideoActivity a = start(10).get();
			Camera camera = ReflectionHelpers.getField(a, "camera");
			if (c[0] != null) {
				// Set on the camera's parameters before the start tap, so the size choice made
				// when recording starts reads this list.
				camera.getParameters().set("video-size-values", c[0]);
			}
			a.findViewById(R.id.capture_start).performClick();
			ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(a, "recorder"));
			assertEquals(c[1], recorder.getVideoWidth() + "x" + recorder.getVideoHeight());
			// The high-quality profile's 12 Mbps is capped at 3 Mbps.
			assertEquals(3000000, recorder.getVideoEncodingBitRate());
		}
	}

	@Test
	@Config(shadows = FailingRecorder.class)
	public void recorderThatFailsToStartLeavesTheScreenReadyAndTheSoundOn() {
		CaptureVideoActivity a = start(10).get();
		a.findViewById(R.id.capture_start).performClick();
		// The failed start leaves music unmuted and the start and quality controls enabled, as
		// before the tap.
		assertFalse(((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_MUSIC));
		assertTrue(a.findViewById(R.id.capture_start).isClickable());
		assertTrue(a.findViewById(R.id.capture_qualityLayout).isClickable());
		// A second tap tries again instead of stopping the released recorder.
		a.findViewById(R.id.capture_start).performClick();
		// The retry does not finish the screen, because it tries to record again rather than
		// stopping.
		assertFalse(a.isFinishing());
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void cameraNotAvailableToastsAndCloses() {
		CaptureVideoActivity a = start(10).get();
		// Opening the camera fails when the surface comes up, and the screen shows a toast and
		// finishes.
		assertEquals("Camera not available!", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}
