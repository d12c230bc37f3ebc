/*
 * Extends an effect's frames by writing a shell script of symlinks that repeat its loop range,
 * then running that script in the effect folder. The last prepared frame number is recorded per
 * effect id in private preferences, so later calls only do work when more frames are needed. A
 * transparent placeholder frame can also be written from a raw resource.
 */
package dalvitor.scary.movie.maker;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class EffectPreparer {

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("effects", Context.MODE_PRIVATE);
	} 

	public static int getPreparedFrames(Context context, Effect effect) {
		return getPrefs(context).getInt(String.valueOf(effect.getId()), 0);
	}

	private static void setPreparedFrames(Context context, Effect effect, int frames) {
		getPrefs(context).edit().putInt(String.valueOf(effect.getId()), frames).commit();
	}

	public static boolean prepareEffect(Context context, Effect effect, int maxRepeatCount) {
		boolean success = true;
		Effect.FrameRange range = effect.getFrameRange();
		// Example: range 10..14, max 3 and maxRepeatCount 5 give 3 repeats of 4 frames, so 12 new
		// frames; with frameCount 100 the last frame is 112.
		int repeatCount = Math.min(range.max, maxRepeatCount);
		int rangeLen = range.getLength();
		int repeatedFrameCount = repeatCount * rangeLen;
		int lastNewFrameNumber = effect.getFrameCount() + repeatedFrameCount;
		
		Log.i("test", "maxRepeatLoopsCount=" + maxRepeatCount);
        Log.i("test", "lastFrameToCreateNumber=" + lastNewFrameNumber);
        Log.i("test", "lastPreparedFrameNumber=" + getPreparedFrames(context, effect));
					
		if (lastNewFrameNumber > getPreparedFrames(context, effect)) {
			File effectFolder = Consts.getExplosionDir(context, effect.getId());
			File scriptFile = new File(effectFolder, "script.sh");
			Process process = null;
			try {
				scriptFile.delete();
				BufferedWriter w = new BufferedWriter(new FileWriter(scriptFile));
				// repeated frames are symlinks to the frames of the loop range
				for (int i = 0; i < repeatedFrameCount; i++) {
					// Cycles through the range: with first 10, rangeLen 4 and frameCount 100, i=5
					// links expl_106.png to expl_11.png. When rangeLen is 0 the loop never runs,
					// so the modulo never divides by zero.
					w.write(String.format(Locale.US, "ln -s expl_%d.png expl_%d.png",
							range.first + i % rangeLen , effect.getFrameCount() + 1 + i));
					w.newLine();
				}
				w.flush();
				try {
					w.close(); 
				} catch (Exception e) {
				}
				// Working directory is effectFolder so the script's relative names resolve there;
				// waitFor blocks the calling thread until the shell exits.
				process = Runtime.getRuntime().exec(new String[]{"sh", "script.sh"}, null, effectFolder);
				process.waitFor();
				success = process.exitValue() == 0;
				process.destroy();
			} catch (Exception e) {
				Log.e("EditorTask", "prepare effect exception", e);
				success = false;
			}
			if (success) {
				// Recorded only on success, so a failed run is redone on the next call.
				setPreparedFrames(context, effect, lastNewFrameNumber);
			}
		}
		return success;
	}

	
	/**
	 * Overwrites expl_<frame>.png in the effect folder and returns it, or null on any error.
	 */
	public static File copyTransparentFrame(Context context, Effect effect, int frame) {
		File file = new File(Consts.getExplosionDir(context, effect.getId()), "expl_" + frame + ".png");
		byte[] buffer = new byte[10240];
		InputStream input = null;
		OutputStream output = null;
		try {
			input = context.getResources().openRawResource(R.drawable.transparent_frame);
			output = new FileOutputStream(file);
			int size;
			while ((size = input.read(buffer)) > 0) {
				output.write(buffer, 0, size);
			}
			return file;
		} catch (Exception e) {
			Log.e("EffectPreparer", "Exception while copying transparent frame", e);
			return null;
		} finally {
			try  {
				input.close();
			} catch (Exception e) { }
			try {
				output.close();
			} catch (Exception e) { }
		}
	}
	


}
