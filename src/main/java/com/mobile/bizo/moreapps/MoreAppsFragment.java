/*
 * Shows a title and a vertical list of clickable app banners, each of which opens its link. Banner
 * data comes from previously downloaded data when there is any, and otherwise from defaults;
 * MoreAppsActivity supplies both. The title can be set before or after the view exists:
 * setTitleText stores it, and updateTitleText applies it once the view is created and the fragment
 * is added.
 */
package com.mobile.bizo.moreapps;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;
import java.util.Locale;

/**
 * Fragment that is alternative to activity from moreApps activity. User can
 * specify string that will be displayed on top title - it can be used to
 * replace menu text.
 */
public class MoreAppsFragment extends Fragment {
	protected String titleText;
	protected TextFitTextView titleTextView;

	protected LinearLayout mainLayout;
	protected LinearLayout bannersLayout;

	/**
	 * Set title that will be displayed on top. Can be used to internationalize
	 * menu text.
	 */
	public void setTitleText(String titleText) {
		this.titleText = titleText;
		updateTitleText();
	}

	/**
	 * isAdded guards getString, which needs an attached activity. Without an explicit title, the
	 * menu_more string is uppercased in the default locale.
	 */
	private synchronized void updateTitleText() {
		if (titleTextView != null && isAdded()) {
			String s = titleText != null ? titleText : getString(R.string.menu_more).toUpperCase(Locale.getDefault());
			titleTextView.setText(s);
		}
	}

	/** Percentage width of banner in portrait mode. */
	private static final int PORTRAIT_PERCENTAGE_WIDTH = 80;

	/** Percentage width of banner in landscape mode. */
	private static final int LANDSCAPE_PERCENTAGE_WIDTH = 50;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.more_apps, container, false);

		titleTextView = (TextFitTextView) view.findViewById(R.id.more_apps_title);
		// Applies a title that was set before the view existed.
		updateTitleText();

		bannersLayout = (LinearLayout) view.findViewById(R.id.more_apps_bannersLayout);

		// Banner data downloaded earlier
		List<AppData> downloadedMoreAppsData = MoreAppsActivity.createDownloadedMoreAppsData(getActivity());

		// Fall back to the default banners when nothing was downloaded
		List<AppData> bannersData;

		// An empty downloaded list is treated like a missing one, so it also falls back to the
		// defaults.
		if (downloadedMoreAppsData != null && !downloadedMoreAppsData.isEmpty()) {
			bannersData = downloadedMoreAppsData;
		} else {
			bannersData = MoreAppsActivity.createDefaultMoreAppsData(getActivity());
		}

		// Example: in landscape the image weight is 50 out of the row's weight sum of 100, so each
		// banner spans half the width and is centred.
		int percentageWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE_PERCENTAGE_WIDTH : PORTRAIT_PERCENTAGE_WIDTH;

		for (final AppData data : bannersData) {
			LinearLayout currentHorizontalLayout = new LinearLayout(getActivity());
			bannersLayout.addView(currentHorizontalLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			currentHorizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
			currentHorizontalLayout.setGravity(Gravity.CENTER);

			// With a sum of 100, the image's layout weight reads as a percentage of the row width.
			currentHorizontalLayout.setWeightSum(100.0f);

			StrechableImageView bannerImageView = new StrechableImageView(getActivity());
			currentHorizontalLayout.addView(bannerImageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, percentageWidth));
			bannerImageView.setImageDrawable(data.getBannerDrawable(getActivity().getApplicationContext()));
			bannerImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPage(data.getLink());
				}
			});
		}

		return view;
	}

	/**
	 * queryIntentActivities checks that some activity can handle the ACTION_VIEW intent. Without
	 * that check startActivity would throw ActivityNotFoundException; a link nothing can handle is
	 * silently ignored.
	 */
	private void showPage(String pageAddress) {
		Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(pageAddress));
		PackageManager packageManager = getActivity().getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(goToMarket, 0);

		// Open the page only if some app can handle the intent
		if (list.size() > 0) {
			startActivity(goToMarket);
		}
	}
}
