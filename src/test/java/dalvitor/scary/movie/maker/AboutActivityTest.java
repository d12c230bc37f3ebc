/*
 * Robolectric tests for the About screen, run in landscape. The contact entry sends a mail intent
 * inside a chooser, or shows a toast when no activity can take it. The three app entries open
 * store links only when a store handler is registered. The personalized-ads box appears only for a
 * GDPR country, and unticking it saves the choice. Each open() call builds a new activity, so
 * state seen across calls comes from stored preferences.
 */
package dalvitor.scary.movie.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;

import com.mobile.bizo.common.AppLibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class AboutActivityTest {

	private static AboutActivity open() {
		return Robolectric.buildActivity(AboutActivity.class).setup().get();
	}

	@Test
	public void contactOpensAMailChooserOrSaysThereIsNoMailApp() {
		AboutActivity activity = open();
		activity.findViewById(R.id.about_contact).performClick();
		// The mail intent is wrapped in a chooser and carried in EXTRA_INTENT, which is why it is
		// unpacked from the chooser's extras.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("contact@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// With activity checking on, starting an intent that nothing resolves fails, and the
		// screen answers with the "no email clients" toast instead of a started activity.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.about_contact).performClick();
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storeLinksOpenOnlyWhereAStoreAppIsThere() {
		AboutActivity activity = open();
		activity.findViewById(R.id.about_firstAppLayout).performClick();
		// Before any store link is registered nothing resolves, so a tap starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		String[] links = { "market://details?id=com.example.firstapp", "market://details?id=" + activity.getPackageName() };
		for (String link : links) {
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), new ResolveInfo());
		}
		int[] layouts = { R.id.about_firstAppLayout, R.id.about_secondAppLayout, R.id.about_thirdAppLayout };
		for (int i = 0; i < layouts.length; i++) {
			activity.findViewById(layouts[i]).performClick();
			// Math.min(i, 1) maps the first entry to the first app's link and the second and third
			// entries to the link for this app's own package.
			assertEquals(links[Math.min(i, 1)], shadowOf(activity).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void personalizedAdsBoxShowsOnlyWhereGdprAppliesAndSavesChanges() {
		// No network country is set yet, so GDPR does not apply and the box is hidden.
		assertEquals(View.GONE, open().findViewById(R.id.about_personalizedAds).getVisibility());

		Context app = RuntimeEnvironment.getApplication();
		// A French network country makes GDPR apply; the box only reads this when the activity is
		// created, hence the fresh open().
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("fr");
		CheckBox box = (CheckBox) open().findViewById(R.id.about_personalizedAds);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertTrue(box.isChecked());
		box.performClick();
		assertFalse(AppLibraryActivity.isPersonalizedAdsAccepted(app));
		// A newly opened screen shows the saved refusal, proving the tap was persisted rather than
		// only shown.
		assertFalse(((CheckBox) open().findViewById(R.id.about_personalizedAds)).isChecked());
	}
}
