/*
 * Keeps a shared size that starts at maxSize and only shrinks. Each added view is capped at that
 * size and reports its fitted size back here.
 */
package dalvitor.scary.movie.maker;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives all added views one text size: the smallest any of them had to shrink to.
 */
public class TextFitter implements TextFitTextView.OnTextSizeListener {

	private List<TextFitTextView> views = new ArrayList<TextFitTextView>();

	private float textSize;

	public TextFitter(float maxSize) {
		textSize = maxSize;
	}

	public void addView(TextFitTextView view) {
		views.add(view);
		view.setMaxSize(textSize);
		view.setOnTextSizeListener(this);
	}

	@Override
	public void onTextSizeChanged(float size) {
		// Only a smaller size propagates. With the shared size at 20, a report of 16 caps and sets
		// every view to 16, and a later report of 18 changes nothing.
		if (size < textSize) {
			textSize = size;
			for (TextFitTextView view : views) {
				view.setMaxSize(textSize);
				view.setTextSize(textSize);
			}
		}
	}
}
