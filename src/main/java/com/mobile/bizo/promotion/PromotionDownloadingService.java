/*
 * Gives the base downloading service the CREATOR of PromotionContentHelper, so the job can rebuild
 * the helper from its parcel. PromotionContentHelper names this class as its job service.
 */
package com.mobile.bizo.promotion;

import android.os.Parcelable;

import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;

/**
 * Downloading service for PromotionContentHelper.
 */
public class PromotionDownloadingService extends ContentDownloadingService {

    @Override
    protected Parcelable.Creator<? extends ContentHelper> getHelperCreator() {
        return PromotionContentHelper.CREATOR;
    }
}
