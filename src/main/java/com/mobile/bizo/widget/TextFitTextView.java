/*
 * Text view that refits its text size on every text or size change, within maxSize and maxLines,
 * unless sizeLocked is set. Unlike the buttons it applies no relative padding, so fitting uses
 * whatever pixel padding the view already has.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextFitTextView extends TextView {
  protected boolean sizeLocked;
  
  protected float maxSize = 50;

  /**
   * The default of 100 lets the text wrap freely before it has to shrink.
   */
  protected int maxLines = 100;

  /**
   * Passed to fitTextSize as canOverflow. When true, text may wrap past maxLines as long as its
   * first maxLines lines fit the height.
   */
  protected boolean fitOnlyHeight = false;

  protected TextFit.OnTextSizeChangedListener textSizeListener;

  public TextFitTextView(Context context) {
    super(context);
  }

  public TextFitTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TextFitTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setMaxSize(float maxSize) {
    this.maxSize = maxSize;
  }

  public void setOnTextSizeChangedListener(TextFit.OnTextSizeChangedListener textSizeListener) {
    this.textSizeListener = textSizeListener;
  }

  @Override
  public void setMaxLines(int maxLines) {
    this.maxLines = maxLines;
  }

  public void setFitOnlyHeight(boolean fitOnlyHeight) {
    this.fitOnlyHeight = fitOnlyHeight;
  }

  public boolean isSizeLocked() {
    return sizeLocked;
  }
  
  /**
   * Locking keeps the current size. Unlocking does not refit until the next text or size change.
   */
  public void setSizeLocked(boolean sizeLocked) {
    this.sizeLocked = sizeLocked;
  }
  
  @Override
  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    fitText();
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    fitText();
    super.onSizeChanged(w, h, oldw, oldh);
  }

  protected void fitText() {
    if(!isSizeLocked()) {
      TextFit.fitTextSize(this, maxSize, maxLines, fitOnlyHeight, textSizeListener);
    }
  }

}
