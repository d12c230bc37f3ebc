/*
 * Builds a transparent, single-line button that shows the privacy policy label next to an icon,
 * and opens the app's privacy policy URL when clicked. Every constructor runs the TextFitButton
 * constructor first and then calls init. The initialized flag makes any later call to init do
 * nothing. One content color is used for both the text and the icon filter. It is white by default
 * and can be overridden by the contentColor XML attribute.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.NetHelper;

public class PrivacyPolicyButton extends TextFitButton {
  protected Bitmap icon2;
  /**
   * Guards init so its setup runs at most once per instance.
   */
  protected boolean initialized = false;

  public PrivacyPolicyButton(Context context) {
    super(context);
    init(null);
  }

  public PrivacyPolicyButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public PrivacyPolicyButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs);
  }

  protected void init(AttributeSet attrs) {
    if(!initialized) {
      setBackgroundColor(Color.TRANSPARENT);
      // This replaces any relative padding the TextFitButton constructor read from XML. The 0.25
      // left fraction keeps the text to the right of the icon.
      setRelPadding(new TextFit.RelPadding(.25f, .1f, .05f, .1f));
      setMaxLines(1);
      setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
      int color = Color.WHITE;
      if(attrs != null) {
        // Load contentColor from xml and use it if present
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.PrivacyPolicyButton);
        color = array.getColor(R.styleable.PrivacyPolicyButton_contentColor, color);
        array.recycle();
      }

      setTextColor(color);
      setText(R.string.privacy_policy);
      icon2 = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_policy);
      // The insets are fractions of the view measured from each edge. The icon fits between 0.025
      // and 0.225 of the width (1 - 0.775) and between 0.1 and 0.9 of the height, so it stays left
      // of the text's 0.25 padding.
      setIcon(icon2, new RectF(0.025f, 0.1f, 0.775f, 0.1f), Matrix.ScaleToFit.CENTER);

      // Each channel becomes a 0..1 scale on the diagonal of the matrix below, which multiplies
      // the icon's own channels. White gives all ones and leaves the icon as drawn, while
      // 0xFFFF0000 keeps only the icon's red channel.
      float r = Color.red(color) / 255.0f;
      float g = Color.green(color) / 255.0f;
      float b = Color.blue(color) / 255.0f;
      float a = Color.alpha(color) / 255.0f;

      // Values for coloring icon with some color
      float[] colorMatrixValues = new float[] {
        r, 0, 0, 0, 0,
        0, g, 0, 0, 0,
        0, 0, b, 0, 0,
        0, 0, 0, a, 0,
      };

      setIconColorFilter(new ColorMatrix(colorMatrixValues));
      setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // The application object must be an AppLibraryApp, or this cast throws
          // ClassCastException on click.
          NetHelper.showPage(getContext(), ((AppLibraryApp)getContext().getApplicationContext()).getPrivacyPolicyUrl());
        }
      });
      initialized = true;
    }
  }

}
