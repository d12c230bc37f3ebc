/*
 * Caches bitmaps with the capacity counted in bytes, and recycles each bitmap once it leaves the
 * cache.
 */
package dalvitor.scary.movie.maker;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

public class BitmapLruCache extends LruCache<Object, Bitmap> {
	
	public BitmapLruCache(int maxSize) {
		super(maxSize);
	}
	
	/**
	 * Uses the best byte count the API level offers; older devices get row bytes times height,
	 * e.g. 400 × 300 = 120000.
	 */
	@Override
	@SuppressLint("NewApi")
	protected int sizeOf(Object key, Bitmap bitmap) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return bitmap.getAllocationByteCount();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			return bitmap.getByteCount();
		} else {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	}
	
	@Override
	protected void entryRemoved(boolean evicted, Object key, Bitmap oldValue, Bitmap newValue) {
		oldValue.recycle();
	}
}
