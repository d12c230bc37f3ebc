/*
 * Verifies a license key in the background and reports the outcome to a TaskListener. start() runs
 * verifyKey on a worker thread. verifyKey builds a device id from build properties, hashes it with
 * the key and queries the key server. It then turns the reply into a KeyModuleResult and calls the
 * subclass's unlockItems or unlockAllItems on success. Each step records its outcome in the shared
 * result field, and a non-null result tells verifyKey to stop early. deliverResult hands the
 * result to the listener on the UI thread, or keeps it until setListener attaches one.
 */
package com.mobile.bizo.key;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@SuppressWarnings("unchecked")
public abstract class KeyModuleTask extends AsyncTask implements KeyTask {
	/**
	 * Carried as the TaskResult data so callers can tell failure kinds apart; only the two
	 * UNLOCKED values come with an unlocked result.
	 */
	public enum KeyModuleResult {
		SERVER_ERROR, CONNECTION_ERROR, DEVICE_ERROR, HASH_ERROR, KEY_ERROR, SOME_ITEMS_UNLOCKED, ALL_ITEMS_UNLOCKED
	}

	private Context context;

	private TaskListener listener;

	/**
	 * Written by whichever step finishes or fails; while it is null, verifyKey keeps going to the
	 * next step.
	 */
	private TaskResult result;

	private String appName;
	private String licenseKey;

	/**
	 * Shown as the progress text each time a listener is attached; a null constructor argument
	 * keeps this default.
	 */
	private String message = "Verifying the key...";

	public KeyModuleTask(Context context, String appName, String licenseKey, String message) {
		this.context = context;
		this.appName = appName;
		this.licenseKey = licenseKey;
		this.message = message != null ? message : "Verifying the key...";
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return verifyKey((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object param) {
		deliverResult((Void) param);
	}

	@Override
	public void start() {
		execute(new Void[] { null });
	}

	/**
	 * Reports the progress message at 0 right away, so a newly attached dialog shows itself. It
	 * also replays a result that finished while no listener was attached. Passing null detaches
	 * without discarding the stored result.
	 */
	@Override
	public void setListener(TaskListener listener) {
		this.listener = listener;
		if (listener != null) {
			listener.onProgress(message, 0);

			if (result != null && result.isSuccess()) {
				listener.onResult(result);
			}
		}
	}

	@Override
	public void cancelTask(boolean mayInterruptIfRunning) {
		cancel(mayInterruptIfRunning);
	}

	/**
	 * Each build property adds one digit, its length modulo 10, after the 35 prefix; for example a
	 * BOARD of length 12 adds 2. The hash of that 9-digit string forms the high half of a UUID,
	 * and the low half is the hash of the serial string. The UUID is returned without dashes as 32
	 * hex characters.
	 */
	public String deviceId() {
		// digits derived from the lengths of build properties
		String m_szDevIDShort = "35" +
				Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
				Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
				Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
				Build.PRODUCT.length() % 10;

		try {
			String serial = Build.class.getField("SERIAL").toString();

			return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString().replace("-", "");
		}
		catch (Exception exception) {
			// fall back to the MAC address when available
			String serial = "0123456789";

			{
				// Reached only when the SERIAL field lookup throws. The MAC address is used only
				// if the Wi-Fi service exists and ACCESS_WIFI_STATE is granted; otherwise the
				// fixed placeholder string stays as the serial.
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wm != null && hasPermission("android.permission.ACCESS_WIFI_STATE")) {
					String MAC = wm.getConnectionInfo().getMacAddress();
					if (MAC != null && MAC.length() > 0) {
						serial = MAC;
					}
				}
			}

			return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString().replace("-", "");
		}

	}

	/**
	 * Logs a missing permission instead of throwing, so the caller can fall back.
	 */
	private boolean hasPermission(String permission) {
		PackageManager packageManager = context.getPackageManager();
		int r = packageManager.checkPermission(permission, context.getPackageName());
		if (r != PackageManager.PERMISSION_GRANTED) {
			Log.e(KeyModuleTask.class.getSimpleName(), "Permission " + permission + " is required");
			return false;
		}
		return true;
	}

	/**
	 * A null MD5 records DEVICE_ERROR in result, which verifyKey checks before going online.
	 */
	private String computeHash(String id) {
		String hashData = "SALT_1" + licenseKey + "SALT_2" + id + "SALT_3";
		String hash = HashHelper.calculateMD5(hashData);

		if (hash == null) {
			result = new TaskResult(true, false, "Your device is not supported. We are sorry.");
			result.setData(KeyModuleResult.DEVICE_ERROR);
		}

		return hash;
	}

	/**
	 * Sends app name, key, device id and hash as query parameters. Only an IOException becomes
	 * CONNECTION_ERROR; a null answer without an exception goes on to handleAnswer, which treats
	 * it as nokey.
	 */
	private String fetchAnswer(String id, String hash) {
		String answer = null;
		String url = String.format("http://keyserver.example/keys/index.php?n=%s&k=%s&i=%s&h=%s", appName, licenseKey, id, hash);
		try {
			answer = NetHelper.connectForAnswer(url);
		}
		catch (IOException e) {
			result = new TaskResult(true, false, "Could not connect with server. Check your Internet connection.");
			result.setData(KeyModuleResult.CONNECTION_ERROR);
		}

		return answer;
	}

	private void handleAnswer(String answer) {
		// Example: 'OK|3, 7,x' becomes 'ok|3, 7,x' and splits into 'ok' and '3, 7,x'. Items 3 and
		// 7 are unlocked, and x is logged as invalid.
		String normalizedAnswer = answer != null ? answer.trim().toLowerCase(Locale.US) : "nokey";
		if (normalizedAnswer.equals("error")) {
			result = new TaskResult(true, false, "We are unable to verify your key. Please contact us.");
			result.setData(KeyModuleResult.HASH_ERROR);
		}
		else if(normalizedAnswer.equals("nokey")) {
			result = new TaskResult(true, false, "Your key is incorrect or inactive.");
			result.setData(KeyModuleResult.KEY_ERROR);
		}
		else { // expected form: "ok|all" or "ok|<item ids>"
			String[] data = normalizedAnswer.split("\\|");
			// Java's split drops trailing empty strings, so 'ok|' yields one part and lands here,
			// as does 'ok|a|b' with three parts.
			if(data.length != 2 || !data[0].equals("ok")) { // error on server
				result = new TaskResult(true, false, "Server didn't respond. Try again later or contact us if problem persists.");
				result.setData(KeyModuleResult.SERVER_ERROR);
			}
			else {
				if(data[1].equals("all")) { // unlock all items
					unlockAllItems();
					result = new TaskResult(true, true, null);
					result.setData(KeyModuleResult.ALL_ITEMS_UNLOCKED);
				}
				else { // extract unlocked item ids
					List<Integer> itemIds = new ArrayList<Integer>();
					for(String id: data[1].split(",")) {
						try {
							itemIds.add(Integer.valueOf(id.trim()));
						} catch (NumberFormatException e) {
							Log.d("KeyModule", "Invalid itemId: " + id);
						}
					}
					// Called even when no id parsed, so the list can be empty while the result
					// still reports SOME_ITEMS_UNLOCKED.
					unlockItems(itemIds);
					result = new TaskResult(true, true, null);
					result.setData(KeyModuleResult.SOME_ITEMS_UNLOCKED);
				}
			}
		}
	}

	/**
	 * Runs on the worker thread. The result checks between steps rely on each helper writing
	 * result only when it fails.
	 */
	protected Void verifyKey(Void... params) {
		String deviceId = deviceId();
		String hash = computeHash(deviceId);
		if(result != null) {
			return null;
		}
		String answer = fetchAnswer(deviceId, hash);
		if(result != null) {
			return null;
		}
		handleAnswer(answer);
		return null;
	}

	/**
	 * Runs on the UI thread. The result is cleared only when a listener received it; otherwise
	 * setListener delivers it later.
	 */
	protected void deliverResult(Void param) {
		if (listener != null) {
			listener.onResult(result);
			result = null;
			listener = null;
		}
	}

	protected abstract void unlockItems(List<Integer> itemIds);

	protected abstract void unlockAllItems();
}
