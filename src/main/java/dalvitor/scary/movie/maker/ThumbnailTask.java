/*
 * Prepares storage in the background, then tells the activity it is ready. It moves videos from an
 * old external-storage folder into the app directory, carrying their thumbnails along and asking
 * the media scanner to index each moved video. It then deletes the old folder tree and builds a
 * JPEG thumbnail for every video that has none. A static flag makes a second task started during a
 * run skip the work, though that task still calls onStorageReady.
 */
package dalvitor.scary.movie.maker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ThumbnailTask extends AsyncTask<Void, Void, Void> {
	
	protected static boolean running;
	
	protected BaseActivity activity;
	
	public ThumbnailTask(BaseActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Only videos whose rename succeeds have their thumbnail moved. The thumbnail name replaces
	 * the last four characters, e.g. clip.mp4 becomes clip.jpg.
	 */
	private void moveGalleryFiles() {
		File oldGallery = new File(new File(Environment.getExternalStorageDirectory(), "BizoMovieMaker"), "Gallery");
		File oldThumb = new File(new File(Environment.getExternalStorageDirectory(), "BizoMovieMaker"), "Thumb");
		
		if (oldGallery.exists()) {
			File[] files = oldGallery.listFiles();
			
			if (files != null) {
				for (File file : files) {
					File newFile = new File(Consts.getAppDir(), file.getName());
					if (file.renameTo(newFile)) {
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						mediaScanIntent.setData(Uri.fromFile(newFile));
						activity.sendBroadcast(mediaScanIntent);
						
						String thumbFileName = file.getName().substring(0, file.getName().length() - 4) + ".jpg";
						new File(oldThumb, thumbFileName).renameTo(new File(Consts.getThumbsDir(activity), thumbFileName));
					}
				}
			}
		}
	}
	
	/**
	 * Deletes children depth-first because a directory must be empty before it can be deleted; the
	 * return value reflects only the top-level delete.
	 */
	private boolean deleteRecursively(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null)
				for (File f : files)
					deleteRecursively(f);
		}
		return file.delete();
	}
	
	/**
	 * Grabs a frame from the video and writes it as a JPEG at quality 90. On any failure, the
	 * partly written thumb file is deleted, so that video is retried on the next run.
	 */
	private void createVideoThumb(File videoFile, File thumbFile) {
		FileOutputStream out = null;
		MediaMetadataRetriever retriever = null;
		try {
			out = new FileOutputStream(thumbFile);
			
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(videoFile.getAbsolutePath());
			Bitmap thumbnail = retriever.getFrameAtTime();
			
			if (!thumbFile.exists()) {
				thumbFile.createNewFile();
			}
			
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
			thumbnail.recycle();
		} catch (Throwable t) {
			Log.d("EditorTask", "cannot create thumb for video: " + t);
			thumbFile.delete();
		} finally {
			if (retriever != null) {
				try {
					retriever.release();
				} catch (IOException ignored) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
	
	private void createMissingThumbs() {
		File[] videoFiles = Consts.getAppDir().listFiles();
		
		String[] files = Consts.getThumbsDir(activity).list();
		if (files == null) {
			files = new String[0];
		}
		List<String> thumbs = Arrays.asList(files);
		
		if (videoFiles != null) {
			for (File videoFile : videoFiles) {
				// Names of four characters or fewer are skipped, since removing the extension
				// would leave nothing.
				if (videoFile.getName().length() > 4) {
					String thumbName = videoFile.getName().substring(0, videoFile.getName().length() - 4) + ".jpg";
					if (!thumbs.contains(thumbName)) {
						createVideoThumb(videoFile, new File(Consts.getThumbsDir(activity), thumbName));
					}
				}
			}
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		if (running) {
			return null;
		} else {
			running = true;
			
			moveGalleryFiles();
			
			File oldDir = new File(Environment.getExternalStorageDirectory(), "BizoMovieMaker");
			deleteRecursively(oldDir);
			
			createMissingThumbs();

			running = false;
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		// The activity reference is dropped afterwards, so the task no longer holds it.
		if (activity != null) {
			activity.onStorageReady();
		}
		
		activity = null;
	}
}
