/*
 * Re-schedules the promotion notification alarm after the base receiver's boot handling, since
 * AlarmManager alarms are cleared on reboot. Nothing is scheduled unless the application has both
 * a promotion helper and a loaded promotion. getContentHelper gives the base class the same
 * helper.
 */
package com.mobile.bizo.promotion;

import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.content.AbstractContentBootReceiver;
import com.mobile.bizo.content.ContentHelper;

public class PromotionBootReceiver extends AbstractContentBootReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        PromotionContentHelper promotionContentHelper = ((AppLibraryApp)context.getApplicationContext()).getPromotionContentHelper();
        PromotionData promotionData = ((AppLibraryApp)context.getApplicationContext()).getPromotionData();
        if (promotionContentHelper != null && promotionData != null) {
            promotionContentHelper.scheduleNotification(context, promotionData);
        }
    }

    @Override
    public ContentHelper getContentHelper(Context context) {
        return ((AppLibraryApp)context.getApplicationContext()).getPromotionContentHelper();
    }
}
