/*
 * Reacts to a broadcast by asking the subclass for its content helper and rescheduling that
 * helper's download.
 */
package com.mobile.bizo.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Scheduled jobs do not survive a reboot, so on boot the content download is scheduled again.
 */
public abstract class AbstractContentBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ContentHelper contentHelper = getContentHelper(context);
		// A subclass may return null to skip the rescheduling.
		if (contentHelper != null) {
			contentHelper.scheduleDownload(context);
		}
	}

	public abstract ContentHelper getContentHelper(Context context);
}
