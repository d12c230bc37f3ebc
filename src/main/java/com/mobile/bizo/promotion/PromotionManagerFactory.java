/*
 * Builds the ConfigDataManager that downloads the promotion list into its own "promotionConfig"
 * preferences; the factory has no fields, so serializing it keeps only its class.
 */
package com.mobile.bizo.promotion;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;

/**
 * Data manager of the promotion list: entries with start, end, timezone, sku, hash and text
 * (plus text&lt;language&gt; translations).
 */
public class PromotionManagerFactory implements IContentDataManagerFactory {
    /**
     * Fixed so that a serialized factory stays readable after the class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    public static final String PROMOTION_CONFIG_URL = "http://config.example/promotion/promotion.json";

    @Override
    public ConfigDataManager createDataManager(Application application) {
        return new ConfigDataManager(application, PROMOTION_CONFIG_URL, "promotionConfig");
    }
}
