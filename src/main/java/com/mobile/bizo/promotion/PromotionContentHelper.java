/*
 * Manages downloaded promotion content. It parses cached rows into a PromotionData, keeps
 * per-promotion shown flags and a last trusted time, and schedules and shows the promotion
 * notification. After each download the installed data listener initializes TrueTime. On updated
 * data it records the time and schedules an alarm that broadcasts to
 * PromotionNotificationPublisher, unless the notification was already shown. The helper is
 * Parcelable so PromotionDownloadingService can rebuild it through CREATOR, and both constructors
 * install the default data listener.
 */
package com.mobile.bizo.promotion;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;

import com.firebase.jobdispatcher.JobService;
import com.instacart.library.truetime.TrueTime;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.content.ContentDataListener;
import com.mobile.bizo.content.ContentHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromotionContentHelper extends ContentHelper implements Parcelable {

    /**
     * Default reactions to downloads; it holds no state, so parcelling writes and reads nothing.
     */
    public static class PromotionContentDataListener implements ContentDataListener {

        @Override
        public void onNoDataDownloaded(Context context, ConfigDataManager dataManager) {

        }

        @Override
        public List<Map<String, String>> processDownloadedData(Context context, ConfigDataManager dataManager, List<Map<String, String>> downloadedData) {
            try {
                TrueTime.build().initialize();
            } catch (IOException e) {
                Log.e("PromotionContentHelper", "TrueTime init failed", e);
            }
            return downloadedData;
        }

        @Override
        public void onDataUpdated(Context context, ConfigDataManager dataManager, List<Map<String, String>> downloadedData) {
            AppLibraryApp app = (AppLibraryApp) context.getApplicationContext();
            PromotionContentHelper helper = app.getPromotionContentHelper();
            PromotionData promotionData = app.getPromotionData();
            if (helper == null || promotionData == null) {
                return;
            }
            if (!helper.isNotificationShown(context, promotionData)) {
                helper.saveLastTrueTime(context);
                helper.scheduleNotification(context, promotionData);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {  }

        public static final Creator<PromotionContentDataListener> CREATOR = new Creator<PromotionContentDataListener>() {
            @Override
            public PromotionContentDataListener createFromParcel(Parcel source) {
                return new PromotionContentDataListener(source);
            }

            @Override
            public PromotionContentDataListener[] newArray(int size) {
                return new PromotionContentDataListener[size];
            }
        };

        public PromotionContentDataListener() {
        }

        public PromotionContentDataListener(Parcel p) {
        }
    }

    /**
     * Passing null installs the default behaviour through the wrapper in setDataListener.
     */
    public PromotionContentHelper(int contentId) {
        super(contentId, new PromotionManagerFactory());
        setDataListener(null);
    }

    @Override
    public void setDataListener(final ContentDataListener listener) {
        super.setDataListener(new PromotionContentDataListener(){
            @Override
            public List<Map<String, String>> processDownloadedData(Context context, ConfigDataManager dataManager, List<Map<String, String>> downloadedData) {
                if (listener != null) {
                    return listener.processDownloadedData(context, dataManager, downloadedData);
                }
                return super.processDownloadedData(context, dataManager, downloadedData);
            }

            public void onNoDataDownloaded(Context context, ConfigDataManager dataManager) {
                if (listener != null) {
                    listener.onNoDataDownloaded(context, dataManager);
                }
                super.onNoDataDownloaded(context, dataManager);
            }

            public void onDataUpdated(Context context, ConfigDataManager dataManager, List<Map<String, String>> downloadedData) {
                if (listener != null) {
                    listener.onDataUpdated(context, dataManager, downloadedData);
                }
                super.onDataUpdated(context, dataManager, downloadedData);
            }
        });
    }

    public PromotionContentHelper(Parcel p) {
        super(p);
        setDataListener(null);
    }

    @Override
    protected String getJobTag() {
        return "PromotionContentHelper";
    }

    /**
     * One preferences file per contentId, so helpers for different content never share keys.
     */
    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("contentPreferences_" + contentId, Context.MODE_PRIVATE);
    }

    @Override
    protected Class<? extends JobService> getJobServiceClass() {
        return PromotionDownloadingService.class;
    }

    /**
     * Falls back to the device clock when TrueTime.now throws; commit writes synchronously.
     */
    public void saveLastTrueTime(Context context) {
        long trueTime = System.currentTimeMillis();
        try {
            trueTime = TrueTime.now().getTime();
        } catch (RuntimeException e) {
            Log.e("PromotionContentHelper", "promotion truetime failed", e);
        }
        getPrefs(context).edit().putLong("LTT", trueTime).commit();
    }

    /**
     * Returns the epoch start, time 0, when nothing was saved.
     */
    public Date getLastTrueTime(Context context) {
        long trueTime = getPrefs(context).getLong("LTT", 0);
        return new Date(trueTime);
    }

    /**
     * Keyed by the promotion's raw start string, so a promotion with a different start begins
     * unshown.
     */
    public void setNotificationShown(Context context, PromotionData data, boolean shown) {
        getPrefs(context).edit().putBoolean("notificationShowed_" + data.getStart(), shown).commit();
    }

    public boolean isNotificationShown(Context context, PromotionData data) {
        return getPrefs(context).getBoolean("notificationShowed_" + data.getStart(), false);
    }

    /**
     * Builds a PromotionData from each row cached by the data manager and keeps only those passing
     * isValid; an exception skips just that row. Returns the first valid promotion in row order,
     * or null if there is none.
     */
    public PromotionData loadPromotion(Application context) {
        ConfigDataManager dataManager = createDataManager(context);
        List<Map<String, String>> data = dataManager.fromSharedPreferences();
        List<PromotionData> promotions = new ArrayList();
        for (Map<String, String> line : data) {
            try {
                String start = line.get("start");
                String end = line.get("end");
                String timezone = line.get("timezone");
                String sku = line.get("sku");
                String hash = line.get("hash");

                String text = line.get("text");
                // The plain text key becomes the empty-string entry that PromotionData.localize
                // uses as its fallback.
                Map<String, String> textTranslations = extractPrefixed("text", line);

                PromotionData promotionData = new PromotionData(start, end, timezone, sku,text, textTranslations, hash);
                if (promotionData.isValid()) {
                    promotions.add(promotionData);
                }
            } catch (Throwable ex) {
                Log.e("PromotionContentHelper", "Failed to create downloaded promotion data", ex);
            }
        }
        return promotions.isEmpty() ? null : promotions.get(0);
    }

    /**
     * Example: with prefix text, the keys textpl and text become pl and the empty string; all
     * other keys are ignored.
     */
    private Map<String, String> extractPrefixed(String prefix, Map<String, String> data) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                result.put(entry.getKey().substring(prefix.length()), entry.getValue());
            }
        }
        return result;
    }

    /**
     * The fixed request code with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so a
     * new alarm replaces an earlier one.
     */
    public void scheduleNotification(Context context, PromotionData data) {
        Intent intent = new Intent(context, PromotionNotificationPublisher.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 4238, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Fires five minutes after the start, but no sooner than 5 seconds from now. Example: a
        // start one hour away gives 3,600,000 + 300,000 = 3,900,000 ms. A start ten minutes past
        // gives −300,000, so max picks 5,000.
        long future = System.currentTimeMillis() +
                Math.max(
                        5000,
                        data.getStartDate().getTime() - System.currentTimeMillis() + 300000
                );
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, future, pendingIntent);
    }

    /**
     * Turns the caller's config.intent into a launcher intent that starts a fresh task. It posts
     * under config.notificationId, so a repeated call replaces the earlier notification.
     */
    public void showNotification(Context context, PromotionData data, NotificationConfig config) {
        int contentIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;

        Intent notificationIntent = config.intent;
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, contentIntentFlags);
        // Before Lollipop, legacyIcon serves as the small icon; later versions use smallIcon and
        // show legacyIcon as the large icon.
        boolean useLegacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(useLegacy ? config.legacyIcon : config.smallIcon)
            .setContentTitle(context.getString(config.titleResId))
            .setContentText(data.getText(context))
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_SOUND);

        if (!useLegacy) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), config.legacyIcon));
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel, so the Promotion channel is created
        // before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "Promotion";
            String name = "Promotion";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            builder.setChannelId(id);
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationManager.notify(config.notificationId, builder.build());
    }

    /**
     * Filled in by the caller; intent must be non-null because showNotification changes it in
     * place.
     */
    public static class NotificationConfig {
        public Intent intent;
        public int notificationId;
        public int titleResId;
        public int smallIcon;
        public int legacyIcon;
    }

    public static final Creator<PromotionContentHelper> CREATOR = new Creator<PromotionContentHelper>() {
        @Override
        public PromotionContentHelper createFromParcel(Parcel source) {
            return new PromotionContentHelper(source);
        }

        @Override
        public PromotionContentHelper[] newArray(int size) {
            return new PromotionContentHelper[size];
        }
    };
}
