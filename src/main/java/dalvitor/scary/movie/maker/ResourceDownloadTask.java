/*
 * Downloads a zip archive to destPath in the background, trying several base URLs in turn. It then
 * extracts the archive into a folder named after it without .zip and deletes the archive. Progress
 * values 0..100 are download percent and values above 100 count extracted files. The outcome is
 * stored as a DownloadResult and delivered to whichever KeyListener is attached, including one
 * attached after the task has finished. Cancellation is checked between chunks and between
 * entries.
 */
package dalvitor.scary.movie.maker;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ResourceDownloadTask extends AsyncTask<Void, Integer, Void> implements KeyTask {

	/**
	 * Base URLs to which fileName is appended; getServerUrls decides the order they are tried in.
	 */
	private static final String[] servers = {
            "http://download1.example/scaryVideoMaker/v100/",
            "http://download2.example/scaryVideoMaker/v100/"};

    private static final String[] fallbackServers = {
            "http://download1.example/scaryVideoMaker/v100/",
            "http://download2.example/scaryVideoMaker/v100/"};

	/**
	 * Compared against the uppercased network country code to decide whether servers or
	 * fallbackServers are tried first.
	 */
	private static final String[] countryCodes = {
		"AL",
		"AD",
		"AZ",
		"AT",
		"AM",
		"BE",
		"BA",
		"BG",
		"BY",
		"HR",
		"CY",
		"CZ",
		"DK",
		"EE",
		"FO",
		"FI",
		"AX",
		"FR",
		"GE",
		"DE",
		"GI",
		"GR",
		"VA",
		"HU",
		"IS",
		"IE",
		"IT",
		"KZ",
		"LV",
		"LI",
		"LT",
		"LU",
		"MT",
		"MC",
		"MD",
		"ME",
		"NL",
		"NO",
		"PL",
		"PT",
		"RO",
		"RU",
		"SM",
		"RS",
		"SK",
		"SI",
		"ES",
		"SJ",
		"SE",
		"CH",
		"TR",
		"UA",
		"MK",
		"GB",
		"GG",
		"JE",
		"IM"
	};
	
	
	private String fileName;
	private String destPath;
	private Context context;
	private KeyListener listener;
	/**
	 * Set by downloadFile or doInBackground, and cleared in onPostExecute once a listener has
	 * received it.
	 */
	private DownloadResult result;
	private String statusMessage;
	/**
	 * When true nothing is fetched and an archive already at destPath is extracted directly.
	 */
	private boolean skipDownload;


	public ResourceDownloadTask(String fileName, String destPath, Context context, boolean skipDownload) {
		this.fileName = fileName;
		this.destPath = destPath;
		this.context = context;
		this.skipDownload = skipDownload;
	}


	@Override
	public void start() {
		execute((Void) null);
	}

	@Override
	public void cancelTask(boolean mayInterrupt) {
		cancel(mayInterrupt);
	}


	/**
	 * A newly attached listener gets an initial zero progress. If no listener was attached when
	 * the task finished, the result is still held and is replayed here.
	 */
	@Override
	public void setListener(KeyListener listener) {
		this.listener = listener;
		if (listener != null) {
			listener.onProgress(null, 0);
			if (result != null && result.isFinished()) {
				listener.onResult(result);
			}
		}
	}

	/**
	 * May hold duplicates: one random entry of servers comes first, then both lists in
	 * country-dependent order, so with two URLs per list up to five attempts are made.
	 */
	private ArrayList<String> getServerUrls() {
		ArrayList<String> serverUrls = new ArrayList<String>();
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String networkCountryIso = telephonyManager.getNetworkCountryIso();
		// The ISO code is uppercased to match countryCodes; a null code stays null and matches
		// nothing.
		String countryCode = networkCountryIso != null ? networkCountryIso.toUpperCase() : networkCountryIso;
		Random random = new Random();
		int serverIndex = random.nextInt(servers.length);
		serverUrls.add(servers[serverIndex]);
		if (Arrays.asList(countryCodes).contains(countryCode) ) {
			serverUrls.addAll(Arrays.asList(servers));
			serverUrls.addAll(Arrays.asList(fallbackServers));
		} else {
			serverUrls.addAll(Arrays.asList(fallbackServers));
			serverUrls.addAll(Arrays.asList(servers));
		}
		return serverUrls;
	}

	@Override
	protected Void doInBackground(Void... params) {
		boolean downloaded = true;
		boolean cancelled = false;
		if(!skipDownload) {
			statusMessage = "Downloading from server...";
			publishProgress(0);
			// Stops at the first success or cancellation; each attempt reopens destPath, replacing
			// what an earlier attempt wrote.
			for (String server : getServerUrls()) {
				downloaded = downloadFile(server + fileName);
				cancelled = isCancelled();
				Log.d("Download", "From: " + server + fileName + ", downloaded=" + downloaded + ", cancelled=" + cancelled);
				if (downloaded || cancelled) break;
			}
		}
        if (!cancelled) {
			if(!downloaded) {
				// Keeps whatever result the last failed attempt recorded, and falls back to
				// DOWNLOAD_FAILURE only when none was set.
				if(result==null)
					result = new DownloadResult(true, false, "DOWNLOAD_FAILURE");
				deleteArchive();
			}else {
	        	File file = new File(destPath);
	        	// Example: /x/pack.zip is extracted into /x/pack/, and the trailing slash lets
	        	// resolveEntry append entry names directly.
	        	String extractDir = file.getPath().replace(".zip", "") + "/";
	        	if(!unzip(destPath, extractDir)) {
					result = new DownloadResult(true, false, "UNZIPPING_FAILURE");
					// When cancelled during extraction the archive is left in place.
					if (!isCancelled()) {
						deleteArchive();
					}
	        	} else {
					result = new DownloadResult(true, true, null);
	        		deleteArchive();
	        	}
        	}
        } else {
        	deleteArchive();
        }
        // Dropped so the finished task no longer holds the Context.
        context = null;
		return null;
	}
	
	
	private boolean downloadFile(String url) {
        final int BUFFER = 1024;
		byte data[] = new byte[BUFFER];
        int count;
        long total = 0;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL uri = new URL(url);
            URLConnection connection = uri.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            // -1 when the server sends no length, in which case no percentage is published.
            int fileLength = connection.getContentLength();

            // download the file
            input = new BufferedInputStream(connection.getInputStream());
            // The first chunk is read before destPath is opened, so a connection that fails here
            // leaves any existing file untouched.
            count = input.read(data);

            try {
                output = new FileOutputStream(destPath);
            } catch (IOException e) {
                Log.d("download", "open: " + e.getMessage());
				// Open, write and flush errors are reported as UNZIPPING_FAILURE, while connection
				// and read errors below become DOWNLOAD_FAILURE.
				result = new DownloadResult(true, false, "UNZIPPING_FAILURE");
                return false;
            }
            boolean completed = true;
            while (count != -1) {
                if(isCancelled()) {
                    completed = false;
                    break;
                }
                total += count;
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                try {
                    output.write(data, 0, count);
                } catch (IOException e) {
                    Log.d("download", "write: " + e.getMessage());
					result = new DownloadResult(true, false, "UNZIPPING_FAILURE");
                    return false;
                }
                count = input.read(data);
            }
            try {
                output.flush();
            } catch (IOException e) {
                Log.d("download", "flush: " + e.getMessage());
				result = new DownloadResult(true, false, "UNZIPPING_FAILURE");
                return false;
            }
            // False after a cancel, so doInBackground treats the attempt as not downloaded.
            return completed;
        } catch (Exception e) {
            Log.d("download", "" + e.getMessage());
			result = new DownloadResult(true, false, "DOWNLOAD_FAILURE");
        } finally {
			if (input != null) {
				try {
                	input.close();
				} catch (IOException e) {
				}
			}
			if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
	}
	
	
	private void ensureDirectory(String path) {
		File file = new File(path);
		if (!file.isDirectory()) {
		    file.mkdirs();
		}
	}
	
	
	/**
	 * Rejects any entry whose canonical path is neither location itself nor inside it. For
	 * example, ../x throws IOException, which aborts the whole unzip and makes it return false.
	 */
	private File resolveEntry(String location, String name) throws IOException {
		File base = new File(location).getCanonicalFile();
		File target = new File(location + name).getCanonicalFile();
		if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Zip entry outside target directory: " + name);
		}
		return target;
	}
	
	
	private boolean unzip(String zipFile, String location) {
		statusMessage = "Extracting resources...";
		boolean unzipped = false;
		FileInputStream fin = null;
		ZipInputStream zin = null;
		FileOutputStream fout = null;
		try {
			ensureDirectory(location);
			fin = new FileInputStream(zipFile);
			zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			int files = 0;
			while ((ze = zin.getNextEntry()) != null) {
				// Returning here still runs the finally block, which closes both streams.
				if(isCancelled()) return false;
				File target = resolveEntry(location, ze.getName());
				if (ze.isDirectory()) {
					ensureDirectory(target.getPath());
				} else {
					// Each file entry gets a fresh stream; a missing parent directory for an entry
					// makes this throw and fail the unzip.
					fout = new FileOutputStream(target);
					byte[] buffer = new byte[1024];
					int c = 0;
					while ((c = zin.read(buffer)) > 0) {
						fout.write(buffer, 0, c);
					}
					files++;
					publishProgress(100 + files); // progress 101, 102, 103, 104,...
					zin.closeEntry();
					fout.close();
				}
			}
			zin.close();
			unzipped = true;
		} catch (Exception e) {
			Log.e("Decompress", "unzip", e);
		} finally {
			if(zin!=null) try { zin.close(); } catch (IOException e) { }
			if(fout!=null) try { fout.close(); } catch (IOException e) { }
		}
		return unzipped;
	}
	
	
	private void deleteArchive() {
        final File file = new File(destPath);
        if (file.exists()) {
            file.delete();
        }
	}
	
	
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
		if (listener != null) {
			// Runs on the UI thread with the statusMessage current at delivery time, which
			// switches from download to extraction text once unzip starts.
			listener.onProgress(statusMessage, progress[0]);
		}
    }

    @Override
    protected void onPostExecute(Void v) {
		// Without a listener the result is kept, so setListener can replay it later.
		if (listener != null) {
			listener.onResult(result);
			result = null;
			listener = null;
		}
	}


}
