/*
 * Checks three parts of FFmpegManager. ensureInstalled installs a bundled ffmpeg binary and
 * replaces one that fails to run or carries an older saved version. probe reads the stream details
 * out of ffmpeg's log. The progress parser turns log lines into times. Input videos come from the
 * host's ffmpeg through RenderFiles; where an exact log is needed, fakeFfmpeg puts a shell script
 * in place of the installed binary, and probe then reads that script's output.
 */
package dalvitor.scary.movie.maker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Point;

import dalvitor.scary.movie.maker.FFmpegManager.CommandResult;
import dalvitor.scary.movie.maker.FFmpegManager.FFmpegResult;
import dalvitor.scary.movie.maker.FFmpegManager.VideoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FFmpegManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void ensureInstalledExtractsABundledBinaryThatRunsAndReplacesABrokenOrOldOne() throws Exception {
		// The binary is installed under the name ffmpeg in the app's files directory; the other
		// tests write over that same path.
		File ffmpeg = new File(app.getFilesDir(), "ffmpeg");
		assertEquals(FFmpegResult.SUCCESS, FFmpegManager.ensureInstalled(app));
		assertBundledBinaryInstalled(ffmpeg);

		// a binary that no longer runs is extracted again
		Files.write(ffmpeg.toPath(), "#!/bin/sh\nexit 1\n".getBytes("UTF-8"));
		assertEquals(FFmpegResult.SUCCESS, FFmpegManager.ensureInstalled(app));
		assertBundledBinaryInstalled(ffmpeg);

		// so is one of an older version, even one that runs
		Files.write(ffmpeg.toPath(), "#!/bin/sh\nexit 0\n".getBytes("UTF-8"));
		// Saving version 0 marks the binary as older than the bundled one even though it runs.
		FFmpegManager.saveVersion(app, 0);
		assertEquals(FFmpegResult.SUCCESS, FFmpegManager.ensureInstalled(app));
		assertBundledBinaryInstalled(ffmpeg);
	}

	@Test
	public void probeReadsSizeRotationAndDurationOfTheFirstVideoStream() throws Exception {
		File plain = RenderFiles.video(new File(app.getFilesDir(), "plain.mp4"), 160, 120, true);
		File turned = new File(app.getFilesDir(), "turned.mp4");
		// Only the metadata changes: the streams are copied and tagged with a 180 rotation.
		RenderFiles.run("ffmpeg", "-v", "error", "-i", plain.getAbsolutePath(), "-c", "copy",
				"-metadata:s:v:0", "rotate=180", turned.getAbsolutePath());
		CommandResult result = FFmpegManager.probe(app, turned.getAbsolutePath());
		// ffmpeg given no output exits with an error; the parsed log decides
		assertEquals(1, result.exitCode);
		assertEquals(FFmpegResult.SUCCESS, result.getResult());
		VideoInfo info = (VideoInfo) result.getData();
		assertEquals(new Point(160, 120), info.size);
		assertEquals(180, info.rotation);
		assertEquals(3.0F, info.duration, 0.01F);

		// nothing readable: still a result, without size and duration, but no success
		result = FFmpegManager.probe(app, new File(app.getFilesDir(), "none.mp4").getAbsolutePath());
		assertEquals(FFmpegResult.OPERATION_ERROR, result.getResult());
		info = (VideoInfo) result.getData();
		assertNull(info.size);
		assertNull(info.duration);

		// only the first Duration and the first video stream count, and a rotate tag only until the next stream
		RenderFiles.fakeFfmpeg(app, "[ \"$1\" = -version ] && exit 0\ncat >&2 <<'EOF'\n"
				+ "Input #0, mov,mp4,m4a,3gp,3g2,mj2, from 'a.mp4':\n"
				+ "  Duration: 00:01:30.25, start: 0.000000, bitrate: 145 kb/s\n"
				+ "    Stream #0:0(eng): Audio: aac (LC) (mp4a / 0x6134706D), 44100 Hz, mono\n"
				+ "    Stream #0:1(und): Video: h264 (avc1 / 0x31637661), yuv420p, 1280x720 [SAR 1:1 DAR 16:9], 30 fps\n"
				+ "    Metadata:\n"
				+ "      handler_name    : VideoHandler\n"
				+ "    Stream #0:2(und): Video: mjpeg, yuvj420p, 320x240\n"
				+ "    Metadata:\n"
				+ "      rotate          : 90\n"
				+ "  Duration: 00:00:05.00, start: 0.000000, bitrate: 1 kb/s\n"
				+ "EOF\nexit 1\n");
		info = (VideoInfo) FFmpegManager.probe(app, "a.mp4").getData();
		assertEquals(new Point(1280, 720), info.size);
		assertEquals(0, info.rotation);
		assertEquals(90.25F, info.duration, 0.001F);
	}

	@Test
	public void progressParserReportsTheTimeOfProgressLinesWithThePreviousOne() {
		final List<Float> reported = new ArrayList<Float>();
		FFmpegManager.LogListener parser = FFmpegManager.createProgressParser(new FFmpegManager.ProgressListener() {
			@Override
			public void onProgress(float currentTimeSec, float lastTimeSec) {
				reported.add(currentTimeSec);
				reported.add(lastTimeSec);
			}
		});
		// A line with no time is ignored.
		parser.onLine("Stream mapping:");
		// 1 min 2.5 s is reported as 62.5, with 0 as the previous time before any report.
		parser.onLine("frame=   10 fps=0.0 q=2.0 size=      48kB time=00:01:02.50 bitrate= 6.3kbits/s speed=2.1x");
		// Skipped because it has no frame= field: the expected list has no 65.0, and the previous
		// time stays 62.5.
		parser.onLine("size=     100kB time=00:01:05.00 bitrate= 12.6kbits/s speed=3x");
		// time=N/A is skipped too.
		parser.onLine("frame=   12 fps=0.0 q=2.0 size=N/A time=N/A bitrate=N/A speed=N/A");
		// 1 h 0.05 s gives 3600.05, reported with 62.5 as the last time seen.
		parser.onLine("frame=   20 fps=9.5 q=2.0 Lsize=     96kB time=01:00:00.05 bitrate= 2.1kbits/s speed=2x");
		assertArrayEquals(new Float[] { 62.5F, 0F, 3600.05F, 62.5F }, reported.toArray(new Float[0]));
	}

	// executable, one of the bundled ffmpeg resources (whichever the architecture lists first that runs), and its version kept
	private void assertBundledBinaryInstalled(File ffmpeg) throws Exception {
		assertTrue(ffmpeg.canExecute());
		byte[] installed = Files.readAllBytes(ffmpeg.toPath());
		boolean bundled = false;
		// The three resources the architecture lists draw from; the installed bytes must equal one
		// of them.
		for (int res : new int[] { R.raw.ffmpeg_armv7_pie, R.raw.ffmpeg_x86, R.raw.ffmpeg_x86_noasm }) {
			bundled |= Arrays.equals(installed, RenderFiles.readAll(app.getResources().openRawResource(res)));
		}
		assertTrue(bundled);
		// Even after saveVersion(app, 0), the install stores the version again.
		assertEquals(1, FFmpegManager.getVersion(app));
	}
}
