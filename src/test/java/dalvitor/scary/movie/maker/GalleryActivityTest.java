/*
 * GalleryActivity lists the thumbnails in the thumbs directory in a grid and loads their bitmaps
 * in the background. A tap plays the movie in the app directory with the same base name, or offers
 * to delete a thumbnail that has no movie. The thumbnails are solid colours made with the host's
 * ffmpeg. Native graphics mode makes the decoded bitmaps hold real pixels, so the tests can check
 * each cell's width and colour.
 */
package dalvitor.scary.movie.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h960dp-land", shadows = ShowDialogShadow.class)
public class GalleryActivityTest {

	private File thumbs;

	@Before
	public void setUp() {
		// The loader is static: built afresh for this screen size.
		ReflectionHelpers.setStaticField(GalleryActivity.class, "imageLoader", null);
		thumbs = Consts.getThumbsDir(RuntimeEnvironment.getApplication());
		// Storage permission is granted before any screen opens; these tests never cover the
		// denied case.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * A single frame of one solid colour, at the given size, written as the named file. inheritIO
	 * passes ffmpeg's errors to the test output, and a non-zero exit fails the test.
	 */
	private File thumb(String name, String colour, int width, int height) throws Exception {
		File f = new File(thumbs, name);
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=" + colour + ":s=" + width + "x" + height,
				"-frames:v", "1", f.getAbsolutePath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		return f;
	}

	private static GalleryActivity open() {
		// As VideoEditor's gallery button starts it.
		return Robolectric.buildActivity(GalleryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)).setup().get();
	}

	/**
	 * The position is found by file name because the grid's order is not assumed. The clicked view
	 * is the child at that position, so the grid must already be laid out.
	 */
	private static void click(GalleryActivity activity, String thumbName) {
		GridView grid = (GridView) activity.findViewById(R.id.galleryView);
		for (int i = 0; i < grid.getCount(); i++) {
			if (((File) grid.getItemAtPosition(i)).getName().equals(thumbName)) {
				grid.performItemClick(grid.getChildAt(i), i, i);
			}
		}
	}

	private static Drawable cell(GalleryActivity activity, int position) {
		GridView grid = (GridView) activity.findViewById(R.id.galleryView);
		// The background becomes a BitmapDrawable once the loader has delivered the thumbnail.
		return grid.getChildAt(position).findViewById(R.id.imageView1).getBackground();
	}

	@Test
	public void gridLoadsThumbnailsInBackgroundAndOpensTheMatchingMovie() throws Exception {
		thumb("a.jpg", "red", 1280, 720);
		thumb("b.jpg", "blue", 1280, 720);
		// Empty files are enough: only the path sent to the player is checked.
		new File(Consts.getAppDir(), "a.mp4").createNewFile();
		new File(Consts.getAppDir(), "b.3gp").createNewFile();

		GalleryActivity activity = open();
		GridView grid = (GridView) activity.findViewById(R.id.galleryView);
		assertEquals(2, grid.getCount());
		// The cells are polled up to 10 s, idling the main looper so the loader's results reach
		// them.
		long end = System.currentTimeMillis() + 10000;
		while (!(cell(activity, 0) instanceof BitmapDrawable && cell(activity, 1) instanceof BitmapDrawable)
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// 1280 wide, cells of 320 (a quarter of the screen): a sample size of 4.
		assertEquals(320, ((BitmapDrawable) cell(activity, 0)).getBitmap().getWidth());
		// each cell shows its own thumbnail
		for (int i = 0; i < 2; i++) {
			int pixel = ((BitmapDrawable) cell(activity, i)).getBitmap().getPixel(10, 10);
			boolean red = ((File) grid.getItemAtPosition(i)).getName().equals("a.jpg");
			// Each cell must be red exactly when it shows a.jpg and blue exactly when it doesn't,
			// so two swapped cells fail.
			assertTrue(Color.red(pixel) > 200 == red && Color.blue(pixel) > 200 != red);
		}

		click(activity, "a.jpg");
		// Started for a result, which allows the result to be delivered back below.
		Intent play = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(new File(Consts.getAppDir(), "a.mp4").getAbsolutePath(), play.getStringExtra("videopath"));
		click(activity, "b.jpg");
		play = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The movie is matched by base name whatever its extension, here .3gp.
		assertEquals(new File(Consts.getAppDir(), "b.3gp").getAbsolutePath(), play.getStringExtra("videopath"));

		// Back from the player the grid is rebuilt; the cached bitmaps show at once.
		shadowOf(activity).receiveResult(play, Activity.RESULT_OK, null);
		GridView rebuilt = (GridView) activity.findViewById(R.id.galleryView);
		// A view built with no convertView shows the cached bitmap without waiting.
		View cell = rebuilt.getAdapter().getView(0, null, rebuilt);
		assertTrue(cell.findViewById(R.id.imageView1).getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void missingMovieDialogYesDeletesTheThumbnailAndAnEmptyGalleryToasts() throws Exception {
		// Only a thumbnail exists, so the click finds no movie.
		File thumb = thumb("c.jpg", "black", 64, 48);
		GalleryActivity activity = open();
		assertNull(ShadowToast.getLatestToast());
		click(activity, "c.jpg");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.gallery_missing_video_title), shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The work the button posts runs before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(thumb.exists());
		assertEquals(0, ((GridView) activity.findViewById(R.id.galleryView)).getCount());
		// The deletion left the grid empty, which brings the no-videos toast.
		assertEquals(activity.getString(R.string.gallery_no_videos), ShadowToast.getTextOfLatestToast());
	}
}
