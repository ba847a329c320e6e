package com.brabenia.streampat.utils.gcm;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import c.b.a.n;
import c.b.a.o;
import c.b.a.w.k_2;
import c.b.a.w.p;

public class RequestManager {

    private static RequestManager ourInstance;

    private o mRequestQueue;
    private k_2 mImageLoader;

    private static Context mContext;

    private RequestManager(Context context) {
        mContext = context;
        this.mRequestQueue = p.a(context.getApplicationContext());
        this.mImageLoader = new k_2(mRequestQueue, new k_2.a_2() {
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

        });
    }

    public static RequestManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new RequestManager(context);
        }
        return ourInstance;
    }

    public <T> void addToRequestQueue(n<T> req) {
        mRequestQueue.a(req);
    }


}
