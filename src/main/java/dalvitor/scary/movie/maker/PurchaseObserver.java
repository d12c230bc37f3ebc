/*
 * Receives billing events for one activity and delivers state changes on that activity's handler
 * thread. startIntent launches the billing screen. It prefers the activity's startIntentSender,
 * found by reflection at construction, and otherwise sends the PendingIntent directly. Subclasses
 * implement the two callbacks, and postPurchaseState is the path PurchaseManager uses to reach
 * them.
 */
package dalvitor.scary.movie.maker;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

public abstract class PurchaseObserver {
	
	private final Activity activity;
	private final Handler handler;
	
	private Method startIntentSenderMethod;
	
	private static final Class[] startIntentSenderSignature = new Class[] { IntentSender.class, Intent.class, int.class, int.class, int.class };
	
	private Object[] startArgs = new Object[5];
	
	public PurchaseObserver(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		findStartIntentSender();
	}
	
	public abstract void onPurchaseStateChanged(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);
	
	public abstract void onResponseCode(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);
	
	/**
	 * Looks the method up once; if it is missing or access is refused, the field stays null and
	 * startIntent takes the PendingIntent path.
	 */
	private void findStartIntentSender() {
		try {
			startIntentSenderMethod = activity.getClass().getMethod("startIntentSender", startIntentSenderSignature);
		} catch (SecurityException e) {
			startIntentSenderMethod = null;
		} catch (NoSuchMethodException e) {
			startIntentSenderMethod = null;
		}
	}
	
	/**
	 * The argument array is reused across calls and is filled with the intent sender, the fill-in
	 * intent and three zero flag values; failures are only logged.
	 */
	void startIntent(PendingIntent purchaseIntent, Intent intent) {
		if (startIntentSenderMethod != null) {
			try {
				startArgs[0] = purchaseIntent.getIntentSender();
				startArgs[1] = intent;
				startArgs[2] = 0;
				startArgs[3] = 0;
				startArgs[4] = 0;
				startIntentSenderMethod.invoke(activity, startArgs);
			} catch (Exception e) {
				Log.e("PurchaseObserver", "error starting activity", e);
			}
		} else {
			try {
				purchaseIntent.send(activity, 0, intent);
			} catch (PendingIntent.CanceledException e) {
				Log.e("PurchaseObserver", "error starting activity", e);
			}
		}
	}
	
	void postPurchaseState(final Consts.PurchaseState state, final String itemId, final int quantity, final long purchaseTime, final String developerPayload) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseStateChanged(state, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}
}
