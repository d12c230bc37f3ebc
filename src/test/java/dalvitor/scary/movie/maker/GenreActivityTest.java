/*
 * Opens GenreActivity, checks that its layout has a bitmap background, and clicks each genre
 * button in turn. Each click must start ChooseEffect with the matching "genre" extra and
 * FLAG_ACTIVITY_CLEAR_TOP set.
 */
package dalvitor.scary.movie.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GenreActivityTest {

	@Test
	public void eachGenreOpensTheEffectChooserWithThatGenre() {
		// nothing in the app starts this screen: an explicit intent does
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenreActivity.class);
		GenreActivity activity = Robolectric.buildActivity(GenreActivity.class, intent).setup().get();
		assertTrue(activity.findViewById(R.id.genre_mainLayout).getBackground() instanceof BitmapDrawable);

		// The arrays are parallel: buttons[i] must send genres[i].
		int[] buttons = { R.id.genre_action, R.id.genre_scifi, R.id.genre_horror };
		String[] genres = { "action", "scifi", "horror" };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			// getNextStartedActivity consumes the intent, so each pass sees only its own button's
			// start.
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(ChooseEffect.class.getName(), next.getComponent().getClassName());
			assertEquals(genres[i], next.getStringExtra("genre"));
			assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		}
	}
}
