// Stand-in for the Audience Network interstitial: no ad fills here, so a load reports NO_FILL to
// the listener, posted to the main thread; nothing is ever loaded or shown.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private InterstitialAdListener listener;

	/**
	 * Context and placement id are ignored here.
	 */
	public InterstitialAd(Context context, String placementId) {
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(InterstitialAd.this, AdError.NO_FILL);
				}
			}
		});
	}

	public boolean isAdLoaded() {
		return false;
	}

	public boolean show() {
		return false;
	}

	public void destroy() {
		// A destroyed ad reports nothing more.
		handler.removeCallbacksAndMessages(null);
	}
}
