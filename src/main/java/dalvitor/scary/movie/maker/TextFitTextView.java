/*
 * A TextView that shrinks its text size in whole-sp steps from maxSize until the text fits the
 * padded height and the line limit. It refits on every text or size change, and it reports the
 * chosen size to an optional listener when that size differs from the maximum.
 */
package dalvitor.scary.movie.maker;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class TextFitTextView extends TextView
{
	/**
	 * Starting size in sp, and the largest size fitText will try.
	 */
	private float maxSize = 50;
	private int maxLines = 100;
	
	private OnTextSizeListener textSizeListener = null; 
	
	public static interface OnTextSizeListener {		
		public void onTextSizeChanged(float textSize);
	}
	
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
	
	public void setOnTextSizeListener(OnTextSizeListener textSizeListener) {
		this.textSizeListener = textSizeListener;
	}
	
	/**
	 * The limit is only stored here for fitText; super.setMaxLines is not called.
	 */
	@Override
	public void setMaxLines(int maxlines) {
		this.maxLines = maxlines;
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		fitText(this, maxSize);
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		fitText(this, maxSize);
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
    private void fitText(TextView textView, float maxSize) {
    	int textHeight = textView.getHeight() - getPaddingTop() - getPaddingBottom();
    	// Only 95% of the padded width is offered to the layout, which leaves a small side margin.
    	int textWidth = (int)((textView.getWidth() - getPaddingLeft() - getPaddingRight()) * 0.95f);
        // Before the first layout the height is zero, so nothing is fitted until onSizeChanged
        // delivers a real size.
        if (textHeight <= 0)
            return;
        
        TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(getTypeface());
 
        // Starting one above maxSize makes the first pass try maxSize itself. Example: with 50 it
        // tries 50, 49, 48 and stops at the first size that fits. If none fits, the loop ends at
        // 1.
        float currentSize = maxSize + 1;
        boolean multiLineDetected = false;
        while (currentSize > 1f) {
            currentSize = currentSize - 1;
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, currentSize, this.getResources().getDisplayMetrics()));
			StaticLayout layout = new StaticLayout(this.getText(), textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
			multiLineDetected = (layout.getHeight() > textHeight || layout.getLineCount() > maxLines);
			if (!multiLineDetected) {
				break;
			}
        }
 
        // The plain float overload of setTextSize uses sp, the same unit the loop measured in.
        textView.setTextSize(currentSize);
        // The listener is not called when the text already fits at maxSize.
        if(textSizeListener != null && currentSize != maxSize) {
        	textSizeListener.onTextSizeChanged(currentSize);
        }
    }
}
