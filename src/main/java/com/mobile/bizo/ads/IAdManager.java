/*
 * Contract for a fullscreen ad source: load, check readiness, show with an optional callback, and
 * follow the hosting activity's resume, pause and destroy.
 */
package com.mobile.bizo.ads;

/**
 * A source of fullscreen ads, tied to the lifecycle of the activity that shows them.
 */
public interface IAdManager {
	/**
	 * @return false when a load is already running
	 */
	boolean loadAd();

	boolean isAdReady();

	boolean showFullscreenAd();

	/**
	 * @return true when the ad is shown; otherwise the callback says why not
	 */
	boolean showFullscreenAd(AdCallback callback);

	void onResume();

	void onPause();

	void onDestroy();
}
