/*
 * Static helpers shared by the text-fitting widgets. applyRelPadding turns fractional padding into
 * pixel padding for a given view size. fitTextSize then searches down from a maximum for the
 * largest whole sp text size that fits the view's padded content area. Callers apply padding
 * first, because fitTextSize measures the space left inside the view's current padding.
 * OnTextSizeChangedListener reports the chosen size whenever it differs from the maximum.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.mobile.bizo.applibrary.R;

public class TextFit {

  /**
   * A per-side fraction overrides allPadding. A null side falls back to allPadding, and a null
   * allPadding counts as 0.
   */
  public static class RelPadding {
    public final Float allPadding;
    public final Float leftPadding;
    public final Float topPadding;
    public final Float rightPadding;
    public final Float bottomPadding;

    public RelPadding(float leftPadding, float topPadding, float rightPadding, float bottomPadding) {
      this(null, leftPadding, topPadding, rightPadding, bottomPadding);
    }

    public RelPadding(Float allPadding, Float leftPadding, Float topPadding, Float rightPadding, Float bottomPadding) {
      this.allPadding = allPadding;

      this.leftPadding = leftPadding;
      this.topPadding = topPadding;
      this.rightPadding = rightPadding;
      this.bottomPadding = bottomPadding;
    }

    /**
     * Each attribute missing from the XML becomes null, so a side left unset inherits
     * textRelPadding in applyRelPadding.
     */
    public static RelPadding fromAttributes(Context context, AttributeSet attrs) {
      TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TextFitButton);

      RelPadding result = new RelPadding(readOptionalFloat(array, R.styleable.TextFitButton_textRelPadding),
          readOptionalFloat(array, R.styleable.TextFitButton_textRelPaddingLeft),
          readOptionalFloat(array, R.styleable.TextFitButton_textRelPaddingTop),
          readOptionalFloat(array, R.styleable.TextFitButton_textRelPaddingRight),
          readOptionalFloat(array, R.styleable.TextFitButton_textRelPaddingBottom));

      array.recycle();
      return result;
    }

    private static Float readOptionalFloat(TypedArray array, int index) {
      return array.hasValue(index) ? array.getFloat(index, 0) : null;
    }
  }

  public static interface OnTextSizeChangedListener {
    public void onTextSizeChanged(float newSize);
  }

  /**
   * A null relPadding keeps the view's current pixel padding. Otherwise left and right are
   * fractions of the width, and top and bottom are fractions of the height, each truncated to int.
   * For example, width 200, height 80, left 0.25 and no top or allPadding give 50 px left and 0 px
   * top.
   */
  public static void applyRelPadding(View view, int width, int height, RelPadding relPadding) {
    float allPadding = relPadding != null && relPadding.allPadding != null ? relPadding.allPadding : 0.0f;

    Rect rect = new Rect(
        (relPadding == null ? view.getPaddingLeft() : (int)(relPadding.leftPadding != null ? width * relPadding.leftPadding : width * allPadding)),
        (relPadding == null ? view.getPaddingTop() : (int)(relPadding.topPadding != null ? height * relPadding.topPadding : height * allPadding)),
        (relPadding == null ? view.getPaddingRight() : (int)(relPadding.rightPadding != null ? width * relPadding.rightPadding : width * allPadding)),
        (relPadding == null ? view.getPaddingBottom() : (int)(relPadding.bottomPadding != null ? height * relPadding.bottomPadding : height * allPadding)));

    view.setPadding(rect.left, rect.top, rect.right, rect.bottom);
  }

  public static void fitTextSize(TextView view, float maxSize, int maxLines, OnTextSizeChangedListener listener) {
    fitTextSize(view, null, null, maxSize, maxLines, false, listener);
  }

  public static void fitTextSize(TextView view, float maxSize, int maxLines, boolean canOverflow, OnTextSizeChangedListener listener) {
    fitTextSize(view, null, null, maxSize, maxLines, canOverflow, listener);
  }
  
  /**
   * A null height or width is taken from the view's padded size, with the width cut to 95%. If
   * either is zero or less, as before layout, nothing changes.
   */
  public static void fitTextSize(TextView view, Integer height, Integer width, float maxSize, int maxLines, boolean canOverflow, OnTextSizeChangedListener listener) {
    float startSize = maxSize;

    if(height == null) {
      height = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
    }

    if(width == null) {
      width = (int)((view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) * 0.95f);
    }

    if(height > 0 && width > 0) {
      TextPaint paint = new TextPaint();
      paint.setTypeface(view.getTypeface());
      StaticLayout fitLayout = null;

      // Starts one above maxSize, so the first pass through the loop tests maxSize itself.
      float size = maxSize + 1.0f;

      // Shrink the text size step by step until the text fits the available height and line limit
      do {
        size -= 1.0f;
        // Sizes are in sp and are converted to pixels for measuring. This matches setTextSize
        // below, whose float overload also takes sp.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, view.getResources().getDisplayMetrics()));

        // The loop continues while the first maxLines lines are taller than the height. Unless
        // canOverflow is set, it also continues while the text wraps into more than maxLines
        // lines. For example, text that wraps to 3 lines at size 50 with maxLines 1 keeps
        // shrinking until one line holds it.
        fitLayout = new StaticLayout(view.getText(), paint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
      } while(fitLayout.getLineTop(Math.min(fitLayout.getLineCount(), maxLines)) > height || (!canOverflow && fitLayout.getLineCount() > maxLines));
      
      view.setTextSize(size);

      // Fires only when the text had to shrink below maxSize.
      if(listener != null && startSize != size) {
        listener.onTextSizeChanged(size);
      }
    }
  }

}
