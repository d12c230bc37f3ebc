/*
 * Receives the outcome of a fullscreen ad request; every event has an empty body, so subclasses
 * override only the ones they need.
 */
package com.mobile.bizo.ads;

/**
 * Told what became of a showFullscreenAd request; override the events of interest.
 */
public class AdCallback {
	public void onAdFailedToLoad(IAdManager adManager) {
	}

	public void onAdOpened(IAdManager adManager) {
	}

	public void onAdClosed(IAdManager adManager) {
	}

	public void onAdsDisabled(IAdManager adManager) {
	}
}
