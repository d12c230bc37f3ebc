/*
 * Exercises ScaryApp's background cache through plain Views. setCachedBackground is called for
 * three views, then again for the first of them, and then for a fourth view. The test checks that
 * the least recently used view loses its background and that its bitmap is recycled. It also
 * checks that a view already in the cache is only moved to most recent, so it keeps the bitmap it
 * was first given.
 */
package dalvitor.scary.movie.maker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScaryAppTest {

	@Test
	public void backgroundsStayDecodedForThreeViewsAndTheOldestIsRecycled() {
		// Under Robolectric the application object is the one the manifest names, which
		// VideoEditorTest asserts is ScaryApp.
		ScaryApp app = (ScaryApp) RuntimeEnvironment.getApplication();
		View[] views = { new View(app), new View(app), new View(app), new View(app) };
		for (int i = 0; i < 3; i++) {
			app.setCachedBackground(views[i], R.drawable.splash_background);
		}
		Bitmap first = bitmap(views[0]);
		Bitmap second = bitmap(views[1]);

		// a cached view becomes the most recent and keeps its bitmap, whatever resource is asked
		app.setCachedBackground(views[0], R.drawable.genre_background);
		assertSame(first, bitmap(views[0]));

		// Before this call the order from oldest is views 1, 2, 0, because view 0 was just touched
		// again. So the fourth view pushes out view 1: its background becomes null and its bitmap
		// is recycled, while view 0's bitmap survives.
		app.setCachedBackground(views[3], R.drawable.about_background);
		assertNull(views[1].getBackground());
		assertTrue(second.isRecycled());
		assertFalse(first.isRecycled());
	}

	private static Bitmap bitmap(View view) {
		return ((BitmapDrawable) view.getBackground()).getBitmap();
	}
}
