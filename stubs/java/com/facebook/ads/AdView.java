// Stand-in for the Audience Network banner: no ad fills here, so the banner stays a blank view.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
	}

	public void loadAd() {
	}

	public void destroy() {
	}
}
