/*
 * Keeps one full-screen interstitial ad loaded and shows it on demand. The constructor starts the
 * first load. The ad listener clears the loading flag on success or error, and loads a fresh ad
 * after one is dismissed, so a later show call can find an ad ready. The callback passed to the
 * last successful show is kept and receives the open, close and load-failure events.
 */
package dalvitor.scary.movie.maker;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;

public class InterstitialManager extends AbstractAdManager {
	
	protected Context context;
	protected String placementId;
	
	protected InterstitialAd interstitial;
	
	private boolean loading;
	private AdCallback callback;
	
	public InterstitialManager(Context context, String placementId) {
		this.context = context;
		this.placementId = placementId;
		
		loadAd();
	}

	/**
	 * Returns false and does nothing while a load is in flight, so repeated calls never stack
	 * requests; otherwise it destroys the previous ad object before building and loading a new
	 * one.
	 */
	@Override
	public synchronized boolean loadAd() {
		if (loading) {
			return false;
		}
		
		loading = true;
		
		if (interstitial != null) {
			interstitial.destroy();
		}
		
		interstitial = new InterstitialAd(context, placementId);
		interstitial.setAdListener(new InterstitialAdListener() {
			@Override
			public void onError(Ad ad, AdError error) {
				loading = false;
				if (callback != null) {
					callback.onAdFailedToLoad(InterstitialManager.this);
				}
			}

			@Override
			public void onAdLoaded(Ad ad) {
				loading = false;
				InterstitialManager.this.onAdLoaded();
			}

			@Override
			public void onAdClicked(Ad ad) {
			}

			@Override
			public void onInterstitialDisplayed(Ad ad) {
				if (callback != null) {
					callback.onAdOpened(InterstitialManager.this);
				}
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				loading = false;
				if (callback != null) {
					callback.onAdClosed(InterstitialManager.this);
				}
				loadAd();
			}

			@Override
			public void onLoggingImpression(Ad ad) {
			}
		});
		interstitial.loadAd();
		return true;
	}

	/**
	 * Any exception from the ad object counts as not ready.
	 */
	@Override
	public boolean isAdReady() {
		try {
			return interstitial.isAdLoaded();
		} catch (Throwable t) {
			return false;
		}
	}

	@Override
	public boolean showFullscreenAd() {
		return showFullscreenAd(null);
	}

	@Override
	public boolean showFullscreenAd(AdCallback callback) {
		if (!isAdsEnabled()) {
			if (callback != null) {
				callback.onAdsDisabled(this);
			}
			return false;
		}
		
		// When no ad is loaded, the caller hears of the failure at once, and a new load begins
		// unless one is already running.
		if (!isAdReady()) {
			if (callback != null) {
				callback.onAdFailedToLoad(this);
			}
			if (!loading) {
				loadAd();
			}
			return false;
		}
		this.callback = callback;
		return interstitial.show();
	}
}
