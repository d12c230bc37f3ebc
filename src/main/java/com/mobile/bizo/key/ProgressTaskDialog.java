/*
 * Shows a modal ProgressDialog while a KeyTask runs and forwards the task's result to a wrapped
 * listener. runTask registers this object as the task's listener before starting it, so the task's
 * first progress call shows the dialog. detachTask and attachTask let the task outlive the
 * activity: detaching clears the task's listener, and reattaching makes the task replay its
 * progress and any finished result. The cancelled flag stops later progress from reopening the
 * dialog once cancel is pressed.
 */
package com.mobile.bizo.key;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.mobile.bizo.common.Log;

public class ProgressTaskDialog implements TaskListener {
	private TaskListener listener;

	private ProgressDialog dialog;

	private Activity activity;

	private KeyTask task;

	private boolean cancelled;

	private ProgressTaskDialog(Activity activity, TaskListener listener, int maxProgress, boolean indeterminate, boolean cancelable) {
		this.listener = listener;
		this.activity = activity;
		this.dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(maxProgress);

		dialog.setCanceledOnTouchOutside(false);
		// Neither touch nor back dismisses it, so the dialog closes only through onResult,
		// dismissDialog, release or the cancel button.
		dialog.setCancelable(false);

		dialog.setIndeterminate(indeterminate);
		dialog.setMessage("");

		if (cancelable) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelled = true;
					if (task != null) {
						task.cancelTask(true);
					}
					ProgressTaskDialog.this.dialog.setProgress(0);
				}
			});
		}
	}

	public ProgressTaskDialog(Activity activity, TaskListener listener) {
		this(activity, listener, 100, true, false);
	}

	public void runTask(KeyTask task) {
		this.task = task;
		cancelled = false;

		task.setListener(this);
		task.start();
	}

	@Override
	public void onResult(TaskResult result) {
		dialog.dismiss();
		dialog.setProgress(0);

		listener.onResult(result);
		task = null;
	}

	@Override
	public void onProgress(String message, Integer progress) {
		if (cancelled) {
			return;
		}

		if (message != null) {
			dialog.setMessage(message);
		}

		if (progress != null) {
			dialog.setProgress(progress);
		}

		// show is posted to the UI thread; a failure to show is only logged, and the task keeps
		// running.
		if (!dialog.isShowing()) {
			try {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						dialog.setOwnerActivity(activity);
						dialog.show();
					}
				});
			} catch (Throwable t) {
				Log.e("TaskManager", "Cannot show ProgressDialog: " + t.getMessage());
			}
		}
	}

	/**
	 * Any error from dismissing is ignored so the activity reference is always dropped.
	 */
	public void release() {
		try {
			dismissDialog();
		} catch (Throwable e) {
		}
		activity = null;
	}

	public void dismissDialog() {
		dialog.dismiss();
	}

	public Object detachTask() {
		if(task != null) {
			task.setListener(null);
		}
		return task;
	}

	public void attachTask(KeyTask task) {
		this.task = task;
		if(task != null) {
			task.setListener(this);
		}
	}

	public boolean isAttached() {
		return task != null;
	}
}
