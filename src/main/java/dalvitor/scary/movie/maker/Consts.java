/*
 * Holds the app's shared static state: video size, the selected id, a fixed table of effects keyed
 * by id, and purchase and unlock flags persisted in SharedPreferences. The all-effects flag and
 * the unlocked-id list are read from storage once and then cached in static fields, so writes made
 * through the setters here keep cache and storage in step. Path helpers build effect asset
 * locations under internal storage and movie locations under app-specific external storage.
 */
package dalvitor.scary.movie.maker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Consts {

	public static int videoWidth = 320;
	public static int videoHeight = 240;

	public static long selectedId = -1;
	/**
	 * LinkedHashMap keeps insertion order, so iterating values yields the effects as put below
	 * (20, 22, 28, 30); each key equals the effect's first constructor argument.
	 */
	public static final LinkedHashMap<Integer, Effect> effects = new LinkedHashMap<Integer, Effect>();
	
	static {
		effects.put(20, (new Effect(20, "Undeath", R.drawable.e20, R.drawable.e20b, 200, "", 17433783, true, "horror", new Effect.FrameRange(1, 200, 0))));
		effects.put(22, (new Effect(22, "Scull", R.drawable.e22, R.drawable.e22b, 77, "", 4586378, true, "horror", new Effect.FrameRange(1, 77, 0))));
		effects.put(28, (new Effect(28, "Volfman", R.drawable.e28, R.drawable.e28b, 58, "", 9593319, true, "horror", new Effect.FrameRange(1, 58, 0))));
		effects.put(30, (new Effect(30, "Walking Undeath", R.drawable.e30, R.drawable.e30b, 404, "", 11344122, true, "horror", new Effect.FrameRange(1, 404, 0))));
	}

	public static final List<Integer> freeEffects = Arrays.asList(15);

	private static Boolean allEffectsBought;

	/**
	 * A null field means the preference has not been read yet; after the first call the cached
	 * value is returned without touching storage again.
	 */
	public static boolean isAllEffectsBought(Context context) {
		if (allEffectsBought == null) {
			SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			allEffectsBought = prefs.getBoolean("all_effects_bought", false);
		}
		return allEffectsBought.booleanValue();
	}

	public static void setAllEffectsBought(Context context, boolean bought) {
		SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("all_effects_bought", bought);
		// commit writes synchronously, so the flag is on disk before the cached value changes.
		edit.commit();
		allEffectsBought = bought;
	}

	/**
	 * Linear scan by file name; only the first match is stored and flagged, and a name with no
	 * match writes nothing.
	 */
	public static void setEffectBought(Context context, String effectFileName, boolean bought) {
		for (Effect e : effects.values()) {
			if (effectFileName.equals(e.getFileName())) {
				SharedPreferences.Editor edit = context.getSharedPreferences("bought_effects_preferences", Context.MODE_PRIVATE).edit();
				edit.putBoolean(e.getFileName(), bought);
				edit.commit();
				e.setUnlocked(bought);
				break;
			}
		}
	}

	/**
	 * Reads storage on every call rather than the Effect's own unlocked flag, defaulting to false
	 * when the key is absent.
	 */
	public static boolean isEffectBought(Context context, Effect e) {
		return context.getSharedPreferences("bought_effects_preferences", Context.MODE_PRIVATE).getBoolean(e.getFileName(), false);
	}

	public static boolean isUserLikedApp(Context context) {
		SharedPreferences sp = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		return sp.getBoolean("user_liked_app", false);
	}

	private static List<Integer> unlockedEffects;

	public static List<Integer> getUnlockedEffects(Context context) {
		if (unlockedEffects == null) {
			unlockedEffects = new ArrayList<Integer>();
			// Unlocked effects are stored as entries whose key is the effect id and whose value is the same id
			Map<String, ?> all = context.getSharedPreferences("unlocked_effects_preferences", Context.MODE_PRIVATE).getAll();
			// For example key "5" with value 5 is added, while key "5" with value 6 is skipped; a
			// non-numeric key or non-Integer value throws and is only logged.
			for (Map.Entry<String, ?> entry : all.entrySet()) {
				try {
					int effectId = Integer.valueOf(entry.getKey());
					int value = (Integer)entry.getValue();
					if(effectId == value){
						unlockedEffects.add(effectId);
					}
				} catch (Exception ex) {
					Log.d("Consts", "Unlocked effect parse error");
				}
			}
		}
		return unlockedEffects;
	}

	public static void saveUnlockedEffects(Context context, List<Integer> effects) {
		SharedPreferences.Editor sp = context.getSharedPreferences("unlocked_effects_preferences", Context.MODE_PRIVATE).edit();
		for (Integer id : effects) {
			sp.putInt(String.valueOf(id), id);
		}
		sp.commit();
		// Going through the getter loads the cache from storage first if needed, so the appended
		// ids join the stored ones instead of replacing them.
		getUnlockedEffects(context).addAll(effects);
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/**
		 * Maps an int code by ordinal position: 0 gives RESULT_OK, 4 gives
		 * RESULT_ITEM_UNAVAILABLE, and -1 or 7 fall back to RESULT_ERROR.
		 */
		public static ResponseCode fromOrdinal(int responseCode) {
			ResponseCode[] values = values();
			if (responseCode < 0 || responseCode >= values.length) {
				return RESULT_ERROR;
			}

			return values[responseCode];
		}
	}

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/**
		 * 2 gives REFUNDED; any out-of-range value such as -1 or 3 is treated as CANCELED.
		 */
		public static PurchaseState fromOrdinal(int i) {
			PurchaseState[] values = values();
			if (i < 0 || i >= values.length) {
				return CANCELED;
			}

			return values[i];
		}
	}

	public static final List<NameValue> quotes = Arrays.asList(
			new NameValue("Ala ma kota, a kot ma problem ze skalowaniem SeekBarow...", "Marek W."),
			new NameValue("Raz dwa trzy, dzisiaj flasha nie masz Ty!", "Angry Developer"),
			new NameValue("Komu flash komu, bo ide do domu!", "Sony Xperia"));

	private static File getInternalDir(Context context) {
		return context.getFilesDir();
	}

	/**
	 * For id 20 this is <filesDir>/expl20, and the zip from getExplosionZipFile sits beside it as
	 * expl20.zip.
	 */
	public static File getExplosionDir(Context context, int effectId) {
		return new File(Consts.getInternalDir(context), "expl" + effectId);
	}

	public static File getExplosionSoundFile(Context context, int effectId) {
		return new File(Consts.getExplosionDir(context, effectId), "sound.m4a");
	}

	public static File getExplosionZipFile(Context context, int effectId) {
		return new File(Consts.getInternalDir(context), "expl" + effectId + ".zip");
	}

	/**
	 * For id 3 this gives ".../expl3/expl_%02d.png", so frame 7 formats to expl_07.png.
	 */
	public static String getExplosionFramePattern(Context context, int effectId) {
		return Consts.getExplosionDir(context, effectId).getAbsolutePath() + File.separator + "expl_%02d.png";
	}

	public static File getLoopedAudioFile(Context context) {
		return new File(Consts.getInternalDir(context), "loopedEffectAudio.m4a");
	}

	private static File getExternalDir(Context context) {
		// This is app-specific external storage; Android returns null here when that storage is
		// not available.
		return context.getExternalFilesDir(null);
	}

	public static File getRecordedMovieFile(Context context) {
		return new File(getExternalDir(context), "recordedMovie.mp4");
	}

	public static File getMovieDir(Context context) {
		return new File(getExternalDir(context), "movie");
	}

	public static File getExtraMovieFile(Context context) {
		return new File(getExternalDir(context), "extraMovie.mp4");
	}

	/**
	 * mkdirs runs on each call and its result is ignored, so the returned directory may not exist
	 * if creation failed.
	 */
	public static File getThumbsDir(Context context) {
		File d = new File(getExternalDir(context), "Thumbs");
		d.mkdirs();
		return d;
	}

	public static File getAppDir() {
		// Unlike the other helpers, this resolves under the shared external storage root rather
		// than an app-specific directory.
		File d = new File(Environment.getExternalStorageDirectory(), "ScaryVideoMaker");
		d.mkdirs();
		return d;
	}
	
	public static File getAppFilesDir(Context context) {
		return context.getFilesDir();
	}
}
