/*
 * Tests the more-apps lists. Creating VideoEditor starts the download of the more-apps data and of
 * the ads window config from StandInServer. MoreAppsFragment then shows a banner per downloaded
 * entry, or the defaults when nothing has been downloaded. A banner click opens its link only if
 * an activity resolves it.
 */
package com.mobile.bizo.moreapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.LibraryTestWait;

import dalvitor.scary.movie.maker.VideoEditor;
import dalvitor.scary.movie.maker.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MoreAppsTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Opened with the same URL and preferences name as the ads window, so it reads what the app
	 * stored.
	 */
	private final ConfigDataManager adsWindow = new ConfigDataManager(app, AdsWindowActivity.ADS_WINDOW_CONFIG_URL, "adsWindowConfig");

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	private ViewGroup showFragment(FragmentActivity activity) {
		MoreAppsFragment fragment = new MoreAppsFragment();
		// commitNow attaches the fragment synchronously, so getView is available on the next line.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return (ViewGroup) fragment.getView().findViewById(R.id.more_apps_bannersLayout);
	}

	@Test
	public void mainScreenDownloadsTheListsAndTheFragmentOpensADownloadedBanner() throws Exception {
		// Only create is run, and it is enough to start both downloads; the wait below needs two
		// entries in each list.
		Robolectric.buildActivity(VideoEditor.class).create();
		LibraryTestWait.until(() -> MoreAppsActivity.createDownloadedMoreAppsData(app).size() == 2 && adsWindow.fromSharedPreferences().size() == 2);
		assertEquals("http://store.example/app1", adsWindow.fromSharedPreferences().get(0).get("link"));

		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ViewGroup banners = showFragment(activity);
		assertEquals(2, banners.getChildCount());
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/app2"));
		ViewGroup second = (ViewGroup) banners.getChildAt(1);
		second.getChildAt(0).performClick();
		// With no activity resolving the view intent, the click starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
		second.getChildAt(0).performClick();
		// After a resolver is registered, the same click starts the view intent with the second
		// banner's link.
		assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void withoutDownloadsTheDefaultsShowAndABannerThatFailedIsLeftOut() throws Exception {
		ViewGroup banners = showFragment(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		// With nothing downloaded, one default banner shows.
		assertEquals(1, banners.getChildCount());
		assertEquals("market://details?id=com.example.firstapp", MoreAppsActivity.createDefaultMoreAppsData(app).get(0).getLink());

		// The first banner's image fails to download, so that entry is left out and only the
		// second remains.
		StandInServer.failing.add("/moreapps/banner1.png");
		MoreAppsActivity.downloadData(app);
		LibraryTestWait.until(() -> MoreAppsActivity.createDownloadedMoreAppsData(app).size() == 1);
		assertEquals("http://store.example/app2", MoreAppsActivity.createDownloadedMoreAppsData(app).get(0).getLink());
	}
}
