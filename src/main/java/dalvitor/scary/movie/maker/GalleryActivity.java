/*
 * Shows saved movies as a grid of thumbnails from the thumbnails directory and plays the matching
 * movie when one is tapped. refreshGallery reloads the file list, rebuilds the adapter and
 * restores the scroll position; it runs on create, after returning from the player, and after a
 * stale thumbnail is deleted. Thumbnails are decoded by a static ImageLoader shared by all
 * instances, with a cache sized from the device memory class. A thumbnail whose movie (.mp4, else
 * .3gp) is missing opens a dialog offering to delete it.
 */
package dalvitor.scary.movie.maker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

public class GalleryActivity extends BaseMusicActivity {

	/**
	 * Directory listing of thumbnails, indexed by grid position; loadVideoFiles never leaves it
	 * null.
	 */
	protected File[] files;
	private GridView gridView;
	private GalleryAdapter adapter;
	/**
	 * First visible grid position, saved across recreation and before a movie is opened.
	 */
	private int scrollPosition;
	/**
	 * Static so decoded bitmaps survive recreation; only the first instance creates and configures
	 * it.
	 */
	private static ImageLoader imageLoader;
	private ViewGroup mainLayout;

	@Override
	protected void applyBackground() {
		ScaryApp appState = ((ScaryApp) getApplication());
		appState.setCachedBackground(mainLayout, R.drawable.gallery_background);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view used by applyBackground is bound before super.onCreate, so it is set if the
		// base class applies the background then.
		setContentView(R.layout.gallery_layout);
		mainLayout = (ViewGroup) findViewById(R.id.gallery_mainLayout);

		super.onCreate(savedInstanceState);

		int memoryClass = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
				.getMemoryClass();
		// Uses an eighth of the per-app memory class in MB, at least 5 MB: a 64 MB class gives 8
		// MB and a 32 MB class gives 5 MB.
		int cacheSize = 1024 * 1024 * Math.max(5,
				memoryClass / 8);

		if (imageLoader == null) {
			imageLoader = new ImageLoader(this, cacheSize);
			// Caps thumbnail width at 320 px or the grid cell size, whichever is smaller.
			final int maxSide = Math.min(320,
					computeThumbnailSize());
			// A budget in bytes: an 8 MB cache gives about 645,000.
			final float maxPixels = 1f * cacheSize
					/ 13.0f;
			imageLoader
					.setSampleSizeCalculator(new ImageLoader.SampleSizeCalculator() {
						private double log2(double x) {
							return Math.log(x) / Math.log(2);
						}

						@Override
						public int calculateSampleSize(int width, int height) {
							// Picks the larger of two powers of two: one that brings the width
							// down to maxSide, and one that brings 4 bytes per pixel under
							// maxPixels. For example, 1280x720 with maxSide 320 and an 8 MB cache
							// gives 4 from both. A width below maxSide gives a ratio under 1, a
							// power of at most 1, and that term is 1.
							return Math.max(
									Math.max(
											1,
											(int) Math.pow(
													2,
													Math.ceil(log2((double) width
															/ maxSide)))),
									Math.max(
											1,
											(int) Math.pow(
													2,
													Math.ceil(log2(Math
															.sqrt(width * 4
																	* height
																	/ maxPixels))))));
						}
					});
		}

		if (savedInstanceState != null) {
			scrollPosition = savedInstanceState.getInt("listScrollPosition", 0);
		}
		// Restores the grid at the saved scroll position.
		refreshGallery();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving only once the grid exists avoids writing a meaningless 0.
		if (gridView != null) {
			outState.putInt("listScrollPosition", getScrollPosition());
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
		case DIALOG_MOVIE_IS_FINISHED_MISSING_VIDEO_FILE:
			String alertMessage = getResources().getString(
					R.string.gallery_missing_video_message);

			// The positive listener is null here because onPrepareDialog replaces it on each show.
			return new AlertDialog.Builder(this)
					.setTitle(R.string.gallery_missing_video_title)
					.setMessage(alertMessage)
					.setPositiveButton(android.R.string.yes, null)
					.setNegativeButton(android.R.string.no, null).create();
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
		switch (id) {
		case DIALOG_MOVIE_IS_FINISHED_MISSING_VIDEO_FILE:
			final String thumbPath = args.getString("thumb");
			((AlertDialog) dialog).setButton(
					AlertDialog.BUTTON_POSITIVE, getResources()
							.getString(android.R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							File f = new File(thumbPath);
							// Deleting the thumbnail removes the entry from the grid on refresh.
							f.delete();
							refreshGallery();
						}
					});
			break;
		default:
			super.onPrepareDialog(id, dialog, args);
			break;
		}
	}

	private final static int DIALOG_MOVIE_IS_FINISHED_MISSING_VIDEO_FILE = 11;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// returning from VideoPlayer
		if (requestCode == 1) {
			refreshGallery();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showNoVideosToast() {
		Toast.makeText(getApplicationContext(), R.string.gallery_no_videos,
				Toast.LENGTH_LONG).show();
	}

	private void refreshGallery() {
		loadVideoFiles();
		// An empty directory only shows a toast; the grid is still given an empty adapter.
		if (files.length <= 0) {
			showNoVideosToast();
		}

		gridView = (GridView) findViewById(R.id.galleryView);
		adapter = new GalleryAdapter(this, computeThumbnailSize(), files);

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// files[position] is the thumbnail of the movie
				File file = files[position];
				// Drops the last four characters, a dot and a three-letter extension: "movie1.png"
				// becomes "movie1". Names of four characters or fewer are ignored.
				if (file != null && file.getName().length() > 4) {
					String name = file.getName().substring(0,
							file.getName().length() - 4);

					// first assume mp4 format; then if the video file is not
					// found, assume 3gp
					File movieFile = new File(Consts.getAppDir(), name + ".mp4");
					String oldMovieName = new File(Consts.getAppDir(), name
							+ ".3gp").getAbsolutePath();
					String movieName = "";
					if (movieFile.exists()) {
						movieName = movieFile.getAbsolutePath();
					} else if (new File(oldMovieName).exists()) {
						movieName = oldMovieName;
					} else {
						// The thumbnail path travels in the dialog args so onPrepareDialog can
						// delete it.
						Bundle bundle = new Bundle();
						bundle.putString("thumb", file.getAbsolutePath());
						showDialog(DIALOG_MOVIE_IS_FINISHED_MISSING_VIDEO_FILE,
								bundle);
						return;
					}
					// Remembered so the grid returns to the same place when refreshed after
					// playback.
					scrollPosition = getScrollPosition();
					final String videoPath = movieName;
					Runnable playRunnable = new Runnable() {
						@Override
						public void run() {
							Intent i = new Intent(getApplicationContext(),
									VideoPlayer.class);
							i.putExtra("videopath", videoPath);
							startActivityForResultContinuingMusic(i, 1, false);
						}
					};
					// Both arguments are the same runnable, so playback starts whichever path the
					// permission helper takes.
					requestWriteExternalPermissionOrRun(playRunnable,
							playRunnable);
				}
			}
		});

		// Skips restoring a position past the end of a list that has shrunk.
		if (scrollPosition < files.length) {
			gridView.setSelection(scrollPosition);
		}
	}

	private int getScrollPosition() {
		if (gridView != null) {
			return gridView.getFirstVisiblePosition();
		}
		return 0;
	}

	private void loadVideoFiles() {
		files = Consts.getThumbsDir(this).listFiles();
		// listFiles returns null when the directory is missing or unreadable; an empty array keeps
		// files.length and indexing valid.
		files = files != null ? files : new File[] {};
	}

	/**
	 * Binds each thumbnail file to a square cell, showing cached bitmaps at once and loading the
	 * rest asynchronously.
	 */
	private static class GalleryAdapter extends ArrayAdapter<File> {

		private Activity activity;
		private int thumbnailSize;
		private LayoutInflater inflater;

		public GalleryAdapter(Activity activity, int thumbnailSize,
				File[] files) {
			super(activity, R.layout.gallery_row_layout, files);
			this.activity = activity;
			this.thumbnailSize = thumbnailSize;
			inflater = LayoutInflater.from(activity);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			File file = getItem(position);

			ViewHolder holder;
			ImageView v;
			// Inflates only when no recycled view is offered; a recycled view reuses the ImageView
			// found through its holder.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.gallery_row_layout, null);
				v = (ImageView) convertView.findViewById(R.id.imageView1);
				holder = new ViewHolder(v, position);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				v = holder.imageView;
			}
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					thumbnailSize, thumbnailSize));
			// Records which item this possibly recycled cell now shows; pending loads compare
			// against it.
			holder.setPosition(position);

			final Activity a = activity;
			final ViewHolder finalHolder = holder;
			// A cache hit is shown directly, with no load or black placeholder.
			Bitmap bitmap = imageLoader.getCachedBitmap(file);
			if (bitmap != null) {
				v.setBackgroundDrawable(new BitmapDrawable(a.getResources(),
						bitmap));
			} else {
				// black drawable until we load it from the file
				v.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
				imageLoader.load(file, new ImageLoader.LoadCallback() {
					// Once the cell has been rebound to another position, the position captured by
					// this callback no longer matches the holder.
					private boolean isStale() {
						return finalHolder.getPosition() != position;
					}

					@Override
					public boolean shouldLoad(Object key) {
						// Reports false once the cell shows another item.
						return !isStale();
					}

					@Override
					public void onLoaded(Object key, final Bitmap bitmap) {
						// Staleness is checked again on the UI thread, since the cell may be
						// rebound between the load and this runnable running.
						a.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!isStale()) {
									finalHolder.imageView
											.setBackgroundDrawable(new BitmapDrawable(
													a.getResources(), bitmap));
								}
							}
						});
					}

					@Override
					public void onError(Object key, Exception e) {
						// On failure the black placeholder stays.
						return;
					}
				});
			}
			return convertView;
		}

		/**
		 * Attached to each cell as its tag so recycled cells keep their ImageView and current
		 * position.
		 */
		private static class ViewHolder {
			public final ImageView imageView;
			private int position;

			public ViewHolder(ImageView imageView, int position) {
				this.imageView = imageView;
				this.position = position;
			}

			public int getPosition() {
				return position;
			}

			public void setPosition(int position) {
				this.position = position;
			}
		}
	}

	private int computeThumbnailSize() {

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		// Example: a 1080x1920 display gives min(270, 640) = 270 px, which also becomes the
		// loader's maxSide.
		return Math.min(width / 4, height / 3);
	}

}
