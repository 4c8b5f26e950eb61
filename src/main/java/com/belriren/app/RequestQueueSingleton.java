/*
 * Holds one process-wide Volley queue, created on the first getInstance call, together with a
 * bearer token that every caller shares and an ImageLoader backed by an in-memory LRU cache.
 */
package com.belriren.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley request queue of the app, the bearer token its requests carry, and an image
 * loader with an in-memory bitmap cache.
 */
public class RequestQueueSingleton {
    /**
     * Created lazily; getInstance is synchronized so two threads cannot each build a queue.
     */
    private static RequestQueueSingleton mInstance = null;

    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;
    /**
     * Null until setRequestToken is called, and readers add the token only when it is non-null.
     */
    private String mRequestToken = null;

    private RequestQueueSingleton(Context context) {
        // Uses the application context so the long-lived queue holds no activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // With the default sizeOf each bitmap counts as 1, so at most 40 bitmaps stay cached,
            // whatever their size.
            private final LruCache<String, Bitmap> mCache = new LruCache<>(40);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    public static synchronized RequestQueueSingleton getInstance(Context context) {
        if (mInstance == null) {
            // Only the first caller's context is used; contexts passed later are ignored.
            mInstance = new RequestQueueSingleton(context);
        }
        return mInstance;
    }

    public String getRequestToken() {
        return mRequestToken;
    }

    public void setRequestToken(String requestToken) {
        mRequestToken = requestToken;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
