/*
 * Sits between a KeyTask and the caller's listener. start makes this controller the task's
 * listener; each progress report updates a non-cancelable ProgressDialog and is then forwarded;
 * the result dismisses the dialog, is forwarded and clears the task. The dialog is shown lazily,
 * on the first progress report that finds it hidden. When the activity is recreated, detach
 * unhooks the old controller and attach hooks the running task to the new one, so isRunning
 * follows whichever controller holds the task.
 */
package dalvitor.scary.movie.maker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

/**
 * Runs a KeyTask under a progress dialog. The activity detaches the task when it is recreated and
 * attaches it to the controller of its new instance.
 */
public class DownloadController implements KeyListener {
	private KeyListener listener;

	private ProgressDialog dialog;

	private Activity activity;

	private KeyTask task;

	/**
	 * The spinner style ignores maxProgress. The public constructors pass 100 with the spinner, or
	 * the caller's maximum with the horizontal bar.
	 */
	private DownloadController(Activity activity, KeyListener listener, int maxProgress, boolean indeterminate) {
		this.listener = listener;
		this.activity = activity;
		this.dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(maxProgress);

		dialog.setCanceledOnTouchOutside(false);
		// With both settings off, the dialog closes only through onResult or pause.
		dialog.setCancelable(false);

		dialog.setIndeterminate(indeterminate);
		dialog.setMessage("");
	}

	public DownloadController(Activity activity, KeyListener listener) {
		this(activity, listener, 100, true);
	}

	public DownloadController(Activity activity, KeyListener listener, int maxProgress) {
		this(activity, listener, maxProgress, false);
	}

	public void start(KeyTask task) {
		this.task = task;

		task.setListener(this);
		task.start();
	}

	@Override
	public void onResult(DownloadResult result) {
		dialog.dismiss();
		dialog.setProgress(0);

		listener.onResult(result);
		// The task is cleared after forwarding, so isRunning still returns true while the listener
		// handles the result.
		task = null;
	}

	@Override
	public void onProgress(String message, Integer progress) {
		if (message != null) {
			dialog.setMessage(message);
		}

		if (progress != null) {
			dialog.setProgress(progress);
		}

		// show is posted through runOnUiThread so it runs on the activity's thread, whichever
		// thread reports progress. If posting throws, the error is only logged and the listener
		// still receives the progress.
		if (!dialog.isShowing()) {
			try {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						dialog.setOwnerActivity(activity);
						dialog.show();
					}
				});
			} catch (Throwable t) {
				Log.e("DownloadController", "Cannot show ProgressDialog: " + t.getMessage());
			}
		}

		listener.onProgress(message, progress);
	}

	/**
	 * Called when the activity saves its state; the next progress shows the dialog again.
	 */
	public void pause() {
		dialog.dismiss();
	}

	public void detach() {
		// Only the task's listener is dropped; the controller keeps its task reference and leaves
		// the dialog as it is.
		if (task != null) {
			task.setListener(null);
		}
	}

	public void attach(KeyTask task) {
		this.task = task;
		// A null task leaves the controller idle, so isRunning returns false.
		if (task != null) {
			task.setListener(this);
		}
	}

	public boolean isRunning() {
		return task != null;
	}
}
