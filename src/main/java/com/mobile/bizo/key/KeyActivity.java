package com.mobile.bizo.key;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mobile.bizo.mail.MailActivity;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Base activity that asks the user for a key and runs KeyModuleTask under a progress dialog. The
 * result is routed to overridable callbacks, and a running task survives configuration changes.
 */
public abstract class KeyActivity extends MailActivity {
	public static final String MALFORMED_KEY_ERROR = "Malformed key. Make sure it's typed correctly.";

	/**
	 * Called when all items are unlocked by key.
	 * 
	 * By default displays the toast: "All items are now unlocked!"
	 */
	protected void onUnlockAllItems() {
		showToast("All items are now unlocked!");
	}

	/**
	 * Called when some items are unlocked by key.
	 * 
	 * By default displays the toast: "Some items have been unlocked!"
	 */
	protected void onUnlockSomeItems() {
		showToast("Some items have been unlocked!");
	}

	/**
	 * Called when server error occurred (other than connection or hash error).
	 * 
	 * By default displays the toast:
	 * "Server didn't respond. Try again later or contact us if problem persists."
	 */
	protected void onServerError() {
		showToast("Server didn't respond. Try again later or contact us if problem persists.");
	}

	/**
	 * Called when connection error occurred.
	 * 
	 * By default displays the toast:
	 * "Could not connect with server. Check your Internet connection."
	 */
	protected void onConnectionError() {
		showToast("Could not connect with server. Check your Internet connection.");
	}

	/**
	 * Called when device is not supported.
	 * 
	 * By default displays the toast: "Your device is not supported. We are sorry."
	 */
	protected void onDeviceError() {
		showToast("Your device is not supported. We are sorry.");
	}

	/**
	 * Called when hash on the key is incorrect.
	 * 
	 * By default displays the toast:
	 * "We are unable to verify your key. Please contact us."
	 */
	protected void onHashError() {
		showToast("We are unable to verify your key. Please contact us.");
	}

	/**
	 * Called when key is incorrect.
	 * 
	 * By default displays the toast: "Your key is incorrect or inactive."
	 */
	protected void onKeyError() {
		showToast("Your key is incorrect or inactive.");
	}

	/**
	 * Called when key has inappropriate value.
	 * 
	 * Invoked if key is empty or contains characters other than letters and digits.
	 * 
	 * By default displays the toast with the text given as inappropriateKeyText.
	 */
	protected void onMalformedKeyError() {
		// malformedKeyText is set by showKeyUnlockDialog and unlockWithKeyAsync.
		showToast(malformedKeyText);
	}

	private void showToast(final String text) {
		// Posted to the UI thread, so these callbacks can be invoked from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Override to handle error after key unlocking.
	 * 
	 * Default implementation return false.
	 * 
	 * @param result
	 * @return true if error is handled and no other callback should be called,
	 *         false otherwise.
	 */
	protected boolean handleUnlockError(KeyModuleTask.KeyModuleResult result) {
		return false;
	}

	/**
	 * Called when all items are unlocked by key.
	 * Override this method to handle it.
	 */
	protected void unlockAllItems() {
	}

	/**
	 * Called when some items are unlocked by key.
	 * Override this method to handle it.
	 *
	 * @param upgrades - List of item Ids unlocked by key
	 */
	protected void unlockSomeItems(List<Integer> upgrades) {
	}

	private ProgressTaskDialog taskManager;
	private KeyModuleTask keyTask;

	private String malformedKeyText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		taskManager = new ProgressTaskDialog(this, new TaskListener() {
			@Override
			public void onResult(TaskResult result) {
				if (result.isUnlocked()) {
					// An unlocked result with any other data shows no message.
					if (result.getData().equals(KeyModuleTask.KeyModuleResult.ALL_ITEMS_UNLOCKED)) {
						onUnlockAllItems();
					} else if (result.getData().equals(KeyModuleTask.KeyModuleResult.SOME_ITEMS_UNLOCKED)) {
						onUnlockSomeItems();
					}
				} else {
					// Failure data is read as a KeyModuleResult. An error handled by the subclass
					// skips the default messages.
					KeyModuleTask.KeyModuleResult error = (KeyModuleTask.KeyModuleResult) result.getData();
					boolean isErrorHandled = handleUnlockError(error);

					if (!isErrorHandled) {
						switch (error) {
							case SERVER_ERROR:
								onServerError();
								break;
							case CONNECTION_ERROR:
								onConnectionError();
								break;
							case DEVICE_ERROR:
								onDeviceError();
								break;
							case HASH_ERROR:
								onHashError();
								break;
							case KEY_ERROR:
								onKeyError();
								break;
							// Results not listed here get no message.
							default:
						}
					}
				}
				// Cleared after every result, so a configuration change does not hand a finished
				// task to the next instance.
				keyTask = null;
			}

			@Override
			public void onProgress(String stage, Integer progress) {
			}
		});

		// Recovers the task returned by onRetainCustomNonConfigurationInstance before a
		// configuration change and attaches it to the new dialog manager.
		if (getLastCustomNonConfigurationInstance() != null) {
			if (getLastCustomNonConfigurationInstance() instanceof KeyModuleTask) {
				keyTask = (KeyModuleTask) getLastCustomNonConfigurationInstance();
				taskManager.attachTask(keyTask);
			}
		}
	}

	@Override
	protected void onDestroy() {
		taskManager.release();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (taskManager != null) {
			// The progress dialog is dismissed before state is saved. onStart refreshes progress
			// for a task that is still attached.
			if (taskManager.isAttached()) {
				taskManager.dismissDialog();
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The task is detached from this instance's dialog manager and handed to the next
		// instance. The value is null when no task is running.
		taskManager.detachTask();
		return keyTask;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (taskManager.isAttached()) {
			taskManager.onProgress(null, null);
		}
	}

	/**
	 * Show dialog that asks for key.
	 * 
	 * @param userId - name/id of user's account.
	 */
	public void showKeyUnlockDialog(String userId) {
		showKeyUnlockDialog(userId, "Unlock", "Type your key:", "Ok", "Cancel", MALFORMED_KEY_ERROR);
	}


	/**
	 * Show dialog that asks for key.
	 * 
	 * @param userId - name/id of user's account.
	 * @param titleText - custom name of the dialog
	 * @param messageText - custom question to user
	 * @param positiveButtonText - custom name of positive button in the dialog
	 * @param negativeButtonText - custom name of negative button in the dialog
	 * @param inappropriateKeyText - custom error in case if key is not consistent
	 */
	public void showKeyUnlockDialog(String userId, String titleText, String messageText, String positiveButtonText, String negativeButtonText, final String inappropriateKeyText) {
		showKeyUnlockDialog(userId, titleText, messageText, positiveButtonText, negativeButtonText, inappropriateKeyText, (KeyDialogCallback) null);
	}

	/**
	 * Show dialog that asks for key.
	 * 
	 * @param userId - name/id of user's account.
	 * @param titleText - custom name of the dialog
	 * @param messageText - custom question to user
	 * @param positiveButtonText - custom name of positive button in the dialog
	 * @param negativeButtonText - custom name of negative button in the dialog
	 * @param inappropriateKeyText - custom error in case when key is malformed
	 * @param customCallback - apply custom changes in controls
	 */
	public void showKeyUnlockDialog(String userId, String titleText, String messageText, String positiveButtonText, String negativeButtonText, final String inappropriateKeyText, KeyDialogCallback customCallback) {
		showKeyUnlockDialog(userId, titleText, messageText, positiveButtonText, negativeButtonText, inappropriateKeyText, null, customCallback);
	}
	
	/**
	 * Show dialog that asks for key.
	 * 
	 * @param userId - name/id of user's account.
	 * @param titleText - custom name of the dialog, default "Unlock"
	 * @param messageText - custom question to user, default "Type your key:"
	 * @param positiveButtonText - custom name of positive button in the dialog, default "Ok"
	 * @param negativeButtonText - custom name of negative button in the dialog, default "Cancel"
	 * @param inappropriateKeyText - custom error in case when key is malformed, default {@link KeyActivity#MALFORMED_KEY_ERROR}
	 * @param randomStr - additional string passed to the key check
	 * @param customCallback - apply custom changes in controls
	 */
	public void showKeyUnlockDialog(final String userId, final String titleText, final String messageText, final String positiveButtonText, final String negativeButtonText, final String inappropriateKeyText,
			final String randomStr, KeyDialogCallback customCallback) {
		this.malformedKeyText = inappropriateKeyText;

		final EditText input = new EditText(this);

		// The empty listener still makes the builder create a positive button. Its click is
		// replaced after show(), so the dialog does not close on its own when the key is
		// malformed.
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(titleText).setMessage(messageText).setView(input).setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// handled below
			}
		}).setNegativeButton(negativeButtonText, null);

		// The callback can change the builder before the dialog is created.
		if (customCallback != null)
			customCallback.configureBuilder(builder);

		final AlertDialog dialog = builder.create();
		dialog.show();
		
		// getButton returns the button only after show().
		Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = input.getText().toString();
				
				boolean canCloseDialog = unlockWithKeyAsync(userId, key, inappropriateKeyText, randomStr);
				
				// On a malformed key the dialog stays open, so the user can correct the key.
				if (canCloseDialog) {
					dialog.dismiss();
				}
			}
		});

		// Called after the click override, so changes made here apply to the final dialog.
		if (customCallback != null)
			customCallback.onDialogCreated(dialog);
	}

	/**
	 * Pass customer id and key from user input to {@link KeyModuleTask} and start the unlock
	 * @param userId - name/id of user's account.
	 * @param keyText - key from user input
	 * @param inappropriateKeyText - text to show in case when key is not consistent or not set
	 * @param randomStr - additional string passed to the key check
	 * @return true if the key is well-formed and the check was started, false otherwise
	 */
	public boolean unlockWithKeyAsync(final String userId, final String keyText, final String inappropriateKeyText, final String randomStr) {
		if (isUnlockKeyMalformed(keyText)) {
			malformedKeyText = inappropriateKeyText;
			onMalformedKeyError();
			
			return false;
		} else {
			// Surrounding whitespace is trimmed here, and the malformed check ignores it too.
			// Starting a new unlock replaces any task reference held earlier.
			keyTask = new KeyModuleTask(this, userId, keyText.trim(), randomStr) {
				@Override
				protected void unlockItems(List<Integer> upgrades) {
					KeyActivity.this.unlockSomeItems(upgrades);
				}

				@Override
				protected void unlockAllItems() {
					KeyActivity.this.unlockAllItems();
				}
			};
			taskManager.runTask(keyTask);
			
			return true;
		}
	}

	/**
	 * @param key - key from user input
	 * @return true if key contains forbidden symbols or is empty
	 */
	protected boolean isUnlockKeyMalformed(String key) {
		// Example: " ab12 " passes. "ab-12" is rejected because '-' matches the pattern, and an
		// empty key is rejected by the length check.
		return key == null || key.length() == 0 || Pattern.compile("[^a-zA-Z0-9]").matcher(key.trim()).find();
	}

	/**
	 * Pass custom controls to adjust them manually
	 */
	public static interface KeyDialogCallback {
		public void configureBuilder(android.app.AlertDialog.Builder builder);
		public void onDialogCreated(AlertDialog dialog);
	}
}
