// Stand-in for the Google Play billing service: no store answers here, so a purchase request
// reports billing unavailable (false) unless a test has marked the item paid with setPaidForTest.
package dalvitor.scary.movie.maker;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class BillingService {

	private static final Set<String> paidForTest = new HashSet<String>();

	private Context context;

	/**
	 * For tests only: the next purchase request for itemId goes through as paid.
	 */
	public static synchronized void setPaidForTest(String itemId) {
		paidForTest.add(itemId);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean requestPurchase(String itemId, String developerPayload) {
		synchronized (BillingService.class) {
			if (!paidForTest.remove(itemId)) {
				return false;
			}
		}
		RequestPurchase request = new RequestPurchase(itemId, developerPayload);
		PurchaseManager.handleResponse(context, request, Consts.ResponseCode.RESULT_OK);
		PurchaseManager.handlePurchase(context, Consts.PurchaseState.PURCHASED, itemId, null, System.currentTimeMillis(), developerPayload);
		return true;
	}

	public static class RequestPurchase {
		public final String itemId;
		public final String developerPayload;

		RequestPurchase(String itemId, String developerPayload) {
			this.itemId = itemId;
			this.developerPayload = developerPayload;
		}
	}
}
