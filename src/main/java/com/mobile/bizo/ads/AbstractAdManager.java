/*
 * Base for fullscreen ad managers: subclasses implement loading, readiness and showing, while the
 * lifecycle hooks and onAdLoaded default to doing nothing.
 */
package com.mobile.bizo.ads;

/**
 * Base of the ad managers: subclasses load and show the ads of one network.
 */
public abstract class AbstractAdManager implements IAdManager {

	@Override
	public abstract boolean loadAd();

	@Override
	public abstract boolean isAdReady();

	@Override
	public boolean showFullscreenAd() {
		// Delegates with a null callback, so implementations of showFullscreenAd(AdCallback)
		// receive null from this path.
		return showFullscreenAd(null);
	}

	@Override
	public abstract boolean showFullscreenAd(AdCallback callback);

	/**
	 * Override to switch ads off, e.g. once the user has paid.
	 */
	protected boolean isAdsEnabled() {
		return true;
	}

	/**
	 * Called by subclasses when an ad has been loaded.
	 */
	protected void onAdLoaded() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onDestroy() {
	}
}
