/*
 * Robolectric tests for support-library helpers called by their short names. They check that the
 * display helper is cached per context and sees added displays, that the font XML parser returns
 * the expected family objects and fields, and that the appcompat helpers resolve a colour state
 * list and a drawable. Every expected value comes from the app's test resources.
 */
package android.support.v4.content.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;

import dalvitor.scary.movie.maker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class SupportPiecesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Resources resources = app.getResources();

	@Test
	public void displayHelperListsTheDisplays() {
		android.support.v4.b.a.a helper = android.support.v4.b.a.a.a(app);
		// A second call with the same application must return the identical object.
		assertSame(helper, android.support.v4.b.a.a.a(app));
		assertEquals(Display.DEFAULT_DISPLAY, helper.a()[0].getDisplayId());
		// A second display is added after the helper already exists, and the next a() call must
		// include it, so the list has to be read on each call.
		ShadowDisplayManager.addDisplay("w640dp-h480dp");
		assertEquals(2, helper.a().length);
	}

	@Test
	public void fontFamilyParserReadsAProviderFamilyAndAFamilyOfFonts() throws Exception {
		// The cast is part of the check: a different result type fails the test with
		// ClassCastException.
		a.d provider = (a.d) a.a(resources.getXml(R.font.font_provider), resources);
		assertEquals("fonts.example.provider", provider.a().getProviderAuthority());
		assertEquals("com.example.fonts", provider.a().getProviderPackage());
		assertEquals("name=Serif", provider.a().getQuery());
		// Checks the first byte array of the first certificate set.
		assertArrayEquals(new byte[] { 1, 2, 3 }, provider.a().getCertificates().get(0).get(0));
		assertEquals(1, provider.b());
		assertEquals(500, provider.c());

		a.c[] fonts = ((a.b) a.a(resources.getXml(R.font.font_family), resources)).a();
		assertEquals(2, fonts.length);
		assertEquals(R.font.font_regular, fonts[0].d());
		// Only the file name is pinned; the leading part of the resolved path is not checked.
		assertTrue(fonts[0].a().endsWith("font_regular.ttf"));
		assertEquals(400, fonts[0].b());
		assertFalse(fonts[0].c());
		assertEquals(700, fonts[1].b());
		assertTrue(fonts[1].c());
	}

	@Test
	public void appCompatResourcesGiveColourStateListsAndDrawables() {
		ColorStateList colors = android.support.v7.a.a.b.a(app, R.color.abc_search_url_text);
		// The fallback value 0 differs from black, so getting black shows that the pressed entry
		// matched. Any other state yields the default colour.
		assertEquals(Color.BLACK, colors.getColorForState(new int[] { android.R.attr.state_pressed }, 0));
		assertEquals(0xff7fa87f, colors.getDefaultColor());
		assertTrue(android.support.v7.a.a.b.b(app, R.drawable.icon) instanceof BitmapDrawable);
	}
}
