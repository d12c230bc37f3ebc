/*
 * Lets the user pick where in a source video an effect clip starts, then hands the choice to a
 * background render. onCreate reads the effect and video path from the intent, restores or probes
 * duration, resolution and rotation (an FFmpeg probe first, then MediaMetadataRetriever), and ends
 * the screen with an error toast when the video cannot be read. The seek bar clamps the start so
 * the whole effect fits before the end, and showFrame keeps the bar and the preview in step; the
 * preview is a VideoView, or retrieved still frames on older platforms. The static editorTask is
 * shared by every instance, so a render outlives recreation, isEditing reflects it, and
 * clearEditorTask ends that state.
 */
package dalvitor.scary.movie.maker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class FrameChooser extends BaseMusicActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "FrameChooser";

	// model
	private Effect effect;
	/**
	 * Comes from the "source_video_filepath" extra and feeds the probe, the retriever, the preview
	 * and the render task.
	 */
	private String sourceVideoPath;
	/**
	 * Chosen effect start in milliseconds, kept within 0..maxSeekMs by the seek listener and saved
	 * across recreation.
	 */
	private int startTimeMs;
	/**
	 * Video length in ms; -1 means not yet read, and any value <= 0 after loading ends the
	 * chooser.
	 */
	private int durationMs;
	/**
	 * Latest start that still leaves room for the whole effect: durationMs minus the effect
	 * length, floored at 0.
	 */
	private int maxSeekMs;
	/**
	 * Stored pixel size before rotation; null until restored, probed or taken from a decoded
	 * frame.
	 */
	private Point videoResolution;
	/**
	 * Degrees from the probe; when rotation % 180 == 90, width and height swap on screen.
	 */
	private int videoRotation;
	/**
	 * Set once a frame has been decoded, so a restored instance that also has a resolution skips
	 * decoding again.
	 */
	private boolean videoValidated;

	// view
	private ProgressBar loadingProgress = null;
	private SeekBar seekBar;
	private ImageView previewImage;
	private VideoView previewVideo;
	private ViewGroup startLayout;
	private ViewGroup loadingLayout;
	private ViewGroup startBackgroundLayout;
	private ImageView startButton = null;
	/**
	 * Opened on the source in onCreate and used for duration, validation and, below Honeycomb,
	 * preview bitmaps; released in onDestroy.
	 */
	private MediaMetadataRetriever retriever;
	public int currentIndex = 0;

	// background task
	private static EditorTask editorTask;

	@Override
	protected void applyBackground() {
		ScaryApp appState = ((ScaryApp) getApplication());
		appState.setCachedBackground(startBackgroundLayout,
				R.drawable.chooser_background);
		appState.setCachedBackground(loadingLayout,
				R.drawable.chooser_loading_background);
	}

	// true, if all the offset of a given effect is below given time length
	private boolean isOffsetBelow(Effect effect, int durationMs) {
		// The effect length is frames / 25 s. For example, 50 frames give 2000 ms, so a 1500 ms
		// video returns false and the chooser renders at once without a choice.
		return framesToMs(effect) < durationMs;
	}

	/**
	 * Scales the thumb to the bar's height, keeping its aspect ratio, and pads the bar so the
	 * thumb fits at both ends. Example: an 80 px bar and a 40x20 thumb give sc = 4, a 160x80
	 * bitmap and paddingY = 80 / 8 = 10. It returns early while the bar is unlaid out and 0 px
	 * tall.
	 */
	private void updateSeekThumb() {
		int barHeight = seekBar.getHeight();
		if (barHeight < 1)
			return;
		Bitmap thumb = BitmapFactory.decodeResource(getResources(),
				R.drawable.chooser_seekbar_thumb);
		float sc = barHeight * 1.0f / thumb.getHeight();
		Bitmap thumbScaled = Bitmap.createScaledBitmap(thumb,
				(int) Math.floor(sc * thumb.getWidth()), barHeight, true);
		BitmapDrawable thumbDrawable = new BitmapDrawable(getResources(),
				thumbScaled);
		thumbDrawable.setBounds(0, 0, thumbDrawable.getIntrinsicWidth(),
				thumbDrawable.getIntrinsicHeight());
		seekBar.setThumb(thumbDrawable);
		int paddingX = (int) (Math.floor(thumbDrawable.getIntrinsicWidth() / 2));
		int paddingY = (int) (Math.floor(barHeight / 8));
		seekBar.setPadding(paddingX, paddingY, 0, paddingY);
	}

	/**
	 * The positive button has no listener, so continuing only dismisses the warning; the negative
	 * one closes the chooser.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
		case DIALOG_PORTRAIT_VIDEO:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.portrait_movie_dialog_title)
					.setMessage(
							getString(R.string.portrait_movie_dialog_message0)
									+ "\n\n"
									+ getString(R.string.portrait_movie_dialog_message1))
					.setPositiveButton(R.string.portrait_movie_dialog_continue,
							null)
					.setNegativeButton(R.string.portrait_movie_dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									FrameChooser.this.finish();
								}
							}).create();
		default:
			return super.onCreateDialog(id, args);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate started");

		// The views used by applyBackground are bound before super.onCreate, so they are non-null
		// if the base class applies the background during its own onCreate.
		setContentView(R.layout.frame_chooser);
		startLayout = (ViewGroup) findViewById(R.id.chooser_startLayout);
		startBackgroundLayout = (ViewGroup) findViewById(R.id.chooser_start_backgroundLayout);
		loadingLayout = (ViewGroup) findViewById(R.id.chooser_loadingLayout);
		loadingProgress = (ProgressBar) findViewById(R.id.chooser_loadingProgress);
		super.onCreate(savedInstanceState);

		// extract data from intent
		Bundle extras = getIntent().getExtras();
		// effectId is a key into Consts.effects.
		int effectId = extras.getInt("effectId");
		effect = Consts.effects.get(effectId);
		sourceVideoPath = extras.getString("source_video_filepath");

		// set the progress bar if the task is running
		if (editorTask != null)
			editorTask.setProgressBar(loadingProgress);

		// load the start time, possibly stored in the previous instance of this
		// activity
		Save save = null;
		// Only present when the system recreates this activity; a fresh launch starts from
		// defaults.
		if (savedInstanceState != null)
			save = (Save) savedInstanceState.getSerializable("frameChooserSave");
		if (save != null) {
			startTimeMs = save.startTimeMs;
			durationMs = save.durationMs;
			videoResolution = null;
			// Resolution is restored only when both dimensions were saved; otherwise it stays null
			// and is probed again below.
			if (save.sourceVideoResolutionWidth != null
					&& save.sourceVideoResolutionHeight != null)
				videoResolution = new Point(save.sourceVideoResolutionWidth, save.sourceVideoResolutionHeight);
			videoRotation = save.sourceVideoRotation;
			videoValidated = save.videoValidated;
		} else {
			startTimeMs = 0;
			// -1 forces the duration to be read from the file's metadata below.
			durationMs = -1;
		}

		// try to parse media video resolution using FFmpeg
		if (videoResolution == null) {
			// Runs only when nothing was restored. A failed probe or a result without a size
			// leaves resolution null, and the decoded frame's size is used instead.
			FFmpegManager.CommandResult result = FFmpegManager.probe(this, sourceVideoPath);
			if (result.getResult() == FFmpegManager.FFmpegResult.SUCCESS) {
				FFmpegManager.VideoInfo vi = (FFmpegManager.VideoInfo) result.getData();
				if (vi != null && vi.size != null) {
					Point vidSize = vi.size;
					videoResolution = vidSize;
					videoRotation = vi.rotation;
					Log.i(TAG, "videoResolution=" + vidSize + ", rotation="
							+ vi.rotation);
				}
			}
		}

		retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(sourceVideoPath);

			// parse media duration and detect resolution
			if (durationMs <= 0)
				durationMs = Integer.parseInt(retriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			// Decoding one frame proves the stream is readable; this is skipped only when a
			// restored instance was already validated and has a resolution.
			if (!videoValidated || videoResolution == null) {
				Bitmap frame = retriever.getFrameAtTime();
				if (frame == null) {
					Log.e(TAG, "retrieved frame is null");
					showValidationError();
				} else {
					// The fallback size comes from the decoded bitmap, and videoRotation stays
					// whatever was restored or probed.
					if (videoResolution == null)
						videoResolution = new Point(frame.getWidth(),
								frame.getHeight());
					// Only the size is needed, so the bitmap's pixel memory is freed at once.
					frame.recycle();
				}
				// Set even when no frame came back; showValidationError has then finished the
				// activity, and onCreate stops below.
				videoValidated = true;
			}
		} catch (OutOfMemoryError e) {
			// An OutOfMemoryError is only logged; the duration check below still applies.
			Log.e(TAG, "OOM while validating video stream");
		} catch (Exception e) {
			Log.e(TAG, "Exception while validating video stream", e);
			showValidationError();
		}
		// A missing or zero duration also ends the chooser.
		if (durationMs <= 0)
			showValidationError();
		// A video that failed validation has finished the chooser: nothing is set up or rendered.
		if (isFinishing())
			return;

		seekBar = (SeekBar) findViewById(R.id.chooser_seekBar);
		// One bar unit per millisecond, so progress values are start times directly.
		seekBar.setMax(durationMs);
		// Example: a 10000 ms video and a 50-frame effect give 10000 - 2000 = 8000; an effect
		// longer than the video gives 0.
		maxSeekMs = Math.max(0, durationMs - framesToMs(effect));
		// The bar has no height until laid out, so the thumb is sized once at the first draw and
		// the listener then unregisters itself.
		seekBar.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						seekBar.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						updateSeekThumb();
						// Returning true lets this first draw go ahead.
						return true;
					}
				});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// showFrame's own setProgress also reaches this callback with fromUser false,
				// which is why only user drags update the start and no loop arises.
				if (fromUser) {
					// Example: with maxSeekMs 8000, a drag to 9500 stores 8000 and showFrame snaps
					// the thumb back to 8000.
					startTimeMs = Math.min(progress, maxSeekMs);
					showFrame(startTimeMs);
				}
			}
		});
		setupPreview();

		startButton = (ImageView) findViewById(R.id.chooser_start);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// isEditing is checked again here so repeated taps start no second task.
				Runnable renderRunnable = new Runnable() {
					@Override
					public void run() {
						if (!isEditing())
							startRendering();
					}
				};
				Runnable showSnackbarRunnable = new Runnable() {
					@Override
					public void run() {
						showWriteExternalPermissionNeededSnackbar(getString(R.string.permission_storage_needed));
					}
				};
				// Rendering can only start from renderRunnable; the second runnable just shows the
				// storage-permission snackbar.
				requestWriteExternalPermissionOrRun(renderRunnable,
						showSnackbarRunnable);
			}
		});

		// When the effect is at least as long as the video there is no start to choose, so
		// rendering starts straight away unless a task, possibly from an earlier instance, is
		// already running.
		if (!isOffsetBelow(effect, durationMs) && !isEditing())
			startRendering();
		// Shows the loading screen whenever a task exists, including one that survived recreation.
		setLoading(isEditing());

		// warn about portrait videos, taking the rotation into account
		if (savedInstanceState == null && videoResolution != null) {
			// Example: 720x1280 at rotation 0 is portrait; 1280x720 at 90 or 270 also displays as
			// portrait. The warning is shown only on first creation, not again after rotation.
			boolean prtr = videoResolution.x < videoResolution.y && videoRotation % 180 == 0;
			boolean prtrRotated = videoResolution.x > videoResolution.y && videoRotation % 180 == 90;
			if (prtr || prtrRotated)
				showDialog(DIALOG_PORTRAIT_VIDEO);
		}
	}

	/**
	 * From Honeycomb on, a VideoView previews the file and errors end the chooser; older platforms
	 * show still frames in an ImageView instead.
	 */
	private void setupPreview() {
		if (isVideoViewSupported()) {
			previewVideo = (VideoView) findViewById(R.id.chooser_previewVideo);
			previewVideo.setVisibility(View.VISIBLE);
			previewVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Seeking on prepare makes a restored start time visible as soon as the video
					// is ready.
					showFrame(startTimeMs);
				}
			});
			previewVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e(TAG, "VideoView error: what=" + what + ", extra="
							+ extra);
					showValidationError();
					// Returning true marks the error handled, so VideoView shows no error dialog
					// of its own besides the toast.
					return true;
				}
			});
			previewVideo.setVideoPath(sourceVideoPath);
		} else {
			previewImage = (ImageView) findViewById(R.id.chooser_previewImage);
			previewImage.setVisibility(View.VISIBLE);
			showFrame(startTimeMs);
		}
	}

	/**
	 * Secondary progress shades the span the effect covers: a 3000 ms start with a 2000 ms effect
	 * shades up to 5000, capped at the bar's max.
	 */
	private void showFrame(int ms) {
		seekBar.setProgress(ms);
		seekBar.setSecondaryProgress(Math.min(ms + framesToMs(effect),
				seekBar.getMax()));
		showPreviewFrame(ms);
	}

	private boolean isVideoViewSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * The toast stays up after finish() closes the chooser.
	 */
	private void showValidationError() {
		Toast.makeText(this, R.string.movie_validating_error,
				Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Toggles whichever preview view setupPreview made visible; INVISIBLE keeps its space while
	 * the loading layout is shown.
	 */
	@SuppressWarnings("deprecation")
	private void setLoading(boolean loading) {
		View previewView = null;
		if (isVideoViewSupported()) {
			previewView = previewVideo;
		} else {
			previewView = previewImage;
		}

		if (loading) {
			startLayout.setVisibility(View.GONE);
			previewView.setVisibility(View.INVISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
		} else {
			startLayout.setVisibility(View.VISIBLE);
			previewView.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
		}
	}

	// effect frames run at 25 frames per second
	private int framesToMs(Effect e) {
		// Float division, then truncation: 38 frames give 1520 ms.
		return (int) (e.getFrameCount() * 1000 / 25.0f);
	}

	// show a frame in pre-rendered preview
	private void showPreviewFrame(int ms) {
		if (isVideoViewSupported()) {
			previewVideo.seekTo(ms);
		} else {
			int offsetMs = 1100; // stay clear of the end of the video
			// Example: a 5000 ms video caps requests at 3900 ms; videos shorter than 1100 ms
			// always show the frame at 0.
			ms = Math.min(ms, Math.max(durationMs - offsetMs, 0));
			// getFrameAtTime takes microseconds; the long multiply keeps starts past about 35
			// minutes from overflowing int.
			Bitmap frame = retriever.getFrameAtTime(ms * 1000L,
					MediaMetadataRetriever.OPTION_CLOSEST);
			previewImage.setImageBitmap(frame);
		}
	}

	/*
	 * Opens video player with the sharing options.
	 */
	void openVideoPlayer(String videopath) {
		Intent i = new Intent(getApplicationContext(), VideoPlayer.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Frame choosing is offered only when the effect fits inside the video, and then the
		// original extras (effect id and source path) go along to the player.
		if (isOffsetBelow(effect, durationMs)) {
			i.putExtra("allowframechoosing", true);
			i.putExtras(getIntent());
		} else {
			i.putExtra("allowframechoosing", false);
		}

		i.putExtra("videopath", videopath);
		startActivity(i);
	}

	/**
	 * Starts the video rendering in a background task.
	 */
	public void startRendering() {
		// Resets the bar so a new render does not start from the previous task's progress.
		loadingProgress.setProgress(0);
		setLoading(true);
		// run the video processing as a background task
		editorTask = new EditorTask(this, loadingProgress, new File(
				sourceVideoPath), startTimeMs, durationMs, effect,
				videoResolution, videoRotation);
		editorTask.setProgressBar(loadingProgress);
		// The task is stored in the static field before it runs, so isEditing sees it and a
		// recreated chooser reattaches its progress bar in onCreate.
		editorTask.execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// ignore the back button while editing
		if (isEditing() && keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning false without calling super skips the base key handling, so Back does not
			// leave the screen during a render.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Id shared by showDialog and onCreateDialog for the portrait warning.
	 */
	protected static final int DIALOG_PORTRAIT_VIDEO = 957124;

	/**
	 * The field is static, so this ends the editing state for every instance, including a
	 * recreated one.
	 */
	public void clearEditorTask() {
		editorTask = null;
	}

	protected boolean isEditing() {
		return editorTask != null;
	}

	@Override
	protected void onDestroy() {
		try {
			retriever.release();
		} catch (IOException e) {
		}
		// previewImage exists only on the pre-Honeycomb path; clearing it drops the ImageView's
		// hold on the last frame.
		if (previewImage != null)
			previewImage.setImageBitmap(null);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Save save = new Save();
		save.startTimeMs = startTimeMs;

		// Boxed Integers let an unknown resolution be saved as null, which onCreate treats as
		// "probe again".
		save.sourceVideoResolutionWidth = videoResolution != null ? videoResolution.x
				: null;
		save.sourceVideoResolutionHeight = videoResolution != null ? videoResolution.y
				: null;

		save.sourceVideoRotation = videoRotation;
		save.videoValidated = videoValidated;
		save.durationMs = durationMs;
		outState.putSerializable("frameChooserSave", save);
	}

	/**
	 * Serializable holder for the chooser state kept in the instance bundle under
	 * "frameChooserSave".
	 */
	private static class Save implements Serializable {
		private int startTimeMs;
		private Integer sourceVideoResolutionWidth;
		private Integer sourceVideoResolutionHeight;
		private int sourceVideoRotation;
		private boolean videoValidated;
		private int durationMs;
	}
}
