/*
 * Image view whose color filter follows a ColorStateList. When the drawable state changes, for
 * example on press or focus, the color for the new state becomes the filter. The list comes from
 * the tintColor XML attribute or from setColorFilter(ColorStateList).
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mobile.bizo.applibrary.R;

public class TintableImageView extends ImageView {
  protected ColorStateList tintColor;

  public TintableImageView(Context context) {
    super(context);
  }

  public TintableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);

    readAttributes(context, attrs, 0);
  }

  public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    readAttributes(context, attrs, defStyle);
  }
  
  private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyle, 0);
    tintColor = array.getColorStateList(R.styleable.TintableImageView_tintColor);
    array.recycle();
  }
  
  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // Only a stateful list can give a different color for a new state, so only such a list is
    // reapplied here.
    if(tintColor != null && tintColor.isStateful()) 
      applyTint();
  }

  public void setColorFilter(ColorStateList tintColor) {
    this.tintColor = tintColor;
    // A null list throws NullPointerException here. States the list has no entry for get color 0.
    super.setColorFilter(tintColor.getColorForState(getDrawableState(), 0));
  }

  private void applyTint() {
    setColorFilter(tintColor.getColorForState(getDrawableState(), 0));
  }
}
