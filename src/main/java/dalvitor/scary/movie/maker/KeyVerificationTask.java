/*
 * Checks an unlock key against a remote server in the background and unlocks effects on success.
 * doInBackground derives a device id, hashes the key with it, sends both to the server and parses
 * the one-line reply. Each step that fails stores a finished, unsuccessful DownloadResult in the
 * shared result field, and the later steps are then skipped. onPostExecute hands the result to the
 * listener on the main thread.
 */
package dalvitor.scary.movie.maker;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class KeyVerificationTask extends AsyncTask<Void, Void, Void> implements KeyTask {
	
	private Context context;
	private KeyListener listener;
	
	private String providedKey;
	
	private DownloadResult result;
	
	public KeyVerificationTask(Context context, String key) {
		this.context = context;
		providedKey = key;
	}
	
	@Override
	public void start() {
		execute((Void) null);
	}
	
	/**
	 * Supports a listener that attaches late, e.g. after a screen is recreated: it gets a zero
	 * progress message and, if a finished result is already stored, gets that result at once.
	 */
	@Override
	public void setListener(KeyListener listener) {
		this.listener = listener;
		
		if (listener != null) {
			listener.onProgress("Verifying key...", 0);
			
			if (result != null && result.isFinished()) {
				listener.onResult(result);
			}	
		}
	}
	
	@Override
	public void cancelTask(boolean mayInterrupt) {
		cancel(mayInterrupt);
	}
	
	/**
	 * Falls back from the telephony id to the build serial, and last to a random UUID with its
	 * dashes removed, which differs on every call.
	 */
	private String getDeviceId() {
		String deviceId = null;
		
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			Pattern deviceIdFiter1 = Pattern.compile("[^a-zA-Z0-9]");
			Pattern deviceIdFiter2 = Pattern.compile("[^0]");
			String deviceId1 = telephonyManager.getDeviceId();
			// The telephony id is kept only if it is purely alphanumeric and not all zeros, e.g.
			// 000000 is rejected.
			if (deviceId1 == null || !(deviceIdFiter1.matcher(deviceId1).find() || !deviceIdFiter2.matcher(deviceId1).find())) {
				deviceId = deviceId1;
			}
		}
		
		if (deviceId == null){
			String serialNum = android.os.Build.SERIAL;
			if (serialNum != null) {
				deviceId = serialNum;
			} else {
				deviceId = UUID.randomUUID().toString().replace("-", "");
			}
		}
		return deviceId;
	}
	
	/**
	 * If MD5 is unavailable, a failure result is recorded and null is returned.
	 */
	private String computeHash(String deviceId) {
		MessageDigest digester = null;
		try {
			digester = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			result = new DownloadResult(true, false, "Your device is not supported. We are sorry.");
			return null;
		}
		digester.update(("SALT_PART_1" + providedKey + "SALT_PART_2" + deviceId + "SALT_PART_3").getBytes());
		byte[] digest = digester.digest();
		
		BigInteger bigInt = new BigInteger(1, digest);
		// Pads the hex to two digits per byte: 16 bytes give the format %032x, so leading zero
		// bytes survive.
		String hash = String.format("%0" + (digest.length << 1) + "x", bigInt);
		
		Log.d("KeyModule", "deviceId=" + deviceId);
		Log.d("KeyModule", "Hash=" + hash);
		
		return hash;
	}
	
	/**
	 * Returns only the first reply line, or null when the body is empty. Connecting and reading
	 * each time out after five seconds, and any I/O error becomes a failure result.
	 */
	private String sendVerificationToServer(String deviceId, String hash) {
		String appName = "scaryVideoMaker";
		
		BufferedReader in = null;
		try {
			final String requestUrl = String.format("http://keyserver.example/KluczeMobile/index.php?n=%s&k=%s&i=%s&h=%s", appName, providedKey, deviceId, hash);
			
			final URL url = new URL(requestUrl);
			final URLConnection fc = url.openConnection();

			fc.setConnectTimeout(5000);
			fc.setReadTimeout(5000);
			fc.connect();

			in = new BufferedReader(new InputStreamReader(fc.getInputStream()));
			return in.readLine();
		} catch (IOException e1) {
			result = new DownloadResult(true, false, "Could not connect with server. Check your Internet connection.");
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
	
	/**
	 * Maps the trimmed, lower-cased reply to a result. error and nokey fail with their own
	 * messages, ok|all unlocks everything, and ok| followed by comma-separated ids unlocks just
	 * those, e.g. ok|3, 7,x saves 3 and 7 and logs x. Anything else counts as no response.
	 */
	private void parseResponse(String response) {
		if (response == null) {
			result = new DownloadResult(true, false, "Server didn't respond. Try again later or contact us if problem persists.");
			return;
		}
		response = response.trim().toLowerCase();
		if (response.equals("error")) {
			result = new DownloadResult(true, false, "We are unable to verify your key. Please contact us.");
		} else if (response.equals("nokey")) {
			result = new DownloadResult(true, false, "Your key is incorrect or inactive.");
		} else {
			String[] responseParts = response.split("\\|");
			if (responseParts.length == 2 && responseParts[0].equals("ok")) {
				
				if (responseParts[1].equals("all")) {
					Consts.setAllEffectsBought(context, true);
					
					result = new DownloadResult(true, true, null);
					result.setMessage("All effects are now unlocked!");
				} else {
					String[] effectsList = responseParts[1].split(",");
					List<Integer> effectIds = new ArrayList<Integer>();
					for (String effect : effectsList) {
						try {
							effectIds.add(Integer.valueOf(effect.trim()));
						} catch (NumberFormatException e) {
							Log.d("KeyModule", "Invalid effectId: " + effect);
						}
					}
					Consts.saveUnlockedEffects(context, effectIds);
					
					result = new DownloadResult(true, true, null);
					result.setMessage("Some effects have been unlocked!");
				}
			} else {
				result = new DownloadResult(true, false, "Server didn't respond. Try again later or contact us if problem persists.");
			}
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		String deviceId = getDeviceId();
		String hash = computeHash(deviceId);
		
		// A result set by this point can only be a failure, so the request is skipped.
		if (result != null) {
			return null;
		}
		
		String response = sendVerificationToServer(deviceId, hash);
		if (result != null) {
			return null;
		}
		
		parseResponse(response);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void params) {
		// With no listener, the result is kept for setListener to deliver later; once delivered,
		// both fields are cleared so it is not delivered twice.
		if (listener != null) {
			listener.onResult(result);
			
			result = null;
			listener = null;
		}
	}
}
