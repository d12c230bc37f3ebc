package com.mobile.bizo.key;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.batch.android.Batch;
import com.batch.android.BatchCodeListener;
import com.batch.android.BatchRestoreListener;
import com.batch.android.BatchUnlockListener;
import com.batch.android.CodeErrorInfo;
import com.batch.android.CodeErrorInfoType;
import com.batch.android.Config;
import com.batch.android.FailReason;
import com.batch.android.Feature;
import com.batch.android.Offer;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.billing.BillingActivity;
import com.mobile.bizo.common.Log;

import java.util.List;

/**
 * Base activity that adds Batch unlock codes and offer restoration on top of billing. Every Batch
 * call is skipped unless getBatchKey returns a non-null key.
 */
public abstract class BatchActivity extends BillingActivity {
	/**
	 * Dialog id used with showDialog and dismissDialog for the verifying spinner.
	 */
	protected static final int BATCH_VERIFYING_UNLOCK_DIALOG_ID = 1723948106;
	
	private ProgressDialog verifyingUnlockKeyDialog;

	/**
	 * Shared listener for every restore. Restored features go through the same unlock callback
	 * with fromRestoration set to true. Failures are only logged.
	 */
	private BatchRestoreListener restoreListener = new BatchRestoreListener() {
		@Override
		public void onRestoreSucceed(List<Feature> unlockedFeatures) {
			Log.i("batch", "onRestoreSucceed");
			handleUnlockedFeatures(unlockedFeatures, true);
		}

		@Override
		public void onRestoreFailed(FailReason reason) {
			Log.i("batch", "onRestoreFailed with reason: " + reason);			
		}
	};
	
	protected boolean isBatchEnabled() {
		return getBatchKey() != null;
	}
	
	/**
	 * Returning null keeps Batch disabled in every lifecycle method below.
	 */
	protected String getBatchKey() {
		return null;
	}

	/**
	 * Called when features are unlocked (including after restoration).
	 * By default display a Toast with a Success Message
	 * 
	 * @param featureRef The feature that was unlocked
	 * @param fromRestoration True if the unlock came from a {@link #restoreBatchOffers()}
	 *
	 */
	protected void onBatchFeatureUnlocked(String featureRef, boolean fromRestoration) {
		// The default toast also shows the feature reference and the restore flag.
		showToastOnUI(getString(R.string.batch_unlock_success) + " featureName="+ featureRef + ", restored="+ fromRestoration);
	}
	
	/**
	 * Called when a feature needs to be restored
	 * By default, calls {@link #restoreBatchOffers()}
	 */
	protected void onBatchFeatureRestoreNeeded() {
		restoreBatchOffers();
	}
	
	protected boolean isBatchRestoreNeeded() {
		return true;
	}

	/**
	 * Called when Key Unlock Fails with a {@link FailReason#NETWORK_ERROR}
	 * By default, display a Toast with a connection error message
	 */
	protected void onBatchConnectionError() {
		showToastOnUI(getString(R.string.batch_unlock_connection_error));
	}

	/**
	 * Called when Key Unlock Fails with a {@link FailReason#INVALID_CODE} or {@link FailReason#MISMATCH_CONDITIONS}
	 * By default, display a Toast with a key error message 
	 */
	protected void onBatchKeyError() {
		showToastOnUI(getString(R.string.batch_unlock_key_error));
	}

	/**
	 * Called when Key Unlock Fails with any other reason
	 * By default, display a Toast with a server error message */
	protected void onBatchServerError() {
		showToastOnUI(getString(R.string.batch_unlock_server_error));
	}

	protected String getBatchVeryfingMessage() {
		return getString(R.string.batch_veryfing);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if (id == BATCH_VERIFYING_UNLOCK_DIALOG_ID) {
			// The spinner cannot be cancelled by touch or back, so it stays until
			// hideBatchVeryfingDialog dismisses it after a redeem result.
			verifyingUnlockKeyDialog = new ProgressDialog(this);
			verifyingUnlockKeyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			verifyingUnlockKeyDialog.setCanceledOnTouchOutside(false);
			verifyingUnlockKeyDialog.setCancelable(false);
			verifyingUnlockKeyDialog.setIndeterminate(true);
			verifyingUnlockKeyDialog.setMessage(getBatchVeryfingMessage());
			return verifyingUnlockKeyDialog;
		}
		return super.onCreateDialog(id, args);
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isBatchEnabled()) {
			// The config is set in onCreate, before Batch.onStart runs in onStart.
			Batch.setConfig(new Config(getBatchKey()));
		}
	}

	@Override
	protected void onDestroy() {
		if (isBatchEnabled()) {
			Batch.onDestroy(this);
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isBatchEnabled()) {
			// The unlock listener is registered on every start, before Batch.onStart.
			Batch.Unlock.setUnlockListener(new BatchUnlockListener() {
				@Override
				public void onRedeemAutomaticOffer(Offer offer) {
					Log.i("batch", "onRedeemAutomaticOffer");
					handleUnlockedFeatures(offer.getFeatures(), false);
				}
			});
			Batch.onStart(this);

			// By default a restore runs on every start, because isBatchRestoreNeeded returns true.
			if (isBatchRestoreNeeded()) {
				restoreBatchOffers();
			}
		}
	}

	@Override
	protected void onStop() {
		if (isBatchEnabled()) {
			Batch.onStop(this);
		}
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (isBatchEnabled()) {
			Batch.onNewIntent(this, intent);
		}
		super.onNewIntent(intent);
	}

	private void handleUnlockedFeatures(List<Feature> unlockedFeatures, boolean isRestore) {
		// Each feature gets its own callback. An empty list triggers none.
		for (Feature feature : unlockedFeatures) {
			onBatchFeatureUnlocked(feature.getReference(), isRestore);
		}
	}
	
	protected void handleBatchError(FailReason reason) {
		// Network errors and code errors get their own messages. Every other reason falls back to
		// the server error message.
		if (reason == FailReason.NETWORK_ERROR) {
			onBatchConnectionError();
		} else if (reason == FailReason.INVALID_CODE || reason == FailReason.MISMATCH_CONDITIONS) {
			onBatchKeyError();
		} else {
			onBatchServerError();
		}
	}


	protected void restoreBatchOffers() {
		restoreBatchOffers(restoreListener);
	}
	
	/**
	 * Start Restoring Batch Unlock Offers
	 * 
	 * @param listener notified about the restore result
	 */	
	private void restoreBatchOffers(BatchRestoreListener listener) {
		Batch.Unlock.restore(listener);
	}

	/**
	 *  Interface for callback after batch unlock
	 */
	public interface BatchUnlockCallback {
		/**
		 * Called when batch code from user text input is has been successfully unlocked
		 */
		void onUnlockSuccess(String code);
		/**
		 * Called when given batch code from user text input has already been unlocked and restore is needed
		 */		
		void onRestoreNeeded(String code);
		/**
		 * Called when unlock code from user text input has failed and given reason.
		 * @return true to disable default toast, false to leave default unlock failed toast to appear
		 */
		boolean onUnlockFailed(String code, FailReason reason);
	}

	/**
	 * Redeem code by input from user
	 * @param showProgress - if progress dialog must be shown
	 * @param callback - passed callback, can do some actions on success/restore/fail 
	 */
	public void unlockWithBatchCodeAsync(String code, final boolean showProgress, final BatchUnlockCallback callback) {
		if (showProgress) {
			showDialog(BATCH_VERIFYING_UNLOCK_DIALOG_ID);
		}
		
		Batch.Unlock.redeemCode(code, new BatchCodeListener() {
			@Override
			public void onRedeemCodeSuccess(String code, Offer offer) {
				Log.i("batch", "onRedeemCodeSuccess");
				handleUnlockedFeatures(offer.getFeatures(), false);
				if (callback != null) {
					callback.onUnlockSuccess(code);
				}
				if (showProgress)
					hideBatchVeryfingDialog();
				
			}

			@Override
			public void onRedeemCodeFailed(String code, FailReason reason, CodeErrorInfo errorInfo) {				
				// An already consumed code is treated as a restore rather than a failure. No error
				// message is shown, and onRestoreNeeded is called instead of onUnlockFailed.
				if (reason == FailReason.INVALID_CODE && errorInfo != null && errorInfo.getType() == CodeErrorInfoType.ALREADY_CONSUMED) {
					onBatchFeatureRestoreNeeded();	
					if (callback != null) {
						callback.onRestoreNeeded(code);
					}
				} else {
					boolean callCallback = false;
					if (callback != null) {
						// A callback that returns true suppresses the default error message.
						callCallback = callback.onUnlockFailed(code, reason);
					}
					if (!callCallback)
						handleBatchError(reason);
				}
				// The spinner is hidden on every outcome, but only if this call showed it.
				if (showProgress)
					hideBatchVeryfingDialog();
			}
		});

	}
	
	/**
	 * Show dialog to ask for batch code from user
	 * 
	 * @param showProgress - if process dialog should be shown
	 * @param callback - passed callback, can do some actions on success/restore/fail
	 */
	synchronized public void showBatchUnlockDialog(final boolean showProgress, final BatchUnlockCallback callback) {
		final EditText input = new EditText(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.batch_unlock_title).setMessage(R.string.batch_unlock_message)
				.setView(input).setPositiveButton(R.string.batch_unlock_unlock_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String code = input.getText().toString();
						if(code == null)
							code = "";
						
						unlockWithBatchCodeAsync(code, showProgress, callback);
					}
				}).setNegativeButton(R.string.batch_unlock_cancel_button, null);
		
		builder.create().show();
	}

	private void hideBatchVeryfingDialog() {
		try {
			// dismissDialog throws if no dialog with this id was ever shown. Ignoring that keeps
			// hiding harmless when the spinner is already gone.
			dismissDialog(BATCH_VERIFYING_UNLOCK_DIALOG_ID);
		} catch (Throwable t) {

		}
	}

}
