/*
 * Button that shrinks its text to fit its bounds and can draw a scaled, color-filtered bitmap icon
 * over its content. On a size change it first turns relPadding into pixel padding and then refits
 * the text. A text change refits using the current padding. The icon's placement is recomputed on
 * every draw from the fractional insets in iconRect, so it follows the view's size.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

public class TextFitButton extends Button {

  /**
   * Upper bound, in sp, for the fitting search.
   */
  private float maxSize = 50.0f;

  private int maxLines = 1;

  private TextFit.RelPadding relPadding;

  private TextFit.OnTextSizeChangedListener textSizeListener;
  
  private Bitmap icon;
  
  private RectF iconRect;
  
  private Matrix.ScaleToFit iconScaleType;

  private Matrix iconMatrix = new Matrix();

  private RectF iconSrcRect = new RectF();

  private RectF iconDstRect = new RectF();

  private Paint iconPaint = new Paint();
  
  public TextFitButton(Context context) {
    super(context);
  }

  public TextFitButton(Context context, AttributeSet attrs) {
    super(context, attrs);

    readAttributes(context, attrs);
  }

  public TextFitButton(Context context, AttributeSet attrs, int defStyle) {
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

  public void setRelPadding(TextFit.RelPadding relPadding) {
    this.relPadding = relPadding;

    // Before layout the width and height are 0, so the padding waits for onSizeChanged. After
    // layout it is applied at once.
    int width = getWidth();
    int height = getHeight();
    if(width > 0 && height > 0) {
      TextFit.applyRelPadding(this, width, height, relPadding);

      fitText();
    }
  }

  public void setOnTextSizeChangedListener(TextFit.OnTextSizeChangedListener textSizeListener) {
    this.textSizeListener = textSizeListener;
  }

  @Override
  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    // Before layout fitTextSize sees a zero size and does nothing, which leaves the fit to
    // onSizeChanged.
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
  
  public void setIcon(Bitmap icon, RectF iconRect, Matrix.ScaleToFit iconScaleType) {
    this.icon = icon;
    this.iconRect = iconRect;
    this.iconScaleType = iconScaleType;
    invalidate();    
  }

  public void setIconColorFilter(ColorMatrix colorMatrix) {
    iconPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    invalidate();    
  }

  @Override
  protected void onDraw(Canvas canvas)  {
    super.onDraw(canvas);
    
    if(icon != null && iconRect != null && iconScaleType != null) {
      iconSrcRect.set(0, 0, icon.getWidth(), icon.getHeight());
      // iconRect holds insets as fractions of each edge, so right and bottom are subtracted from
      // 1. For example, width 200 and right 0.775 put the right edge at 45.
      iconDstRect.set((int)(iconRect.left * getWidth()), (int)(iconRect.top * getHeight()), (int)((1.0f - iconRect.right) * getWidth()), (int)((1.0f - iconRect.bottom) * getHeight()));
      // The scale type decides how the bitmap fills the box. CENTER, for instance, keeps the
      // aspect ratio and centers it.
      iconMatrix.setRectToRect(iconSrcRect, iconDstRect, iconScaleType);
      iconPaint.setAntiAlias(true);
      canvas.drawBitmap(icon, iconMatrix, iconPaint);
    }
  }

}
