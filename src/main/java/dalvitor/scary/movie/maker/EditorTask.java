/*
 * Renders the selected clip with an effect overlay into a timestamped mp4 in the app directory on
 * a background thread, then saves a thumbnail and asks the media scanner to index the video, or
 * deletes the output if rendering failed. renderVideo splits the video into equal time parts and
 * starts one FFmpeg overlay thread per part. While those run, it builds an extra movie and a
 * looped effect audio track on the task thread, then joins the threads and concatenates the parts
 * with the mixed audio. The overlay threads, the listeners and the task thread share result,
 * error, the progress fractions and partProgress. An exit code 9 counter kept in SharedPreferences
 * across runs caps later thread counts and decides whether a crash report is sent.
 */
package dalvitor.scary.movie.maker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import dalvitor.scary.movie.maker.FFmpegManager.CommandResult;
import dalvitor.scary.movie.maker.FFmpegManager.FFmpegResult;
import dalvitor.scary.movie.maker.FFmpegManager.ProgressListener;
import dalvitor.scary.movie.maker.FFmpegManager.Transpose;

public class EditorTask extends AsyncTask<Void, Integer, Void> {

	/**
	 * Bounding box the output is scaled into while keeping aspect ratio; for example 720x1280
	 * gives ratio min(1.33, 0.42) = 0.421875 and becomes 303x540.
	 */
	public static final Point MAX_SIZE = new Point(960, 540);

	/**
	 * Guards only the first-error slot in recordError; the overlay threads use a separate local
	 * lock for the exit code 9 counter.
	 */
	private final Object lock = new Object();

	FrameChooser frameChooser = null;

	/**
	 * Fixed scale of published progress values; onProgressUpdate rescales them to the bar's own
	 * maximum.
	 */
	private final int progressMax = 1000;
	private ProgressBar progressBar;
	/**
	 * Written from overlay threads, their uncaught-exception handlers and the task thread; the
	 * shown code only ever moves it from SUCCESS to NOT_ENOUGH_MEMORY.
	 */
	Result result = Result.SUCCESS;
	private int progress = 0;
	private final int startMs;
	private final int endMs;
	private final Point videoSize;
	private final int rotation;
	private File tempDir;
	private File outputFile;
	private File thumbFile;
	/**
	 * Set when an FFmpeg log reports a full device; it suppresses the crash report in
	 * onPostExecute.
	 */
	private boolean noSpaceLeft = false;
	/**
	 * Lets only the first part that fails with exit code 9 in this run bump the persistent
	 * occurrence counter.
	 */
	boolean exitCode9Hit = false;
	/**
	 * Completion fraction of each overlay part, keyed by part index; averageProgress still locks
	 * the map while iterating its values.
	 */
	final Map<Integer, Float> partProgress = Collections
			.synchronizedMap(new HashMap<Integer, Float>());
	private float extraMovieProgress;
	private float concatProgress;
	/**
	 * Stays 0 when an existing converted extra movie is reused, because only the creation listener
	 * writes it.
	 */
	private float extraMovieTotalSec;
	private int threadsNum;
	private Thread[] threads;
	private float effectWeight;
	private float extraMovieWeight;
	private float concatWeight;
	/**
	 * Collects key/value diagnostics that onPostExecute sends together with the first recorded
	 * error.
	 */
	final CrashDataReporter debugLog = new CrashDataReporter("\nCUSTOMDATA_");

	Effect effect;
	final File sourceFile;
	/**
	 * First failure seen by any thread; later failures are dropped by recordError.
	 */
	private Throwable error;

	public EditorTask(FrameChooser frameChooser, ProgressBar progressBar,
			File sourceFile, int startMs, int endMs, Effect effect, Point size,
			int rotation) {
		super();
		this.progressBar = progressBar;
		this.startMs = startMs;
		this.endMs = endMs;
		this.effect = effect;
		this.frameChooser = frameChooser;
		this.sourceFile = sourceFile;
		this.videoSize = size;
		// Keeps non-negative rotations in 0..359 so the transpose checks in renderVideo can
		// compare against 0, 180 and 270.
		this.rotation = rotation % 360;
		// Creating a task empties the shared temp directory, so leftover part files from an
		// earlier run are removed here.
		tempDir = createVideosDir();

		// Video and thumbnail share one timestamp so their names pair up; the timestamp has
		// one-second resolution, so two tasks started in the same second get the same names.
		String timestamp = timestamp();
		outputFile = new File(Consts.getAppDir(), "video_" + timestamp + ".mp4");
		thumbFile = new File(Consts.getThumbsDir(frameChooser), "video_"
				+ timestamp + ".jpg");

	}

	/**
	 * Uses dots instead of colons in the time so the string can sit in a file name; Locale.US
	 * keeps ASCII digits.
	 */
	private String timestamp() {
		Date date = new Date();
		return new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss",
				Locale.US).format(date);
	}

	void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	private File createVideosDir() {
		File tempDir = new File(Consts.getAppFilesDir(frameChooser), "videos");
		tempDir.mkdirs();
		clearDirectory(tempDir);
		return tempDir;
	}

	/**
	 * Not recursive: a subdirectory that is not empty fails to delete and stays in place.
	 */
	private void clearDirectory(File dir) {
		for (File f : dir.listFiles())
			f.delete();
	}

	private SharedPreferences getProcessingPrefs() {
		return frameChooser.getSharedPreferences(
				"processingPreferences", Context.MODE_PRIVATE);
	}

	private boolean isExitCode9() {
		return getProcessingPrefs().getBoolean("ffmpegExitCode9", false);
	}

	private boolean setExitCode9(boolean val) {
		return getProcessingPrefs().edit().putBoolean("ffmpegExitCode9", val)
				.commit();
	}

	private int getExitCode9Occurrences() {
		return getProcessingPrefs().getInt("ffmpegExitCode9Occurrences", 0);
	}

	/**
	 * Read-then-write without locking; the overlay threads call it under a lock and the
	 * exitCode9Hit guard so concurrent failures count once.
	 */
	final boolean incrementExitCode9Occurrences() {
		int ocu = getExitCode9Occurrences();
		return getProcessingPrefs().edit()
				.putInt("ffmpegExitCode9Occurrences", ocu + 1).commit();
	}

	/**
	 * Turns a pending exit code 9 flag into one more counted occurrence and clears the flag,
	 * before computeThreadCount reads the count.
	 */
	private void handleExitCode9() {
		if (isExitCode9()) {
			incrementExitCode9Occurrences();
			setExitCode9(false);
		}
	}

	private void checkNoSpaceError(String log) {
		if (log != null && log.contains("No space left on device"))
			noSpaceLeft = true;
	}

	private void recordError(Throwable e) {
		synchronized (lock) {
			if (error == null)
				error = e;
		}
	}

	/**
	 * A thumbnail failure is not fatal: saveThumbnail returns null on an exception and false when
	 * JPEG compression fails, and either case falls back to the bundled default image.
	 */
	protected Void doInBackground(Void... params) {
		renderVideo();

		if (result == Result.SUCCESS) {
			Boolean result = saveThumbnail(outputFile, thumbFile);
			if (result == null || !result)
				copyDefaultThumb(thumbFile);

			Intent intent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(outputFile));
			frameChooser.sendBroadcast(intent);
		} else {
			outputFile.delete();
		}
		
		return null;
	}

	/**
	 * Every failure path, including an Error such as running out of memory, ends as
	 * NOT_ENOUGH_MEMORY with the first throwable kept in error.
	 */
	private void renderVideo() {
		long allStart = System.nanoTime();
		handleExitCode9();

		final float totalSec, effectSec, videoDuration;
		try {
			Log.i("test", "prepareEffect start");
			// enough effect bitmaps for the selected part, at most 7500 frames
			int frames = (int) Math.min(7500f, ((endMs - startMs) * 21f / 1000));
			// For example, 10 s gives 210 frames, and with a frame range length of 30 that is 210
			// / 30 + 1 = 8 repeats.
			int maxRepeatCount = frames / effect.getFrameRange().getLength() + 1; 
			EffectPreparer.prepareEffect(frameChooser, effect, maxRepeatCount);
			Log.i("test", "prepareEffect end");

			// Must match the 21 frames per second used above to size the prepared effect frames.
			final float fps = 21;
			String effectAudioFile = Consts.getExplosionSoundFile(
					frameChooser, effect.getId()).getAbsolutePath();
			String effectPattern = Consts.getExplosionFramePattern(
					frameChooser, effect.getId());

			totalSec = (float) endMs / 1000;
			effectSec = (float) startMs / 1000;
			// Premium effects cut the video where the effect frames run out; for example a start
			// of 2 s, 42 frames, max 2 and last-first 21 gives 2 + (42 + 42) / 21 = 6 s, capped at
			// the end time.
			if (effect.isPremium()) {
				Effect.FrameRange r = effect.getFrameRange();
				videoDuration = Math.min(
						totalSec,
						effectSec
								+ (effect.getFrameCount() + r.max
										* (r.last - r.first)) / fps);

			} else
				videoDuration = totalSec;

			debugLog.addValue("effectStartTimeSec", effectSec);
			debugLog.addValue("videoDuration", totalSec);
			debugLog.addValue("cuttedVideoDuration", videoDuration);

			FFmpegResult installInfo = FFmpegManager
					.ensureInstalled(frameChooser);
			debugLog.addValue("installInfo", installInfo);
			// Returns before any thread starts, so doInBackground deletes the output and nothing
			// is joined.
			if (installInfo != FFmpegResult.SUCCESS) {
				Log.e("install", "" + installInfo);
				result = Result.NOT_ENOUGH_MEMORY;
				return;
			}

			// Scales down only, never up; for example 1920x1080 gives ratio 0.5 and 960x540, while
			// 640x360 stays unchanged.
			Point size = new Point(videoSize);
			float ratio = Math.min((float) MAX_SIZE.x / videoSize.x,
					(float) MAX_SIZE.y / videoSize.y);
			if (ratio < 1)
				size.set((int) (videoSize.x * ratio), (int) (videoSize.y * ratio));

			boolean landscape = size.x > size.y;

			Transpose transpose = Transpose.NONE;
			Transpose prePadTranspose = Transpose.NONE;

			// Landscape rotated 180 or 270 uses CLOCK for both transposes; portrait uses CLOCK for
			// rotations 90 and 180 and CCLOCK for 0 and 270 before padding, with no second
			// transpose.
			if (landscape) {
				if (rotation >= 180) {
					prePadTranspose = Transpose.CLOCK;
					transpose = Transpose.CLOCK;
				}
			}
			// portrait
			else {
				if (rotation != 0 && rotation != 270)
					prePadTranspose = Transpose.CLOCK;
				else
					prePadTranspose = Transpose.CCLOCK;
			}

			// A null result means the extra movie must be converted here, which raises the space
			// estimate and gives the conversion a share of the progress weights.
			File extraMovie = ExtraMovieCreator.getConvertedMovieIfMatches(
					frameChooser, size);
			debugLog.addValue("getConvertedExtraMovie", extraMovie);

			computeWeights(videoDuration, extraMovie == null);
			threadsNum = computeThreadCount(videoDuration, extraMovie == null);
			// Hard cap of three overlay threads on top of the limits in computeThreadCount.
			threadsNum = Math.min(3, threadsNum);
			debugLog.addValue("threadsNum", threadsNum);
			threads = new Thread[threadsNum];
			// Overlay threads start before the extra movie and the audio loop are built, so the
			// overlays run while those two are built.
			startOverlayThreads(effectSec, effectPattern, videoDuration,
					totalSec, size, prePadTranspose, transpose, fps,
					Math.max(effect.getFrameCount(),
							EffectPreparer.getPreparedFrames(frameChooser, effect)));

			long extraMovieStart = System.nanoTime();
			if (extraMovie == null) {
				// Runs on the task thread while the overlay threads work; its listener reports a
				// done ratio and total duration, the latter later used for concat progress.
				extraMovie = ExtraMovieCreator.createExtraMovie(frameChooser,
						size, fps, 2500, new ExtraMovieCreator.ProgressListener() {
							@Override
							public void onProgress(float doneRatio,
									float totalDuration) {
								extraMovieTotalSec = totalDuration;
								extraMovieProgress = doneRatio;
								publishCombinedProgress();
							}
						});
				debugLog.addValue("convertExtraMovie", extraMovie);
			}
			long extraMovieTime = System.nanoTime() - extraMovieStart;
			Log.e("time", "extraMovieTime=" + (extraMovieTime / 1000000));

			// Audio must cover from the effect start to the end time; if the loop cannot be built,
			// the single effect audio file is used as it is.
			float concatAudioDuration = totalSec - effectSec;
			File effectAudioLoop = concatAudio(effectAudioFile,
					concatAudioDuration);
			if (effectAudioLoop != null)
				effectAudioFile = effectAudioLoop.getAbsolutePath();

			// Part files and the result field are written by the threads, so all threads must
			// finish before the result is checked or the parts are concatenated.
			for (Thread thread : threads) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					Log.e("EditorTask", "Thread interrupted", e);
				}
			}

			// Concatenation runs only when no overlay thread has marked a failure.
			if (result == Result.SUCCESS) {
				File listFile = writeConcatList(extraMovie);

				long concatStart = System.nanoTime();
				// Concat progress is measured against the rendered parts plus the extra movie
				// length, which is 0 when a converted movie was reused.
				float progressDuration = videoDuration
						+ extraMovieTotalSec;
				CommandResult concatResult = FFmpegManager.addAudio(
						frameChooser, listFile, sourceFile.getAbsolutePath(),
						effectAudioFile, 2.0F, effectSec, outputFile.getAbsolutePath(),
						FFmpegManager.createProgressParser(new ProgressListener() {
							@Override
							public void onProgress(float seconds,
									float lastTimeSec) {
								concatProgress = seconds / progressDuration;
								publishCombinedProgress();
							}
						}));
				long concatTime = System.nanoTime() - concatStart;
				Log.e("time", "concatTime=" + (concatTime / 1000000));
				Log.i("concat", "concatResult=" + concatResult.getResult());
				debugLog.addValue("concatInfo", concatResult);
				if (concatResult.getResult() != FFmpegResult.SUCCESS) {
					Log.e("concat", "concat error, log=" + concatResult.log);
					result = Result.NOT_ENOUGH_MEMORY;
					checkNoSpaceError(concatResult.log);
					recordError(new ConcatException(concatResult.exitCode));
				}

				// Part files are removed whether or not concatenation succeeded.
				clearDirectory(tempDir);
				if (listFile != null)
					listFile.delete();
			}

			if (effectAudioLoop != null)
				effectAudioLoop.delete();
			// Fills the bar at the end of both the success path and the concat-failure path.
			publishProgress(progressMax, progressMax);

		} catch (Throwable e) {
			result = Result.NOT_ENOUGH_MEMORY;
			recordError(e);
		}

		long time = System.nanoTime() - allStart;
		Log.i("EditorTask", "processing time=" + (time / 1000000) + " ms");
	}

	/**
	 * How much threads should be used for overlaying.
	 * 
	 * @return number of threads according to device CPU cores number, free
	 *         space and possibly configuration of the device which crashed
	 *         while using full number of available cores.
	 */
	private int computeThreadCount(float videoDuration, boolean convertExtraMovie) {
		long neededSpace = estimateNeededSpace(videoDuration,
				convertExtraMovie);
		debugLog.addValue("neededSpace", neededSpace);
		long spaceAvailable = DeviceUtils.getAvailableSpace(Consts
				.getAppFilesDir(frameChooser));
		debugLog.addValue("spaceAvailable", spaceAvailable);
		int threadsNum = DeviceUtils.getCoreCount();
		debugLog.addValue("cores", threadsNum);

		// Not enough free space or a video under one second forces a single thread and a single
		// part.
		if (neededSpace > spaceAvailable || videoDuration < 1)
			return 1;

		// Falls back to two threads when the core count is unknown or not positive.
		if (threadsNum <= 0)
			threadsNum = 2;

		// Any earlier exit code 9 limits later runs to two threads.
		if (getExitCode9Occurrences() > 0)
			threadsNum = Math.min(threadsNum, 2);

		return threadsNum;
	}

	private void startOverlayThreads(final float effectSec,
			final String effectPattern, final float videoDuration,
			final float totalSec, final Point size,
			final Transpose prePadTranspose, final Transpose transpose,
			final float fps, final int preparedFrames) {

		// Splits the rendered duration evenly; for example 9 s over 3 threads gives 3 s parts
		// starting at 0, 3 and 6 s.
		final float durationPerPart = videoDuration / threadsNum;
		// Created once before the loop, so every thread of this call shares it when updating the
		// exit code 9 counter.
		final Object lock = new Object();

		for (int i = 0; i < threadsNum; i++) {
			final int partIndex = i;
			final float segmentStartSec = partIndex * durationPerPart;
			// One-based effect frame where this part begins; for example an effect start of 2 s at
			// 21 fps gives frame 1 for the part at 0 s and floor(1 * 21) + 1 = 22 for the part at
			// 3 s.
			final int offset = Math.max(0, (int) Math.floor((segmentStartSec - effectSec) * fps)) + 1;
			
			// Delay before the effect begins inside this part; 2 s for the part at 0 s and 0 for
			// parts starting after the effect start.
			final float maxStartSec = Math.max(0, effectSec - segmentStartSec);
			final String outputFilePath = partFilePath(partIndex);

			final File frameToDelete;
			// When the part begins past the prepared frames, a transparent frame is copied at that
			// index, and the thread deletes it after rendering.
			if (offset > preparedFrames) {
				frameToDelete = EffectPreparer.copyTransparentFrame(
						frameChooser, effect, offset);
			} else {
				frameToDelete = null;
			}

			Runnable task = new Runnable() {

				@Override
				public void run() {
					long overlayStart = System.nanoTime();
					CommandResult overlayResult = FFmpegManager
							.renderEffectOverlay(
									frameChooser,
									sourceFile.getAbsolutePath(),
									segmentStartSec,
									durationPerPart,
									effectPattern,
									offset,
									fps,
									maxStartSec,
									size,
									prePadTranspose, transpose, effect
											.isPremium(), fps, outputFilePath,
									FFmpegManager
											.createProgressParser(new ProgressListener() {
												// Adds up the change since the last report, so
												// progress for the part grows by seconds minus
												// lastTimeSec on each call.
												private float progressSec = 0;

												@Override
												public void onProgress(
														float seconds,
														float lastTimeSec) {
													progressSec += seconds - lastTimeSec;
													partProgress
															.put(partIndex,
																	progressSec
																			/ durationPerPart);
													publishCombinedProgress();
												}
											}));
					
					if (frameToDelete != null)
						frameToDelete.delete();
					
					long overlayTime = System.nanoTime() - overlayStart;
					Log.e("time", "overlayingTime=" + (overlayTime / 1000000));
					Log.i("overlay",
							"overlayingResult=" + overlayResult.getResult());
					debugLog.addValue("overlayingPart" + partIndex,
							overlayResult);
					// Throwing after the bookkeeping sends the failure to the uncaught-exception
					// handler below, which records it as the error.
					if (overlayResult.getResult() != FFmpegResult.SUCCESS) {
						Log.e("overlay",
								"overlay error, log=" + overlayResult.log);
						result = Result.NOT_ENOUGH_MEMORY;
						checkNoSpaceError(overlayResult.log);
						if (overlayResult.exitCode == 9) {
							synchronized (lock) {
								if (!exitCode9Hit) {
									exitCode9Hit = true;
									incrementExitCode9Occurrences();
								}
							}
						}
						throw new OverlayingException(overlayResult.exitCode);
					}
				}
			};

			threads[partIndex] = new Thread(task);
			// Catches the OverlayingException above and any other throwable, logs the stack trace
			// per part and marks the run failed.
			threads[partIndex]
					.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
						@Override
						public void uncaughtException(Thread thread,
								Throwable e) {
							Log.e("EditorTask", "Thread exception", e);
							debugLog.addValue("overlayingThread" + partIndex,
									"Exception: " + stackTraceToString(e));
							result = Result.NOT_ENOUGH_MEMORY;
							recordError(e);
						}
					});
			threads[partIndex].start();
		}
	}

	private String stackTraceToString(Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		return trace.toString();
	}

	/**
	 * Part files are numbered by part index; writeConcatList lists them in the same order so the
	 * parts play in time order.
	 */
	private String partFilePath(int i) {
		return new File(tempDir, String.format(Locale.US, "video_%d.mp4", i)).getAbsolutePath();
	}

	/**
	 * Writes one concat-demuxer line per part, then the extra movie last; on an IOException it
	 * returns null and marks the run failed.
	 */
	private File writeConcatList(File extraMovie) {
		File listFile = new File(tempDir, "videosList.txt");
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(listFile));
			for (int i = 0; i < threadsNum; i++)
				out.write("file '" + partFilePath(i) + "'\n");
			if (extraMovie != null)
				out.write("file '" + extraMovie.getAbsolutePath() + "'\n");
			out.flush();

		} catch (IOException e) {
			Log.e("EditorTask", "making list file has failed", e);
			debugLog.addValue("createVideosPartsListFile",
					stackTraceToString(e));
			listFile = null;
			result = Result.NOT_ENOUGH_MEMORY;
		} finally {
			try {
				// Close failures are ignored, including the NullPointerException when the writer
				// never opened.
				out.close();
			} catch (Exception out_ex) {
			}
		}

		return listFile;
	}

	/**
	 * Repeats the effect audio enough times to cover the requested span; for example 7.5 s of 2 s
	 * audio needs ceil(3.75) = 4 copies. A second concat with the flag set to false is tried when
	 * the first fails, and null means neither succeeded.
	 */
	private File concatAudio(String effectAudioFile, float willBeTakenSec) {
		
		File effectAudioLoop = Consts.getLoopedAudioFile(frameChooser);

		File listFile = new File(effectAudioLoop.getParentFile(),
				"concatAudioList.txt");
		float effectAudioDuration;
		try {
			effectAudioDuration = getAudioDuration(effectAudioFile);
		} catch (Exception e) {
			Log.e("EditorTask", "Exception while getting effectAudioDuration", e);
			return null;
		}
		boolean created = writeAudioList(listFile, effectAudioFile,
				(int) Math.ceil(willBeTakenSec / effectAudioDuration));
		if (!created) {
			return null;
		}
		long concatAudioStart = System.nanoTime();
		FFmpegResult concatAudioResult = FFmpegManager.concatVideos(
				frameChooser, listFile, effectAudioLoop.getAbsolutePath(),
				true, null);
		Log.i("EditorTask", "concatAudioResult=" + concatAudioResult);
		if (concatAudioResult != FFmpegResult.SUCCESS) {
			concatAudioResult = FFmpegManager.concatVideos(frameChooser,
					listFile, effectAudioLoop.getAbsolutePath(), false, null);
			Log.i("EditorTask", "concatAudioResult=" + concatAudioResult);
		}

		long concatAudioTime = System.nanoTime() - concatAudioStart;
		Log.i("EditorTask", "concatAudioTime=" + (concatAudioTime / 1000000)
				+ " ms");
		listFile.delete();
		if (concatAudioResult != FFmpegResult.SUCCESS)
			effectAudioLoop = null;
		return effectAudioLoop;
	}

	private boolean writeAudioList(File listFile, String effectAudioFile,
			int count) {
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(listFile));
			for (int i = 0; i < count; i++)
				out.write("file '" + effectAudioFile + "'\n");
			out.flush();

		} catch (IOException e) {
			Log.e("EditorTask", "making effect audio list file has failed", e);
			return false;
		} finally {
			try {
				out.close();
			} catch (Exception out_ex) {
			}
		}
		return true;
	}

	/**
	 * The metadata duration is in milliseconds; a missing value makes parseInt throw, which
	 * concatAudio catches and treats as no loop.
	 */
	private float getAudioDuration(String audioFile) throws IOException {

		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(audioFile);
			String duration = mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

			return (float) Integer.parseInt(duration) / 1000;
		} finally {
			mmr.release();
		}

	}

	private Boolean saveThumbnail(File videoFile, File output) {

		FileOutputStream os = null;
		MediaMetadataRetriever mmr = null;
		try {
			os = new FileOutputStream(output);

			mmr = new MediaMetadataRetriever();
			mmr.setDataSource(videoFile.getAbsolutePath());
			// Without a time argument the retriever chooses the frame; a null bitmap throws here
			// and ends in the catch as null.
			Bitmap bm = mmr.getFrameAtTime();
			if (!output.exists())
				output.createNewFile();
			boolean result = bm.compress(Bitmap.CompressFormat.JPEG, 90, os);
			bm.recycle();
			return result;
		} catch (Throwable e) {
			Log.d("EditorTask", "cannot create thumb for video: " + e);
			return null;
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
				}
			if (mmr != null)
				try {
					mmr.release();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Copies the raw default image in 10 KB chunks; it returns true only when the whole copy
	 * finishes without an exception.
	 */
	private boolean copyDefaultThumb(File target) {
		boolean result = false;

		InputStream in = null;
		OutputStream out = null;
		byte[] buffer = new byte[10240];
		try {
			in = frameChooser.getResources().openRawResource(
					R.drawable.default_thumb);
			out = new FileOutputStream(target);

			int readCount;
			while ((readCount = in.read(buffer)) > 0)
				out.write(buffer, 0, readCount);

			result = true;
		} catch (Exception e) {
			Log.e("EditorTask", "Exception while creating default thumb", e);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
			try {
				out.close();
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * The doubled video time dominates the weights; for example 10 s with conversion gives a sum
	 * of 20 + 5 + 2 = 27, and weights of about 0.741, 0.185 and 0.074.
	 */
	private void computeWeights(float videoDuration, boolean conversionNeeded) {
		// weights multiplied with progress; when every progress is 1 the
		// result will be 1000
		float extraMovieTimeGuess = conversionNeeded ? 5 : 0;
		final float GUESSED_NUMBER_OF_EXTRA_MOVIE_CONCATENATION = 2;
		videoDuration *= GUESSED_NUMBER_OF_EXTRA_MOVIE_CONCATENATION;
		float sum = videoDuration + extraMovieTimeGuess + 2;

		effectWeight = videoDuration / sum;
		extraMovieWeight = extraMovieTimeGuess / sum;
		concatWeight = 2f / sum;
	}

	/**
	 * Called from overlay threads, the extra-movie listener and the concat listener; the weighted
	 * fractions are scaled to 0..1000.
	 */
	final void publishCombinedProgress() {
		float effectProgress = averageProgress(partProgress);
		publishProgress(
				(int) ((extraMovieWeight * extraMovieProgress
						+ effectWeight * effectProgress + concatProgress
						* concatWeight) * progressMax), progressMax);
	}

	/**
	 * Divides by the thread count rather than by the entries present, so parts that have not
	 * reported count as 0; for example two of three parts at 0.5 give about 0.33.
	 */
	private float averageProgress(Map<Integer, Float> progress) {
		float sum = 0;
		synchronized (progress) {
			for (float value : progress.values())
				sum += value;
		}
		return sum / threadsNum;
	}

	/**
	 * Converts the value and maximum pair to the bar's scale; for example 500 of 1000 on a bar
	 * with maximum 100 sets 50.
	 */
	protected void onProgressUpdate(Integer... progressValue) {
		if (progressBar != null) {
			progress = (int) ((float) progressValue[0] / progressValue[1] * progressBar
					.getMax());
			progressBar.setProgress(progress);
		}
	}

	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		frameChooser.clearEditorTask();
		Log.d("EditorTask", "OnPostExecute");

		// On success the player opens on the new file and the chooser closes; otherwise an error
		// dialog whose button closes the chooser is shown.
		if (this.result == Result.SUCCESS) {
			frameChooser.openVideoPlayer(outputFile.getAbsolutePath());
			frameChooser.finish();
		} else {
			boolean sendReport = true;

			// error occurred
			boolean shouldRetry = exitCode9Hit
					&& getExitCode9Occurrences() == 1;
			if (noSpaceLeft || shouldRetry)
				sendReport = false;

			if (sendReport)
				debugLog.sendReport(error);

			int errorMsgId = this.result == Result.DEVICE_NOT_SUPPORTED ? R.string.processing_error_device
					: R.string.processing_error_memory;

			AlertDialog errorDialog = new AlertDialog.Builder(frameChooser)
					.create();
			errorDialog.setCancelable(false);
			errorDialog.setTitle(R.string.processing_error_title);
			errorDialog.setMessage(frameChooser.getString(errorMsgId));
			errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							frameChooser.finish();
						}
					});
			// If the dialog cannot be shown, the chooser is finished directly so the user is not
			// left on a dead screen.
			try {
				errorDialog.show();
			} catch (Exception e) {
				frameChooser.finish();
			}
		}
	}

	enum Result {
		SUCCESS, NOT_ENOUGH_MEMORY, DEVICE_NOT_SUPPORTED
	}

	/**
	 * For example 10 s with conversion: 3,200,000 + 640,000 + 2,097,152 bytes, times 2.2, gives
	 * about 13.06 million bytes.
	 */
	private long estimateNeededSpace(float durationInSeconds,
			boolean convertVideo) {

		// 2500 and 500 kbit per second of video, 2 MB more when converting,
		// the sum multiplied by 2.2 as a margin
		return (long) (((long) (durationInSeconds * 2500 * 1024 / 8)
				+ (long) (durationInSeconds * 500 * 1024 / 8) + (convertVideo ? 2 * 1024 * 1024L
				: 0L)) * 2.2F);
	}

	/**
	 * Carries the FFmpeg exit code in its message so the crash report shows it.
	 */
	private static class ConcatException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public ConcatException(int exitCode) {
			super("ExitCode=" + exitCode);
		}
	}

	/**
	 * Thrown from an overlay thread so its uncaught-exception handler records the failed exit
	 * code.
	 */
	static class OverlayingException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public OverlayingException(int exitCode) {
			super("ExitCode=" + exitCode);
		}
	}
}
