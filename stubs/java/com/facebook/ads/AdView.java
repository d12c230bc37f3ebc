// Stand-in for the Audience Network banner: no ad fills here, so the banner stays an empty layout
// that takes no room, as an unfilled banner does.
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

	/**
	 * Placement id and size are ignored here.
	 */
	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
	}

	public void loadAd() {
	}

	public void destroy() {
	}
}
