package com.quavador.service.data;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory bitmap cache of RequestHelper's ImageLoader: an LruCache holding up to 20 bitmaps,
 * keyed by the loader's cache key.
 */
class MemoryImageCache implements ImageLoader.ImageCache {
    final RequestHelper helper;
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

    MemoryImageCache(RequestHelper requestHelper) {
        this.helper = requestHelper;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
