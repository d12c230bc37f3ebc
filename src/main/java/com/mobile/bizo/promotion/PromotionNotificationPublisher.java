/*
 * On a broadcast, reads the stored promotion through the application and returns unless it is
 * active and not yet notified. It then fills a notification config, shows the notification through
 * the helper and records it as shown.
 */
package com.mobile.bizo.promotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppLibraryApp;

/**
 * Fired by the alarm of PromotionContentHelper.scheduleNotification: shows the notification of
 * the stored promotion while it is active, once per promotion (keyed by its start).
 */
public class PromotionNotificationPublisher extends BroadcastReceiver {
    public static final int NOTIFICATION_ID = 4238;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application class must extend AppLibraryApp; otherwise this cast throws.
        AppLibraryApp app = (AppLibraryApp) context.getApplicationContext();
        PromotionContentHelper helper = app.getPromotionContentHelper();
        PromotionData data = app.getPromotionData();
        if (helper == null || data == null || !data.isActive() || helper.isNotificationShown(context, data)) {
            return;
        }
        PromotionContentHelper.NotificationConfig config = new PromotionContentHelper.NotificationConfig();
        // The launch intent of the app's own package is handed to the notification.
        config.intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        config.notificationId = NOTIFICATION_ID;
        config.titleResId = R.string.promotion_notification_title;
        config.smallIcon = context.getApplicationInfo().icon;
        config.legacyIcon = context.getApplicationInfo().icon;
        helper.showNotification(context, data, config);
        // Recorded only after showing, so if showNotification throws, the next alarm tries again.
        helper.setNotificationShown(context, data, true);
    }
}
