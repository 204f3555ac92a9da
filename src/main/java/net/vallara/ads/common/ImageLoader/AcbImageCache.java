/*
 * Holds decoded bitmaps in a single process-wide LRU cache sized in kilobytes. Each key joins the
 * caller's key with the decode options through getKeyString, so one image decoded with different
 * options is stored separately. The static initializer calls init with about 2% of the heap limit,
 * and once a cache exists later init calls do nothing. addBitmap, getBitmap and clear lock on the
 * cache instance.
 */
package net.vallara.ads.common.ImageLoader;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

public class AcbImageCache {
    private static LruCache<String, Bitmap> mMemoryCache;

    static {
        // The cache size is 2/100 of the max memory, in KB.
        init(Math.round(Runtime.getRuntime().maxMemory() / 1024 * 2 / 100));
    }

    /**
     * Ignored once a cache exists or when the size is not positive; for a 256 MB heap the static
     * initializer passes 262144 * 2 / 100 = 5242 KB.
     */
    public static void init(int mCacheSizeInKb) {
        if (mMemoryCache == null && mCacheSizeInKb > 0) {
            mMemoryCache = new ImageLruCache(mCacheSizeInKb);
        }
    }

    public static void clear() {
        if (mMemoryCache != null) {
            synchronized (mMemoryCache) {
                mMemoryCache.evictAll();
            }
        }
    }

    static void addBitmap(String key, Bitmap mBitmap, BitmapFactory.Options op) {
        if (mBitmap != null) {
            if (mMemoryCache != null && !TextUtils.isEmpty(key)) {
                synchronized (mMemoryCache) {
                    mMemoryCache.put(getKeyString(key, op), mBitmap);
                }
            }
        }
    }

    /**
     * After the locked lookup, creating a Handler throws on a thread with no Looper, so a hit is
     * returned only on Looper threads; getBitmapWithoutRetain skips both this check and the lock.
     */
    static Bitmap getBitmap(String key, BitmapFactory.Options op) {
        if (mMemoryCache == null || TextUtils.isEmpty(key)) return null;

        Bitmap bitmap;
        synchronized (mMemoryCache) {
            bitmap = mMemoryCache.get(getKeyString(key, op));
            if (bitmap == null) {
                return null;
            }
        }
        try {
            new Handler();
        } catch (Exception e) {
            return null;
        }
        return bitmap;
    }

    static void removeCache(String key, BitmapFactory.Options op) {
        if (mMemoryCache != null && !TextUtils.isEmpty(key)) {
            String keyString = getKeyString(key, op);
            mMemoryCache.remove(keyString);
        }
    }

    static Bitmap getBitmapWithoutRetain(String key, BitmapFactory.Options op) {
        if (mMemoryCache == null || TextUtils.isEmpty(key)) return null;

        return mMemoryCache.get(getKeyString(key, op));
    }

    /**
     * With null options the raw key is used; otherwise booleans become T or F and numeric fields
     * are appended, so any option change yields a different key.
     */
    private static String getKeyString(String key, BitmapFactory.Options options) {
        if (options == null) return key;

        return new StringBuilder(key).append("_")
                .append(options.inPurgeable ? "T" : "F").append(options.inDensity)
                .append(options.inDither ? "T" : "F").append(options.inSampleSize)
                .append(options.inInputShareable ? "T" : "F")
                .append(options.inPreferredConfig != null ? options.inPreferredConfig.ordinal() : 0)
                .append(options.inScaled ? "T" : "F").append(options.inScreenDensity).append("_")
                .append(options.inTargetDensity).toString();
    }

    private static class ImageLruCache extends LruCache<String, Bitmap> {

        public ImageLruCache(int cacheSizeInKb) {
            super(cacheSizeInKb);
        }

        /**
         * Sizes are in KB to match the maximum passed to init. A 100x100 ARGB_8888 bitmap is 40000
         * bytes and counts as 39; anything under 1 KB counts as 1, so every entry uses capacity.
         */
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            int size = getBitmapSize(bitmap) / 1024;
            return size == 0 ? 1 : size;
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
                                    Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        private int getBitmapSize(Bitmap bitmap) {
            // getByteCount exists only from API 12; older releases compute row bytes times height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                return bitmap.getByteCount();
            }
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }
}
