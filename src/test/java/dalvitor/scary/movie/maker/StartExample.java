package dalvitor.scary.movie.maker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dalvitor.scary.movie.maker.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: run by the README's start command (surefire's default includes skip this name). It
 * starts the app as Android would, prints the first screen's view tree and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class StartExample {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		try {
			// Restricting the intent to this package means only this app's MAIN/LAUNCHER activity
			// can resolve, and info is non-null only if the manifest declares one.
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
			// Naming the resolved component makes the intent explicit, so the activity receives
			// the same action, category and component it would get from a launcher.
			launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			// asSubclass throws ClassCastException if the launcher entry names a class that is not
			// an Activity.
			Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			// setup() takes the activity through create, start, post-create, resume and visible,
			// so the decor view is attached and laid out with the landscape size the land
			// qualifier gives.
			Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

			View root = activity.getWindow().getDecorView();
			print(root, "");
			// createBitmap rejects a zero width or height, so this step needs the laid-out size
			// from setup().
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			// In NATIVE graphics mode the canvas renders real pixels, which is what makes the PNG
			// show the screen.
			root.draw(new Canvas(bitmap));
			// The relative path resolves against the working directory; FileOutputStream throws
			// FileNotFoundException if target does not exist there.
			File png = new File("target/start-screen.png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screenshot: " + png.getAbsolutePath());
		} finally {
			StandInServer.stop();
		}
	}

	/**
	 * Depth-first walk that adds two spaces of indent per level. Each line holds the view's class
	 * name, its resource entry name (empty for NO_ID), the quoted text of a TextView and its
	 * visibility.
	 */
	private static void print(View view, String indent) {
		String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// Any value other than VISIBLE or INVISIBLE prints as gone.
		String visibility = view.getVisibility() == View.VISIBLE ? "visible"
				: view.getVisibility() == View.INVISIBLE ? "invisible" : "gone";
		System.out.println(indent + view.getClass().getSimpleName() + " " + id + text + " " + visibility);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
