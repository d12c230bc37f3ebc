/*
 * Decodes image files into bitmaps one at a time on a single background thread, keeping them in an
 * LRU cache keyed by the File. The caller's callback first decides whether a decode is still
 * wanted, then receives the bitmap or an error on that background thread. The downscale factor
 * comes from a pluggable calculator, fixed at 1 unless changed.
 */
package dalvitor.scary.movie.maker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    public interface SampleSizeCalculator {

        int calculateSampleSize(int width, int height);
    }

    /**
     * All three methods run on the loader's thread; id is the File given to load.
     */
    public interface LoadCallback {

        boolean shouldLoad(Object id);

        void onLoaded(Object id, Bitmap bmp);

        void onError(Object id, Exception e);
    }

    private static class FixedSampleSizeCalculator implements SampleSizeCalculator {

        public final int size;

        public FixedSampleSizeCalculator(int size) {
            this.size = size;
        }

        @Override
        public int calculateSampleSize(int width, int height) {
            return this.size;
        }
    }

    private ExecutorService executor;
    private BitmapLruCache cache;
    private Context context;
    private SampleSizeCalculator sampleSizeCalculator;

    public ImageLoader(Context context, int cacheSizeInBytes) {
        this.context = context;
        this.cache = new BitmapLruCache(cacheSizeInBytes);
        this.executor = Executors.newSingleThreadExecutor();
        setFixedSampleSize(1);
    }

    public void setFixedSampleSize(final int sampleSize) {
        this.sampleSizeCalculator = new FixedSampleSizeCalculator(sampleSize);
    }

    public void setSampleSizeCalculator(SampleSizeCalculator sampleSizeCalculator) {
        this.sampleSizeCalculator = sampleSizeCalculator;
    }

    public void load(final File file, final LoadCallback callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, not when it is queued, so requests the caller no
                // longer wants are skipped without decoding.
                if (callback.shouldLoad(file)) {
                    Bitmap bmp = loadBitmap(file);
                    if (bmp != null) {
                        callback.onLoaded(file, bmp);
                    } else {
                        // No exception is available here, so null is passed.
                        callback.onError(file, null);
                    }
                }
            }
        });
    }

    public Bitmap getCachedBitmap(Object id) {
        return cache.get(id);
    }

    private Bitmap loadBitmap(File file) {
        Bitmap bmp = getCachedBitmap(file);
        if (bmp == null) {
            BitmapFactory.Options op = new BitmapFactory.Options();
            // The first pass reads only the size, letting the calculator choose inSampleSize; for
            // example a 4000x3000 file with sample size 4 decodes at 1000x750.
            op.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), op);
            op.inSampleSize = sampleSizeCalculator.calculateSampleSize(op.outWidth, op.outHeight);
            op.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), op);
            cache.put(file, bmp);
        }
        return bmp;
    }
}
