// Stand-in for the Batch automatic offer listener; no offer is ever given here.
package com.batch.android;

public interface BatchUnlockListener {
	void onRedeemAutomaticOffer(Offer offer);
}
