/*
 * Helpers for the render tests. They build input files with the host's ffmpeg and register their
 * duration and a frame with Robolectric's ShadowMediaMetadataRetriever. They also put shell
 * scripts in place of the app's installed ffmpeg and split the call log of a recording script into
 * single calls. run and readAll serve the other helpers as well as the tests.
 */
package dalvitor.scary.movie.maker;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import dalvitor.scary.movie.maker.server.StandInServer;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Files the render tests start from, made with the host's ffmpeg. */
class RenderFiles {

	/** Unpacks the stand-in server's pack of the effect into expl<id>/, as ResourceDownloadTask does. */
	static void unpackEffect(Context context, int id) throws IOException {
		File dir = Consts.getExplosionDir(context, id);
		// Entries are written by name directly into the directory, so the pack is expected to hold
		// no subdirectories.
		dir.mkdirs();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(StandInServer.effectPack(id)));
		for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
			// Files.copy reads the current entry to its end. Without REPLACE_EXISTING it throws if
			// a file already exists, so each directory is unpacked once per test.
			Files.copy(zip, new File(dir, e.getName()).toPath());
		}
	}

	/**
	 * A 3 s test picture of the given size (with a tone when sound is set); its duration and a
	 * frame are given to the MediaMetadataRetriever, as the host would read them.
	 */
	static File video(File file, int width, int height, boolean sound) throws IOException {
		file.getParentFile().mkdirs();
		// -y overwrites an earlier file of the same name; the picture runs at 15 fps for 3 s.
		List<String> args = new ArrayList<String>(Arrays.asList("ffmpeg", "-y", "-v", "error", "-f", "lavfi",
				"-i", "testsrc=size=" + width + "x" + height + ":rate=15:duration=3"));
		if (sound) {
			args.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=duration=3", "-c:a", "aac"));
		}
		args.addAll(Arrays.asList("-c:v", "mpeg4", file.getAbsolutePath()));
		run(args.toArray(new String[0]));
		// 3000 ms matches the 3 s the file was made with.
		ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
		// getFrameAtTime() asks the shadow for the frame at time 1
		ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 1, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		return file;
	}

	/** Puts a script in place of the installed ffmpeg, as current as the bundled one. */
	static void fakeFfmpeg(Context context, String script) throws IOException {
		File ffmpeg = new File(context.getFilesDir(), "ffmpeg");
		// The #!/bin/sh line makes the file an executable script once the permission is set below.
		Files.write(ffmpeg.toPath(), ("#!/bin/sh\n" + script).getBytes(StandardCharsets.UTF_8));
		ffmpeg.setExecutable(true);
		// The version read from the APK is saved so ensureInstalled treats the script as current
		// and keeps it, unlike the old-version case in FFmpegManagerTest.
		FFmpegManager.saveVersion(context, FFmpegManager.readApkVersion(context));
	}

	/**
	 * A fake ffmpeg that writes down each call (one argument a line, then "--"), answers -version
	 * and fails the effect overlay with the given exit code, every other command with 1.
	 */
	static File recordingFfmpeg(Context context, int overlayExitCode) throws IOException {
		File log = new File(context.getFilesDir(), "ffmpeg-calls.txt");
		// The previous log is deleted so the returned file holds only calls to this script.
		log.delete();
		// printf writes each argument on its own line, then "--", appending per call. The case
		// statement matches the arguments joined by spaces: ending in -version gives 0, containing
		// overlay= gives the chosen code, and anything else gives 1.
		fakeFfmpeg(context, "printf '%s\\n' \"$@\" -- >> '" + log + "'\n"
				+ "case \"$*\" in *-version) exit 0;; *overlay=*) exit " + overlayExitCode + ";; esac\nexit 1\n");
		return log;
	}

	/** The calls a recording ffmpeg wrote down whose arguments contain the given text. */
	static List<List<String>> calls(File log, String containing) throws IOException {
		List<List<String>> calls = new ArrayList<List<String>>();
		List<String> call = new ArrayList<String>();
		// Lines collect into a call until a "--" line closes it; lines after the last "--" belong
		// to no call and are dropped.
		for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
			if (!line.equals("--")) {
				call.add(line);
				continue;
			}
			// The text is searched in the list's printed form, so it may match inside any single
			// argument.
			if (call.toString().contains(containing)) {
				calls.add(call);
			}
			call = new ArrayList<String>();
		}
		return calls;
	}

	/** The argument following the given option in a call. */
	static String arg(List<String> call, String option) {
		// The option must be in the call: indexOf gives -1 otherwise, and the first argument would
		// be returned.
		return call.get(call.indexOf(option) + 1);
	}

	/** Runs a host tool; returns its output, failing on a non-zero exit. */
	static String run(String... command) throws IOException {
		// stderr is merged into stdout, so the tool's error messages land in the returned text and
		// in the exception. The output is read completely before waitFor, so a full pipe cannot
		// block the tool.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		String out = new String(readAll(in), StandardCharsets.UTF_8);
		try {
			if (p.waitFor() != 0) {
				throw new IOException(Arrays.toString(command) + ": " + out);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return out;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
