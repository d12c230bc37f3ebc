// Stand-in for the Batch code redeem listener.
package com.batch.android;

public interface BatchCodeListener {
	void onRedeemCodeSuccess(String code, Offer offer);

	void onRedeemCodeFailed(String code, FailReason reason, CodeErrorInfo errorInfo);
}
