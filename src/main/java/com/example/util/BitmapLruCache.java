package com.example.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory bitmap cache for the image loader, sized in kilobytes.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    /**
     * @return the default cache size.
     */
    public static int defaultCacheSize() {
        // One eighth of the maximum heap, in kilobytes: a 64 MB heap gives 8192 KB.
        return (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
    }

    /**
     * Create the bitmap cache.
     */
    public BitmapLruCache() {
        this(defaultCacheSize());
    }

    /**
     * Create the bitmap cache with a given total memory cache size in kilobytes.
     *
     * @param sizeInKiloBytes The total size of the cache in kilobytes.
     */
    public BitmapLruCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    /**
     * Measures the size of the bitmap in kilobytes.
     */
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // The size must be in kilobytes to match the cache limit; bitmaps under 1 KB count as
        // zero.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
