package dalvitor.scary.movie.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class VideoEditorTest {

	@Test
	public void launchingTheAppShowsTheMainScreenWithItsFiveButtons() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo.name;
		assertEquals(VideoEditor.class.getName(), name);
		assertTrue(RuntimeEnvironment.getApplication() instanceof ScaryApp);

		Activity activity = Robolectric.buildActivity(VideoEditor.class, launch).setup().get();
		for (int id : new int[] { R.id.main_start, R.id.main_gallery, R.id.main_about, R.id.main_like, R.id.main_rate }) {
			View button = activity.findViewById(id);
			assertEquals(View.VISIBLE, button.getVisibility());
			assertTrue(button.hasOnClickListeners());
		}
	}
}
