/*
 * Measures an ImageView so that its height follows the drawable's aspect ratio at the offered
 * width.
 */
package com.mobile.bizo.moreapps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that takes the width it is given and a height that keeps the drawable's aspect
 * ratio, e.g. a 600x150 banner in 400 px is 100 px high.
 */
public class StrechableImageView extends ImageView {

	public StrechableImageView(Context context) {
		super(context);
	}

	public StrechableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			// Without a drawable, or with one that has no intrinsic size (reported as -1),
			// measuring falls back to ImageView's own rules.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The float cast keeps the ratio from being truncated: a 300x200 drawable at 900 px gives
		// round(900 * 0.666...) = 600, while integer division 200/300 would give 0.
		int height = Math.round(width * (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
		setMeasuredDimension(width, height);
	}
}
