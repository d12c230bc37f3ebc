/*
 * Toggle button with the same text fitting as TextFitButton but no icon. On a size change it turns
 * relPadding into pixel padding, then shrinks the text from maxSize until it fits within maxLines.
 * Switching the toggle changes its text, so each switch refits through onTextChanged.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class TextFitToggleButton extends ToggleButton {

  private float maxSize = 50.0f;

  private int maxLines = 1;

  /**
   * Null when the button is built without attributes. In that case applyRelPadding keeps the
   * existing pixel padding.
   */
  private TextFit.RelPadding relPadding;

  private TextFit.OnTextSizeChangedListener textSizeListener;

  public TextFitToggleButton(Context context) {
    super(context);
  }

  public TextFitToggleButton(Context context, AttributeSet attrs) {
    super(context, attrs);

    readAttributes(context, attrs);
  }

  public TextFitToggleButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    readAttributes(context, attrs);
  }

  private void readAttributes(Context context, AttributeSet attrs) {
    relPadding = TextFit.RelPadding.fromAttributes(context, attrs);
  }

  public void setMaxSize(float maxSize) {
    this.maxSize = maxSize;
  }

  @Override
  public void setMaxLines(int maxLines) {
    this.maxLines = maxLines;
  }

  public void setOnTextSizeChangedListener(TextFit.OnTextSizeChangedListener textSizeListener) {
    this.textSizeListener = textSizeListener;
  }

  @Override
  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    fitText();
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Padding must be set before fitText, because fitTextSize measures the area inside the
    // padding.
    TextFit.applyRelPadding(this, w, h, relPadding);

    fitText();
    super.onSizeChanged(w, h, oldw, oldh);
  }

  private void fitText() {
    TextFit.fitTextSize(this, maxSize, maxLines, textSizeListener);
  }

}
