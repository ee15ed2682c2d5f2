/*
 * Process-wide bitmap cache keyed by URL, created lazily under a shared lock. It is sized in bytes
 * rather than entries, because sizeOf counts row bytes times height. A 100×100 bitmap with 400 row
 * bytes therefore uses 40,000 of the default 3 MB.
 */
package com.zenratia;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

/**
 * 画像キャッシュ。
 */
public class ImageCache {

    public static int limitBytes = 1024 * 1024 * 3; // default 3MB

    public static LruCache<String, Bitmap> cache;
    public static final Object lock = new Object();

    public static void _ensureCacheAvailable() {
        synchronized (lock) {
        if (cache == null) {
            // 最大サイズ初期化
            cache = new LruCache<String, Bitmap>(limitBytes) {

                @Override
                public int sizeOf(String key, Bitmap value) {
                    return value.getRowBytes() * value.getHeight();
                }
            };
        }
        }
    }

    public static int size() {
        _ensureCacheAvailable();
        return cache.size();
    }

    public static void clear() {
        _ensureCacheAvailable();

        synchronized (lock) {
            cache.evictAll();
        }
    }

    public static void setImage(String url, Bitmap img) {
        if (img == null) {
            return;
        }

        _ensureCacheAvailable();

        synchronized (lock) {
            cache.put(url, img);
        }
    }

    public static Bitmap getImage(String url) {
        _ensureCacheAvailable();
        synchronized (lock) {
            return cache.get(url);
        }
    }

    public static void removeImage(String url) {
        _ensureCacheAvailable();
        synchronized (lock) {
            cache.remove(url);
        }
    }

    /**
     * Drops every cached bitmap and rebuilds the cache with the new limit; assigning limitBytes
     * alone would not resize a cache that already exists.
     */
    public static void setLimitBytes(int maxByte) {
        synchronized (lock) {
            limitBytes = maxByte;
            cache = null;
            _ensureCacheAvailable();
        }
    }

    /**
     * Reads the cache without creating it, so this reports "null" before first use.
     */
    public static String getCacheInfo() {
        if (cache == null) {
            return "null";
        }
        return cache.toString();
    }

    /**
     * Returns the same value as size(): with a byte-based sizeOf, LruCache.size() is a byte total.
     */
    public static int getTotalBytes() {
        _ensureCacheAvailable();
        return cache.size();
    }

    public static long getLimitBytes() {
        return limitBytes;
    }
}
