/*
 * Static device queries: the usable bytes on a path's file system, a count of CPU entries read
 * from sysfs, and an API level check.
 */
package dalvitor.scary.movie.maker;

import android.os.Build;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class DeviceUtils {

	/**
	 * Free bytes on the file system holding the given path.
	 */
	public static long getAvailableSpace(File path) {
		return path.getUsableSpace();
	}

	/**
	 * Counts all cores, not just the online ones; 0 when the CPU list cannot be read.
	 */
	public static int getCoreCount() {
		File[] cpus = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Pattern.matches needs the whole name to match, so cpu0 or cpu12 count, while
				// sibling entries whose names only start with cpu do not.
				return Pattern.matches("cpu[0-9]+", file.getName());
			}
		});
		return cpus != null ? cpus.length : 0;
	}

	/**
	 * Position independent executables run from Android 4.1 (API 16) on.
	 */
	public static boolean prefersPieBinaries() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}
