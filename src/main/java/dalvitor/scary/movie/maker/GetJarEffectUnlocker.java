/*
 * Receives the results of GetJar purchase flows and turns a successful purchase into an unlocked
 * effect. Each value in the result bundle is checked by type. A success marks the effect bought in
 * preferences and, when the attached activity is a Dungeons, notifies it on the UI thread.
 * Blacklisted and unsupported-device responses show a toast, and the rest are only logged.
 */
package dalvitor.scary.movie.maker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

import com.getjar.sdk.response.BlacklistedResponse;
import com.getjar.sdk.response.CloseResponse;
import com.getjar.sdk.response.DeviceUnsupportedResponse;
import com.getjar.sdk.response.PurchaseResponse;
import com.getjar.sdk.response.PurchaseSucceededResponse;

public class GetJarEffectUnlocker extends ResultReceiver {
  private Activity activity;
  
  /**
   * UI work is dropped when no activity is attached.
   */
  private void runOnActivity(Runnable r) {
	  if (activity != null)
		  activity.runOnUiThread(r);
  }

  @Override
  protected void onReceiveResult(int resultCode, Bundle resultData) {
	  Log.d("GetJarUnlocker", "onReceiveResult");
	  
	  // Every value in the bundle is inspected, so several responses in one result are each
	  // handled.
	  for(String key : resultData.keySet()) {
		  Object obj = resultData.get(key);
		  if (obj instanceof PurchaseSucceededResponse) {
			  PurchaseSucceededResponse purchaseSuccess = (PurchaseSucceededResponse) obj;
			  String productId = purchaseSuccess.a();
			  Log.d("GetJarUnlocker", "productId="+productId);
			  
			  // get asset name of the bought product
			  Effect effect = Consts.effects.get(Integer.parseInt(productId));
			  
			  // save bought status in preferences
			  Consts.setEffectBought(activity, effect.getAssetName(), true);
			  
			  // notify activity about the bought effect
			  runOnActivity(new Runnable() {				
				@Override
				public void run() {
					// Only a Dungeons activity is notified; instanceof is also false for null.
					if (activity instanceof Dungeons) 
						((Dungeons) activity).onEffectAcquired();
				} 
			  });
		  }
		  else
		  if (obj instanceof BlacklistedResponse) {
				Log.d("GetJarUnlocker", "blacklisted");
				runOnActivity(new Runnable() {				
					@Override
					public void run() {
						Toast.makeText(activity, "Purchase rejected by GetJar", Toast.LENGTH_LONG).show();
					} 
				});
		  }
		  else
		  if (obj instanceof CloseResponse) {
			  Log.d("GetJarUnlocker", "closed");
		  }
		  else 
		  if (PurchaseResponse.class.isAssignableFrom(obj.getClass())) {
			  Log.d("GetJarUnlocker", "PurchaseResponse");
		  }
		  else
		  if (obj instanceof DeviceUnsupportedResponse) {
			  Log.d("GetJarUnlocker", "DeviceUnsupported");
			  runOnActivity(new Runnable() {				
					@Override
					public void run() {
						Toast.makeText(activity, "You device is not supported by GetJar", Toast.LENGTH_LONG).show();
					} 
			  });
		  }
		  else
		  {
			  Log.d("GetJarUnlocker", "Unrecognized");
		  }
	  }
  }

   protected GetJarEffectUnlocker() {
    // A null Handler lets onReceiveResult run on an arbitrary thread, which is why UI work goes
    // through runOnActivity.
    super((Handler) null);
  }
}
