/*
 * Copies a bundled movie out of the assets, re-encodes it with FFmpegManager to a requested size,
 * frame rate and bit rate, and records success in a preferences flag. getConvertedMovieIfMatches
 * reuses the converted file only when that flag is set and a probe reports the same dimensions.
 * Encoding progress parsed from FFmpeg output is turned into a 0..1 ratio of the movie duration
 * for the caller's listener.
 */
package dalvitor.scary.movie.maker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExtraMovieCreator {

	public static interface ProgressListener {
		void onProgress(float doneRatio, float total);
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("extraMoviePreferences", Context.MODE_PRIVATE);
	}

	private static boolean isConverted(Context context) {
		return getPrefs(context).getBoolean("extraMovieConverted", false);
	}

	private static void setConverted(Context context, boolean converted) {
		getPrefs(context).edit().putBoolean("extraMovieConverted", converted).commit();
	}

	public static File getConvertedMovieIfMatches(Context context, Point effectsDimen) {
		// The flag is cleared when each conversion starts and set only after a successful encode,
		// so a failed or interrupted run is never reused.
		if (!isConverted(context)) {
			return null;
		}
		try {
			File convertedFile = getConvertedFile(context);
			FFmpegManager.VideoInfo info = probeMovie(context, convertedFile);
			// A failed probe yields null, and the exception from reading its size is caught below,
			// so the answer is null too.
			return info.size.equals(effectsDimen) ? convertedFile : null;
		} catch (Throwable e) {
			return null;
		}		
	}

	private static File getConvertedFile(Context context) {
		return new File(Consts.getAppFilesDir(context), "convertedExtraMovie.mp4");
	}

	public static File createExtraMovie(Context context, Point videoSize, float frameRate, int bitRate, final ProgressListener listener) {
		File convertedFile = null;
		float movieDuration;
		setConverted(context, false);
		File extraMovieFile = copyExtraMovieFromAssets(context);
		if (extraMovieFile == null) {
			return null;
		} 
		convertedFile = getConvertedFile(context);
		// fall back to probing with FFmpeg when the metadata can't be read
		try {
			movieDuration = getDuration(extraMovieFile);
		} catch (Exception e) {	
			FFmpegManager.VideoInfo videoInfo = probeMovie(context, extraMovieFile);
			// If both readings fail the duration is 1 second, so progress saturates after one
			// second of encoded time.
			movieDuration = videoInfo != null && videoInfo.duration != null ? videoInfo.duration : 1.0f;
		}
		final float duration = movieDuration;
		FFmpegManager.CommandResult ffmpegResult = 
				FFmpegManager.encodeVideo(context, extraMovieFile.getAbsolutePath(), convertedFile.getAbsolutePath(), videoSize, frameRate, bitRate, 
					FFmpegManager.createProgressParser(new FFmpegManager.ProgressListener() {

						@Override
						public void onProgress(float timeDone, float lastTimeSec) {
							// Example: duration 12.5 s and timeDone 10 give 0.8; timeDone 14 is
							// clamped to 1.
							float progress = Math.min(1, timeDone / duration);
							if(listener != null) listener.onProgress(progress, duration);
						}

					}));
		Log.i("createExtraMovie", "convertResult=" + ffmpegResult.getResult());
		if (ffmpegResult.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
			// Partial output is removed and null returned, leaving the flag false.
			convertedFile.delete();
			convertedFile = null;
			Log.e("createExtraMovie", "convertError=" + ffmpegResult.log);
		} else {
			setConverted(context, true);
		}
		return convertedFile;
	}

	private static FFmpegManager.VideoInfo probeMovie(Context context, File file) {
		FFmpegManager.CommandResult res = FFmpegManager.probe(context, file.getAbsolutePath());
		// Null unless the probe succeeded; otherwise its data is cast to VideoInfo.
		return res.getResult() == FFmpegManager.FFmpegResult.SUCCESS ? (FFmpegManager.VideoInfo) res.getData() : null;
	}

	private static float getDuration(File file) throws IOException {
		MediaMetadataRetriever m = new MediaMetadataRetriever();
		try {
			m.setDataSource(file.getAbsolutePath());
			int durationMs = Integer.parseInt(
				   m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			// Milliseconds to seconds: 12500 gives 12.5.
			return durationMs / 1000.0f;
		} finally {
			// Released in finally so the retriever is freed even when parsing throws.
			m.release();
		}
	}

	private static File copyExtraMovieFromAssets(Context context) {
		byte[] buffer = new byte[10240];
		InputStream input = null;
		OutputStream output = null;
		boolean success;
		try {
			input = context.getAssets().open("extraMovie.mp4");
			output = new FileOutputStream(Consts.getExtraMovieFile(context).getAbsolutePath());
			int size;
			while ((size = input.read(buffer)) != -1) {
				output.write(buffer, 0, size);
			}
			output.flush();
			success = true;
		} catch (Exception e) {
			success = false;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {}
			}
		}
		// Null if opening, reading or writing failed.
		return success ? Consts.getExtraMovieFile(context) : null;
	}

	
}
