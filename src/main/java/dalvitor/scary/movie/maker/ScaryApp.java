/*
 * Keeps decoded background bitmaps for at most three views. A view that asks again keeps its
 * bitmap, and a new view evicts the oldest one. setCachedBackground keeps recentViews in
 * least-recently-used order, loadBackground decodes a raw resource into the view's background, and
 * recycleBackground detaches a view's bitmap and recycles it.
 */
package dalvitor.scary.movie.maker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.mobile.bizo.common.AppLibraryApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public class ScaryApp extends AppLibraryApp {
	
	/**
	 * Oldest view first; the last element is the most recently used view.
	 */
	private LinkedList<View> recentViews = new LinkedList<View>();
	
    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void loadBackground(View view, int resId) {
        InputStream inputStream = getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        // A failed close is ignored, because the bitmap has already been decoded.
        try { inputStream.close(); } catch (IOException e) { }
        view.setBackgroundDrawable(new BitmapDrawable(bitmap));
    }
    
    private void recycleBackground(View view) {
    	Drawable drawable = null;
    	if(view != null) {
    		drawable = view.getBackground();
    		view.setBackgroundDrawable(null);
    	}
		if(drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
			if(bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
				bitmapDrawable.getBitmap().recycle();
			}
		}
    }
    
    public void setCachedBackground(View view, int resId) {
        // A view already in the list only moves to the end; its bitmap is not reloaded, even if
        // resId differs.
        int index = recentViews.indexOf(view);
        if(index > -1) {
        	recentViews.remove(index);
        	recentViews.addLast(view);
        } else {
	    	// Example: with views A, B, C cached, a new view D evicts A and recycles its bitmap,
	    	// leaving B, C, D.
	    	while(recentViews.size() >= 3) {
	    		recycleBackground(recentViews.pollFirst());
	    	}
        	recentViews.addLast(view);
        	loadBackground(view, resId);
		}
    }
	
    @Override
    protected boolean isACRAEenabled() {
        return false;
    }
}
