/*
 * Lazily creates a single process-wide holder for a Volley request queue and an image loader, so
 * every caller of getInstance shares one queue. The queue is built from the application context.
 * The image cache's LruCache counts entries rather than bytes, holding at most 20 bitmaps keyed by
 * URL. Only the first caller's context is stored; contexts passed later are ignored.
 */
package com.brabenia.streampat.utils.gcm;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestManager {

    private static RequestManager ourInstance;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private static Context mContext;

    private RequestManager(Context context) {
        mContext = context;
        this.mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        this.mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
            @Override public Bitmap getBitmap(String url) { return cache.get(url); }
            @Override public void putBitmap(String url, Bitmap bitmap) { cache.put(url, bitmap); }

        });
    }

    public static RequestManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new RequestManager(context);
        }
        return ourInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        mRequestQueue.add(req);
    }


}
