/*
 * Robolectric tests for the shared menu music. Music plays only once a screen is both resumed and
 * focused, and only while the sound preference is on. It keeps playing across a pause only when
 * the next screen was started to keep it, or on Back where that is allowed. The player lives in
 * MusicManager's static field, read by reflection and released after every test.
 */
package dalvitor.scary.movie.maker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class BaseMusicActivityTest {

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		// Registers the menu music resource with ShadowMediaPlayer as 1000 ms long with no
		// preparation delay; without this entry the shadow player has no media to play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.menumusic),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		// The player is static, so it is released after each test to keep one test's playback from
		// leaking into the next.
		MusicManager.release();
	}

	private static boolean playing() {
		// A null player means it was never created or has been released, which counts as not
		// playing.
		MediaPlayer player = ReflectionHelpers.getStaticField(MusicManager.class, "player");
		return player != null && player.isPlaying();
	}

	@Test
	public void musicStartsOnceTheScreenIsBothResumedAndFocusedAndSoundIsOn() {
		ActivityController<VideoEditor> menu = Robolectric.buildActivity(VideoEditor.class).setup();
		assertFalse(playing());
		menu.windowFocusChanged(true);
		assertTrue(playing());

		menu.pause();
		assertFalse(playing());
		// With the sound preference off, resuming and focus are not enough to start the music.
		menu.get().getSharedPreferences("soundPreferences", 0).edit().putBoolean("soundEnabled", false).commit();
		menu.resume();
		assertFalse(playing());
	}

	@Test
	public void musicContinuesOnlyIntoScreensStartedToKeepItAndOnBackWhereAllowed() {
		ActivityController<VideoEditor> menu = Robolectric.buildActivity(VideoEditor.class).setup().windowFocusChanged(true);
		// The gallery tap opens the next screen in a way that asks the music to keep going, so the
		// following pause leaves it playing.
		menu.get().findViewById(R.id.main_gallery).performClick();
		menu.pause();
		assertTrue(playing());

		// a resume resets the choice, so leaving the app stops the music
		menu.resume().pause();
		assertFalse(playing());

		ActivityController<GenreActivity> genres = Robolectric.buildActivity(GenreActivity.class).setup().windowFocusChanged(true);
		assertTrue(playing());
		// Back from the genre screen returns inside the app, so its pause keeps the music.
		genres.get().onBackPressed();
		genres.pause();
		assertTrue(playing());

		menu.resume();
		// Back from the menu leaves the app, so the pause stops the music.
		menu.get().onBackPressed();
		menu.pause();
		assertFalse(playing());
	}
}
