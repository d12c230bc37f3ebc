/*
 * Robolectric tests for the library widgets. The text-fit button, toggle and text view shrink
 * their text until it fits inside padding taken from relative-padding attributes. The privacy
 * policy button takes its text colour from XML and opens a web page on click. The tintable image
 * view draws its drawable in the colour its state list gives for the current state. Each view is
 * built directly on the shared activity, laid out by hand at exact sizes and then inspected,
 * without ever being added to a window.
 */
package com.mobile.bizo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobile.bizo.applibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
	/**
	 * JUnit makes a new test instance per test, so every test gets a freshly created, started and
	 * resumed activity, used for context, resources and display metrics.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Lays the view out twice, as the fit's own size change asks for another layout. */
	private static void layout(View view, int width, int height) {
		view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		for (int pass = 0; pass < 2; pass++) {
			// Without forceLayout a second measure with the same exact specs may be skipped, so
			// the size change made in the first pass would never be measured.
			view.forceLayout();
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, width, height);
		}
	}

	private float sp(float size) {
		// Converts a size in sp to pixels with the activity's display metrics, because getTextSize
		// returns pixels while the fit threshold and the listener work in sp.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, activity.getResources().getDisplayMetrics());
	}

	/** The text shrinks below the 50 sp start until one line fits the area inside the padding. */
	private void assertFitsOneLine(TextView view) {
		assertTrue(view.getTextSize() < sp(50));
		assertEquals(1, view.getLayout().getLineCount());
		assertTrue(view.getLayout().getHeight() <= view.getHeight() - view.getPaddingTop() - view.getPaddingBottom());
	}

	@Test
	public void textFitViewsShrinkTheirTextInsideTheRelativePaddingFromXml() {
		// Relative padding is a fraction of the view's size: horizontal values use the width and
		// vertical values use the height, and the left value overrides the general one; at 400x100
		// that gives left 0.25*400 = 100, right 0.1*400 = 40 and top 0.1*100 = 10.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.textRelPadding, "0.1")
				.addAttribute(R.attr.textRelPaddingLeft, "0.25").build();
		final float[] reported = new float[1];
		TextFitButton button = new TextFitButton(activity, attrs);
		button.setOnTextSizeChangedListener(size -> reported[0] = size);
		button.setText("A rather long button label");
		layout(button, 400, 100);
		assertEquals(100, button.getPaddingLeft());
		assertEquals(40, button.getPaddingRight());
		assertEquals(10, button.getPaddingTop());
		assertFitsOneLine(button);
		// The listener reports the fitted size in sp, so converting it back must match the pixel
		// text size the button ended with.
		assertEquals(sp(reported[0]), button.getTextSize(), 0.01f);

		TextFitToggleButton toggle = new TextFitToggleButton(activity, attrs);
		toggle.setTextOn("A rather long toggle label");
		// Checking the toggle makes the "on" label the shown text, so that is the label the fit is
		// applied to.
		toggle.setChecked(true);
		layout(toggle, 400, 100);
		assertEquals(100, toggle.getPaddingLeft());
		assertFitsOneLine(toggle);

		TextFitTextView text = new TextFitTextView(activity);
		text.setMaxLines(2);
		text.setText("A rather long text that needs two lines at most");
		layout(text, 300, 100);
		assertTrue(text.getTextSize() < sp(50));
		assertTrue(text.getLayout().getLineCount() <= 2);
		// Once the size is locked, new text is not refitted, so the short text keeps the size
		// fitted for the long one instead of growing.
		text.setSizeLocked(true);
		float size = text.getTextSize();
		text.setText("Short");
		assertEquals(size, text.getTextSize(), 0);
	}

	@Test
	public void privacyPolicyButtonOpensTheAppsPrivacyPolicy() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.contentColor, "#ff0000").build();
		PrivacyPolicyButton button = new PrivacyPolicyButton(activity, attrs);
		assertEquals("Privacy policy", button.getText().toString());
		// The contentColor attribute becomes the text colour, and the label text comes from the
		// widget itself.
		assertEquals(Color.RED, button.getCurrentTextColor());
		Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example/privacy_policy.html"));
		// Registering a resolver entry for the page gives the click an activity to start; the
		// started intent must carry exactly this URI.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(page, new ResolveInfo());
		button.performClick();
		assertEquals(page.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	private static int centre(View view) {
		// Draws the view into a 10x10 bitmap and reads the middle pixel, which shows the tinted
		// drawable's colour when the view is laid out at 10x10.
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(5, 5);
	}

	@Test
	public void tintableImageViewFollowsItsColourStateList() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "@color/abc_search_url_text").build();
		TintableImageView view = new TintableImageView(activity, attrs);
		view.setImageDrawable(new ColorDrawable(Color.WHITE));
		layout(view, 10, 10);
		// Refreshes the drawable state so the tint for the current, unpressed state is applied
		// before the first draw.
		view.refreshDrawableState();
		assertEquals(0xff7fa87f, centre(view));
		// Pressing changes the state, and the next draw uses the state list's pressed colour.
		view.setPressed(true);
		assertEquals(Color.BLACK, centre(view));
	}
}
