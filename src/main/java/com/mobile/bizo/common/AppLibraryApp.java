/*
 * Sets up crash reporting and schedules the promotion content download when the process starts,
 * and hands out one lazily built promotion helper and its stored promotion.
 */
package com.mobile.bizo.common;

import android.app.Application;

import com.mobile.bizo.promotion.PromotionContentHelper;
import com.mobile.bizo.promotion.PromotionData;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Base application of the library's apps: crash reporting and the promotion content.
 */
// ACRA.init reads this (inherited) annotation; without it ACRA stays uninitialized.
@ReportsCrashes(formKey = "")
public class AppLibraryApp extends Application {
	private static final int PROMOTION_CONTENT_ID = 24 * 60 * 60 * 1000;

	private PromotionContentHelper promotionContentHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		// ACRA.getErrorReporter() throws before init, so ACRA is always initialized and only
		// switched off when the app does not want reports.
		ACRA.init(this);
		ACRA.getErrorReporter().setEnabled(isACRAEenabled());
		// The helper is created here if needed, so later calls to the getter return this same
		// instance.
		getPromotionContentHelper().scheduleDownload(this);
	}

	protected boolean isACRAEenabled() {
		return true;
	}

	/**
	 * Synchronized so the UI thread and the promotion receiver, which both reach this getter,
	 * never build two helpers; it never returns null.
	 */
	public synchronized PromotionContentHelper getPromotionContentHelper() {
		if (promotionContentHelper == null) {
			promotionContentHelper = new PromotionContentHelper(PROMOTION_CONTENT_ID);
		}
		return promotionContentHelper;
	}

	/**
	 * @return the stored valid promotion, or null
	 */
	public PromotionData getPromotionData() {
		// Reads storage on every call; no promotion is cached here.
		return getPromotionContentHelper().loadPromotion(this);
	}

	public String getPrivacyPolicyUrl() {
		return "http://studio.example/privacy_policy.html";
	}
}
