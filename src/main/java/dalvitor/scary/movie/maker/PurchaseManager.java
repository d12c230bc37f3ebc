/*
 * Static bridge between the billing code and the single current PurchaseObserver. A purchase is
 * stored before anyone is told, so it persists even when no observer is set. The observer is then
 * notified from a new thread, which posts onward to the observer's handler. Calls made while no
 * observer is set are dropped.
 */
package dalvitor.scary.movie.maker;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class PurchaseManager {
	
	private static PurchaseObserver observer;
	
	public synchronized static void setObserver(PurchaseObserver observer) {
		PurchaseManager.observer = observer;
	}
	
	public static void startIntent(PendingIntent intent, Intent intent2) {
		if (observer == null) {
			return;
		}
		
		observer.startIntent(intent, intent2);
	}
	
	/**
	 * Only the PURCHASED state changes stored data; an item id of all unlocks every effect. itemId
	 * must not be null.
	 */
	public static void handlePurchase(Context context, final Consts.PurchaseState state, final String itemId, String orderId, final long purchaseTime, final String developerPayload) {
		if (state == Consts.PurchaseState.PURCHASED) {
			if (itemId.equals("all")) {
				Consts.setAllEffectsBought(context, true);
			} else {
				Consts.setEffectBought(context, itemId, true);
			}
		}
		
		// notify the observer from a separate thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (PurchaseManager.class) {
					if (observer != null) {
						observer.postPurchaseState(state, itemId, 1, purchaseTime, developerPayload);
					}
				}
			}
		}).start();
	}
	
	public static void handleResponse(Context context, BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		if (observer != null) {
			observer.onResponseCode(request, responseCode);
		}
	}
}
