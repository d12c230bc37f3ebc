/*
 * Robolectric test for the effect list of a genre. The gallery is filled with the genre's effects
 * in a fixed id order. A real touch on the selected item opens Dungeons for that effect with
 * request code 100. A returned result refreshes the adapter only for result code 1000.
 */
package dalvitor.scary.movie.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ChooseEffectTest {

	private static ChooseEffect open(String genre) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseEffect.class).putExtra("genre", genre);
		return Robolectric.buildActivity(ChooseEffect.class, intent).setup().get();
	}

	@Test
	public void listsTheGenresEffectsOpensTheTappedOneAndRefreshesOnResult1000() {
		// The "action" genre has no effects, so its gallery is empty.
		assertEquals(0, ((Gallery) open("action").findViewById(R.id.movie_gallery)).getCount());

		ChooseEffect activity = open("horror");
		Gallery gallery = (Gallery) activity.findViewById(R.id.movie_gallery);
		assertEquals(4, gallery.getCount());
		int[] ids = { 20, 22, 28, 30 };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], ((Effect) gallery.getItemAtPosition(i)).getId());
		}

		// as a user reaches it: the gallery has room beside the banner, a tap on the selected item
		gallery.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(gallery.getHeight() > 0);
		View item = gallery.getSelectedView();
		float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// The tap is a down and an up at the selected item's centre, 50 ms apart, sent through the
		// gallery's own touch handling.
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Dungeons.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(22, started.intent.getIntExtra("effectId", 0));
		assertEquals(100, started.requestCode);

		// Counts adapter change notifications, which is how a refresh shows.
		final int[] changes = { 0 };
		gallery.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		// RESULT_OK alone does not refresh the list; only result code 1000 notifies the adapter
		// once.
		assertEquals(0, changes[0]);
		shadowOf(activity).receiveResult(started.intent, 1000, null);
		assertEquals(1, changes[0]);
	}
}
