/*
 * Holds one advertised app's link and banner source, and turns the banner into a Drawable on
 * demand.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * One advertised app: its store link and its banner, either a drawable resource (default data)
 * or a downloaded image file.
 */
public class AppData {
	private String link;
	private int bannerResId;
	private File bannerFile;

	public AppData(String link, int bannerResId) {
		this.link = link;
		this.bannerResId = bannerResId;
	}

	public AppData(String link, File bannerFile) {
		this.link = link;
		this.bannerFile = bannerFile;
	}

	public String getLink() {
		return link;
	}

	public Drawable getBannerDrawable(Context context) {
		// bannerFile is set only by the file constructor, so instances built from a resource id
		// always take the resource path below.
		if (bannerFile != null) {
			// The image is decoded from disk on every call; nothing is cached.
			return new BitmapDrawable(context.getResources(), bannerFile.getAbsolutePath());
		}
		return context.getResources().getDrawable(bannerResId);
	}
}
