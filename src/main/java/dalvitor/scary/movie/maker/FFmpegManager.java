/*
 * Installs a bundled ffmpeg binary into the app's files directory and runs it as a child process
 * to probe videos, re-encode them, overlay an effect image sequence, concatenate clips and mix in
 * audio. Each public operation builds an argument list and passes it to executeChecked. That
 * method first makes sure a runnable binary matching the bundled version is in place, then runs it
 * through executeProcess. executeProcess collects ffmpeg's stderr into a CommandResult and can
 * stream each line to a LogListener. The only state kept between calls is the extracted "ffmpeg"
 * file and the "version" preference, and every operation blocks the calling thread until ffmpeg
 * exits.
 */
package dalvitor.scary.movie.maker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegManager {

	public interface ProgressListener
	{
		void onProgress(float currentTimeSec, float lastTimeSec);
	}

	public interface LogListener
	{
		void onLine(String line);
	}

	/**
	 * Wraps a ProgressListener in a LogListener that only reacts to ffmpeg status lines starting
	 * with "frame". Each returned listener keeps its own lastTime, starting at 0, so one instance
	 * should serve only one command run.
	 */
	public static LogListener createProgressParser(final ProgressListener pl)
	{
		return new LogListener() {
			private float lastTime = 0F;
			@Override
			public void onLine(String line) {
				if (!line.startsWith("frame"))
					return;

				// The time must be followed by whitespace and have exactly two fractional digits.
				// For example, "time=00:01:02.50 " gives 0*3600 + 1*60 + 2 + 50/100 = 62.5
				// seconds.
				Matcher m = Pattern.compile("\\stime\\s*\\=\\s*(\\d+):(\\d\\d):(\\d\\d)\\.(\\d\\d)\\s").matcher(line);
				if (m.find())
				{
					float curTime = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3)) + (Integer.parseInt(m.group(4)) / 100F);
					// The listener receives both the new time and the previous one, so it can
					// compute the step; after this call the current time becomes the previous one.
					pl.onProgress(curTime, lastTime);
					lastTime = curTime;
				}
			}
		};
	}

	public static FFmpegResult ensureInstalled(Context context)
	{
		return install(context, true);
	}

	/**
	 * With checkFFmpegVersion false, an existing file is accepted without being run. With true, it
	 * must also pass a -version run and have a stored version at least as high as the bundled one.
	 * Otherwise each candidate build is extracted over the same file in turn, and the first one
	 * that runs wins.
	 */
	private static FFmpegResult install(Context context, boolean checkFFmpegVersion)
	{
		File ffmpeg = getFfmpegFile(context);
		if (ffmpeg.exists() && (!checkFFmpegVersion || (isFfmpegRunnable(context) && isVersionCurrent(context))))
		{
			return FFmpegResult.SUCCESS;
		}

		Architecture arch = detectArchitecture();
		// Every Architecture constant has an empty non-PIE list, so the combined list is the PIE
		// list whichever order is chosen.
		boolean pieFirst = DeviceUtils.prefersPieBinaries();
		List<Integer> ffmpegsToInstall = new ArrayList<Integer>(
			pieFirst ? arch.ffmpegPieResIds : arch.ffmpegResIds);

		ffmpegsToInstall.addAll(pieFirst ? arch.ffmpegResIds : arch.ffmpegPieResIds);

		for (int ffmpegRes : ffmpegsToInstall)
		{
			// A failed extraction stops the whole install, even if candidates remain untried.
			if (!extractBinary(context, ffmpegRes, ffmpeg))
			{
				return FFmpegResult.INSTALL_ERROR;
			}

			if (isFfmpegRunnable(context))
			{
				// The version is saved only after a successful run, so a later isVersionCurrent
				// check passes without re-extracting.
				saveVersion(context, readApkVersion(context));
				return FFmpegResult.SUCCESS;
			}
		}

		// doesn't run any of them
		ffmpeg.delete();

		return FFmpegResult.ARCHITECTURE_NOT_SUPPORTED;
	}

	/**
	 * Both sides fall back to 0: the preference when nothing was saved, readApkVersion when the
	 * resource can't be read or parsed. So 0 >= 0 counts as current.
	 */
	protected static boolean isVersionCurrent(Context context)
	{
		int vLocal = getVersion(context), vApk = readApkVersion(context);
		return (vLocal >= vApk);
	}

	protected static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences("ffmpeg_preferences", Context.MODE_PRIVATE);
	}

	protected static void saveVersion(Context context, int version)
	{
		getPreferences(context).edit().putInt("version", version).commit();
	}

	protected static int getVersion(Context context)
	{
		return getPreferences(context).getInt("version", 0);
	}

	/**
	 * Reads the first line of the raw version_ffmpeg resource as a decimal integer and returns 0
	 * on any exception.
	 */
	protected static int readApkVersion(Context context)
	{
		InputStream rawResourceInputStream = null;
		try
		{
			rawResourceInputStream = context.getResources().openRawResource(R.raw.version_ffmpeg);

			// configure input stream reading
			BufferedReader in = new BufferedReader(new InputStreamReader(rawResourceInputStream));

			String str = in.readLine();
			return Integer.parseInt(str);
		} catch (Exception e)
		{
			Log.e("FFmpegManager", "readApkFFmpegVersion exception", e);
		} finally
		{
			try
			{
				rawResourceInputStream.close();
			} catch (Exception e)
			{
			}
		}

		return 0;
	}

	/**
	 * Chooses the candidate list by os.arch prefix. A value such as "aarch64" matches no prefix
	 * and gets UNKNOWN, which tries all three bundled builds.
	 */
	public static Architecture detectArchitecture()
	{
		String architecture = System.getProperty("os.arch").toLowerCase(Locale.US);
		Log.i("FFmpegManager", "os.arch=" + architecture);

		if (architecture.startsWith("arm"))
			return Architecture.ARM;
		else if (architecture.startsWith("i686") || architecture.startsWith("x86") || architecture.startsWith("i386"))
			return Architecture.X86;
		else if (architecture.startsWith("mips"))
			return Architecture.MIPS;

		return Architecture.UNKNOWN;
	}

	/**
	 * Copies a raw resource over the output file and marks it executable. On an IOException it
	 * returns false from the catch block, so the finally block still closes both streams but
	 * setExecutable is skipped.
	 */
	private static boolean extractBinary(Context context, int resId, File output)
	{
		InputStream inputStream = null;
		OutputStream outputStream = null;

		boolean res = false;
		try
		{
			inputStream = context.getResources().openRawResource(resId);
			outputStream = new FileOutputStream(output);
			copyStream(inputStream, outputStream);
			res = true;
		} catch (IOException e)
		{
			return false;
		} finally
		{
			try
			{
				inputStream.close();
			} catch (Exception e)
			{
			}
			try
			{
				outputStream.close();
			} catch (Exception e)
			{
			}
		}

		output.setExecutable(true);

		return res;
	}

	/**
	 * Calls executeProcess directly rather than executeChecked, because executeChecked calls
	 * ensureInstalled, which calls back into this method.
	 */
	private static boolean isFfmpegRunnable(Context context)
	{
		List<String> command = new LinkedList<String>();
		command.add(getFfmpegFile(context).getAbsolutePath());
		command.add("-version");

		return (executeProcess(context, command, null).exitCode == 0);
	}

	/**
	 * Copies in 10 KiB chunks until read returns -1 or 0. Neither stream is closed here, so the
	 * caller owns both.
	 */
	public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException
	{
		int nRead;
		byte[] data = new byte[10 * 1024];
		while ((nRead = inputStream.read(data)) > 0)
		{
			outputStream.write(data, 0, nRead);
		}
	}

	private static File getFfmpegFile(Context context)
	{
		return new File(context.getFilesDir(), "ffmpeg");
	}

	/**
	 * Outcome of one ffmpeg run. The log holds the process's stderr lines joined with "\n", and
	 * runningTime is in seconds.
	 */
	public static class CommandResult
	{
		public final List<String> command;
		public final String log;
		public final float runningTime;
		public final int exitCode;

		/**
		 * Null unless passed to the constructor or set by setResult. data holds a VideoInfo after a successful probe.
		 */
		private FFmpegResult result;
		private Object data;

		public CommandResult(List<String> command, String log, float runningTime, int exitCode)
		{
			this(command, log, runningTime, exitCode, null);
		}

		public CommandResult(List<String> command, String log, float runningTime, int exitCode, FFmpegResult result)
		{
			this.command = command;
			this.log = log;
			this.runningTime = runningTime;
			this.exitCode = exitCode;
			this.result = result;
		}

		public FFmpegResult getResult()
		{
			return result;
		}

		public void setResult(FFmpegResult result)
		{
			this.result = result;
		}

		public Object getData()
		{
			return data;
		}

		public void setData(Object data)
		{
			this.data = data;
		}

		@Override
		public String toString()
		{
			return "{" +
					"command=" + Arrays.toString(command.toArray()) +
					" ; log=" + log +
					" ; runningTime=" + runningTime +
					" ; exitCode=" + exitCode +
					" ; result=" + result +
					" ; data=" + data +
					"}";
		}
	}

	/**
	 * Four decimals and Locale.US keep a dot as the decimal separator whatever the device locale
	 * is. For example, 29.97 becomes "29.9700".
	 */
	private static String formatTime(float t)
	{
		return String.format(Locale.US, "%.4f", t);
	}

	/**
	 * Holds what probe extracted. size and duration stay null when their lines are not found, and
	 * rotation defaults to 0.
	 */
	public static class VideoInfo
	{
		public final Point size;
		public final int rotation;
		public final Float duration;

		public VideoInfo(Point size, int rotation, Float duration)
		{
			this.size = size;
			this.rotation = rotation;
			this.duration = duration;
		}
	}

	/**
	 * Exits with 0 only when this binary accepts -noautorotate. It runs the file without an
	 * install check, so a missing binary also gives false.
	 */
	public static boolean supportsNoAutorotate(Context context)
	{
		List<String> command = new LinkedList<String>();
		command.add(getFfmpegFile(context).getAbsolutePath());
		command.add("-noautorotate");
		command.add("-version");

		return (executeProcess(context, command, null).exitCode == 0);
	}

	/**
	 * The numbers are ffmpeg transpose filter arguments. NONE (-1) tells renderEffectOverlay to
	 * add no transpose filter at all.
	 */
	public static enum Transpose
	{
		NONE(-1),
		CCLOCK_FLIP(0),
		CLOCK(1),
		CCLOCK(2),
		CLOCK_FLIP(3);

		public final int value;

		Transpose(int value)
		{
			this.value = value;
		}
	}

	/**
	 * Runs ffmpeg with only an input, so the stream description it prints to stderr can be parsed
	 * into a VideoInfo stored as the result's data.
	 */
	public static CommandResult probe(Context context, String srcVid)
	{
		List<String> command = new LinkedList<String>();
		command.add(getFfmpegFile(context).getAbsolutePath());
		command.add("-hide_banner");
		command.add("-i");
		command.add(srcVid);

		CommandResult cr = executeChecked(context, command, null);

		Pattern pStreamDesc = Pattern.compile("\\s*Stream #\\d+:\\d+(\\(\\w+\\)\\s*)*:\\s*"),
			pVideoDesc = Pattern.compile("\\s*Stream #\\d+:\\d+(\\(\\w+\\)\\s*)*:\\s*Video"),
			pVideoRes = Pattern.compile(",\\s*(\\d+)x(\\d+)\\s*"),
			pVideoRotation = Pattern.compile("\\s*rotate\\s*:\\s*(\\-?\\d+)"),
			pDuration = Pattern.compile("\\s*Duration:\\s*(\\d+):(\\d+):(\\d+)(\\.\\d+)?,");
		if (cr.log != null)
		{
			try
			{
				String[] lines = cr.log.split("\\r?\\n");

				Point size = null;
				int rotation = 0;
				Float duration = null;

				boolean durationParsed = false, videoStream = false;
				for (String l: lines)
				{
					if (!durationParsed)
					{
						Matcher m = pDuration.matcher(l);
						if (m.find())
						{
							durationParsed = true;
							// Hours and minutes are combined first, then seconds are added, and
							// the fraction group keeps its leading dot. For example, "Duration:
							// 01:02:03.45," gives (1*60+2)*60 + 3 + 0.45 = 3723.45.
							duration = (float) (Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2)));
							duration = duration * 60 + Integer.parseInt(m.group(3));
							if (m.group(4) != null)
								duration += Float.parseFloat(m.group(4));
							continue;
						}
					}

					if (!videoStream)
					{
						// Only the first video stream is used. Its size comes from the first ",
						// WxH" on that same line, for example ", 1280x720 " gives Point(1280,
						// 720).
						Matcher videoDescMatcher = pVideoDesc.matcher(l);
						if (videoDescMatcher.find())
						{
							videoStream = true;
							Matcher m = pVideoRes.matcher(l);
							if (m.find())
							{
								size = new Point(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
							}
							continue;
						}
					}
					else
					{
						// the rotation tag belongs to the video stream only until the next stream starts
						Matcher m = pVideoRotation.matcher(l);
						if (m.find())
						{
							// For example, "rotate : -90" gives -90.
							rotation = Integer.parseInt(m.group(1));
							break;
						}
						else
						{
							if (pStreamDesc.matcher(l).find())
							{
								rotation = 0;
								break;
							}
						}
					}

				}
				cr.setData(new VideoInfo(size, rotation, duration));
			}
			catch (Exception e)
			{
				Log.e("FFmpegManager", "extractVideoInfo exception", e);
			}
		}

		// ffmpeg exits non-zero when given only an input and no output file, so probe success
		// depends on parsed data, not the exit code. Data is set whenever the log parses without
		// an exception, even if size and duration stayed null; only a found size or duration makes
		// it a success, so an install failure or an unreadable input keeps its failed result.
		VideoInfo info = (VideoInfo) cr.data;
		if (info != null && (info.size != null || info.duration != null))
			cr.setResult(FFmpegResult.SUCCESS);

		return cr;
	}

	/**
	 * -safe 0 lets the concat list name absolute paths. With copyStreams the streams are copied as
	 * they are, otherwise ffmpeg re-encodes them. Only the FFmpegResult is returned, and the log
	 * is dropped.
	 */
	public static FFmpegResult concatVideos(Context context, File concatParams, String dstVid, boolean copyStreams, LogListener log)
	{
		List<String> command = new LinkedList<String>();
		command.add(getFfmpegFile(context).getAbsolutePath());
		command.add("-y");
		command.add("-safe");
		command.add("0");
		command.add("-f");
		command.add("concat");
		command.add("-i");
		command.add(concatParams.getAbsolutePath());
		command.add("-strict");
		command.add("-2");

		// audio bitrate 96k
		command.add("-b:a");
		command.add("96k");

		if (copyStreams)
		{
			command.add("-c");
			command.add("copy");
		}
		command.add(dstVid);

		return executeChecked(context, command, log).getResult();
	}

	/**
	 * Trims srcVid to dura seconds from pos, scales it to size and applies up to two transposes.
	 * It then overlays the numbered image sequence srcEff, starting at startNum, at
	 * inputFrameRate, shifted later by leadTime seconds. The output is a silent mpeg4 file at
	 * outframeRate.
	 */
	public static CommandResult renderEffectOverlay(Context context, String srcVid, float pos, float dura, String srcEff, int startNum, float inputFrameRate,
													float leadTime, Point size, Transpose srcVidRotation, Transpose srcVidExtraRotation,
													boolean endWithEffect, float outframeRate, String dstVid, LogListener log) {
		List<String> command = new LinkedList<String>();
		command.add(getFfmpegFile(context).getAbsolutePath());
		command.add("-y");
		if (FFmpegManager.supportsNoAutorotate(context))
			command.add("-noautorotate");
		command.add("-ss");
		command.add(formatTime(pos));
		command.add("-t");
		command.add(formatTime(dura));
		command.add("-i");
		command.add(srcVid);
		command.add("-framerate");
		command.add(formatTime(inputFrameRate));
		command.add("-start_number");
		command.add("" + startNum);
		command.add("-i");
		command.add(srcEff);
		command.add("-filter_complex");
		// With size 640x480, srcVidRotation CLOCK and no extra rotation, the first chain is "[0:v]
		// scale=640:480 ,transpose=1  [sVideo]". endWithEffect chooses whether the output stops
		// when the effect sequence ends (endall) or keeps the video running (pass).
		command.add(new StringBuilder()
				.append(String.format(Locale.US, "[0:v] scale=%d:%d %s %s [sVideo]",
						size.x, size.y,
						(srcVidRotation != Transpose.NONE) ? ",transpose=" + srcVidRotation.value : "",
						(srcVidExtraRotation != Transpose.NONE) ? ",transpose=" + srcVidExtraRotation.value : ""))
				.append(String.format(Locale.US, ";[1:v] scale=%d:%d, setpts=PTS+%.2f/TB [eff]",
						size.x, size.y, leadTime))
				.append(String.format(Locale.US, ";[sVideo][eff] overlay=0:0:shortest=1:eof_action=%s, setsar=1/1 [out]",
						endWithEffect ? "endall" : "pass"))
				.toString());
		command.add("-map");
		command.add("[out]");
		command.add("-strict");
		command.add("experimental");
		command.add("-c:v");
		command.add("mpeg4");
		command.add("-b:v");
		command.add("2500k");
		command.add("-r");
		command.add(formatTime(outframeRate));
		command.add("-an");
		command.add(dstVid);

		return executeChecked(context, command, log);
	}


	/**
	 * Re-encodes to mpeg4 at the given size and frame rate. bitRate goes through formatTime, so
	 * 1500 is passed as "1500.0000k".
	 */
	public static CommandResult encodeVideo(Context context, String srcVid, String dstVid, Point size, float frameRate, int bitRate, LogListener log) {
		List<String> command = new LinkedList<String>();
		command.add(getFfmpegFile(context).getAbsolutePath());
		command.add("-y");
		command.add("-i");
		command.add(srcVid);
		command.add("-c:v");
		command.add("mpeg4");
		command.add("-s");
		command.add(String.format(Locale.US, "%dx%d", size.x, size.y));
		command.add("-r");
		command.add(formatTime(frameRate));
		command.add("-b:v");
		command.add(formatTime(bitRate) + "k");
		command.add("-strict");
		command.add("experimental");
		command.add(dstVid);

		return executeChecked(context, command, log);
	}

	/**
	 * Input 0 is the concatenated video, 1 supplies the movie audio and 2 the effect audio. Only
	 * the video stream of input 0 is mapped, and it is copied without re-encoding.
	 */
	public static CommandResult addAudio(Context context, File concatParams, String movieFileName, String effectAudioFileName, float movieAudioVol, float effAudioDelaySec, String outputFileName, LogListener log)
	{
		// The delay is in milliseconds and is never below 1. For example, 0.25 s gives 250, and 0
		// or a negative value gives 1.
		int delay = Math.max((int)(effAudioDelaySec * 1000F), 1);

		List<String> command = new LinkedList<String>();
		command.add(getFfmpegFile(context).getAbsolutePath());
		command.add("-y");
		command.add("-safe");
		command.add("0");
		command.add("-f");
		command.add("concat");
		command.add("-i");
		command.add(concatParams.getAbsolutePath());
		command.add("-i");
		command.add(movieFileName);
		command.add("-i");
		command.add(effectAudioFileName);
		command.add("-filter_complex");
		// adelay gets the same delay for two channels. amix keeps the movie audio's length, and
		// apad then pads with silence so that -shortest ends the file at the video's end rather
		// than the audio's.
		command.add(String.format(Locale.US, "[1:a]volume=%s[movieAud];[2:a]adelay=%d|%d[effAud];[movieAud][effAud]amix=duration=first[mixedAud];[mixedAud]apad[outAud]",
				formatTime(movieAudioVol), delay, delay));

		command.add("-map");
		command.add("0:v");

		command.add("-map");
		command.add("[outAud]");

		command.add("-c:v");
		command.add("copy");

		command.add("-c:a");
		command.add("aac");

		command.add("-b:a");
		command.add("96k");

		command.add("-ar");
		command.add("44100");
		command.add("-strict");
		command.add("experimental");

		command.add("-shortest");

		command.add(outputFileName);

		return executeChecked(context, command, log);
	}

	/**
	 * When install fails, no process runs. The result has an empty log, exit code 1 and the
	 * install outcome, such as INSTALL_ERROR or ARCHITECTURE_NOT_SUPPORTED. Otherwise only exit
	 * code 0 maps to SUCCESS.
	 */
	private static CommandResult executeChecked(Context context, final List<String> command, final LogListener log)
	{
		FFmpegResult prepareResult = ensureInstalled(context);
		if (prepareResult != FFmpegResult.SUCCESS)
		{
			return new CommandResult(command, "", 0, 1, prepareResult);
		}

		CommandResult res = executeProcess(context, command, log);
		res.setResult((res.exitCode == 0) ? FFmpegResult.SUCCESS : FFmpegResult.OPERATION_ERROR);
		return res;
	}

	/**
	 * Sets no FFmpegResult on the result, so the caller decides what the exit code means. If the
	 * process can't start, the result carries the stack trace as its log and exit code 31.
	 */
	private static CommandResult executeProcess(Context context, final List<String> command, final LogListener log)
	{
		ProcessBuilder pb;

		final long exStart = System.nanoTime();

		final StringBuilder sb = new StringBuilder();

		pb = new ProcessBuilder(command);

		final Process process;

		try
		{
			process = pb.start();
		} catch (IOException e)
		{
			Log.e("FFmpegManager", "IOException starting process", e);

			return new CommandResult(command, getStackTraceString(e), 0, 31);
		}

		// ffmpeg writes its log to stderr. Draining it on its own thread keeps a full pipe from
		// stalling the process while this thread waits in waitFor.
		Thread stdErrLogger = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				BufferedReader bfr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				try
				{
					while (true)
					{
						String line = bfr.readLine();
						if (line == null)
							break;


						if (log != null)
							log.onLine(line);

						sb.append(line).append("\n");
					}
				} catch (IOException e)
				{
					Log.e("FFmpegManager", "Exception while reading from error stream: ", e);
				}
				finally
				{
					try
					{
						bfr.close();
					} catch (IOException e)
					{
					}
				}
			}
		});

		stdErrLogger.start();
		// Remains 15 only when the wait is interrupted before waitFor returns.
		int exitCode = 15;
		try
		{
			exitCode = process.waitFor();
			// Joining the reader thread makes sure every line is in sb before the log string is
			// built below.
			stdErrLogger.join();
		} catch (InterruptedException e)
		{
			Log.e("FFmpegManager", "Process interrupted!", e);
		}
		finally
		{
			process.destroy();
		}

		final float exTimeSec = (System.nanoTime() - exStart) / 1000000000F;

		return new CommandResult(command, sb.toString(), exTimeSec, exitCode);
	}

	private static String getStackTraceString(Throwable tr)
	{
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		tr.printStackTrace(printWriter);

		return result.toString();
	}

	public static enum FFmpegResult
	{
		INSTALL_ERROR,
		ARCHITECTURE_NOT_SUPPORTED,
		OPERATION_ERROR,
		SUCCESS
	}

	/**
	 * The first array of every constant is empty, so only the second list decides which raw
	 * resources install tries, and in what order. X86 tries two x86 builds before the ARM build,
	 * and UNKNOWN tries the ARM build first.
	 */
	private enum Architecture
	{
		ARM(new Integer[]{}, new Integer[]{R.raw.ffmpeg_armv7_pie}),
		X86(new Integer[]{}, new Integer[]{R.raw.ffmpeg_x86, R.raw.ffmpeg_x86_noasm, R.raw.ffmpeg_armv7_pie}),
		MIPS(new Integer[]{}, new Integer[]{R.raw.ffmpeg_armv7_pie}),
		UNKNOWN(new Integer[]{}, new Integer[]{R.raw.ffmpeg_armv7_pie, R.raw.ffmpeg_x86, R.raw.ffmpeg_x86_noasm});

		public final List<Integer> ffmpegResIds, ffmpegPieResIds;

		Architecture(Integer[] ffmpegResIds, Integer[] ffmpegPieResIds)
		{
			this.ffmpegResIds = Arrays.asList(ffmpegResIds);
			this.ffmpegPieResIds = Arrays.asList(ffmpegPieResIds);
		}
	}
}
