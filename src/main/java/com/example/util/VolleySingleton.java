package com.example.util;

import android.content.Context;

import com.android.volley.l;
import com.android.volley.m;
import com.android.volley.toolbox.h;

public class VolleySingleton {
    private m requestQueue;
    private h imageLoader;
    private static VolleySingleton instance = null;

    private VolleySingleton(Context context) {
        requestQueue = com.android.volley.toolbox.m.a(context);
        // The image loader caches in a BitmapLruCache at the default size, one eighth of the heap.
        imageLoader = new h(requestQueue,
                new BitmapLruCache());
    }

    /**
     * Created on the first call; later calls ignore their context.
     */
    public static VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }


    public m getRequestQueue() {
        return requestQueue;
    }

    public h getImageLoader() {
        return imageLoader;
    }

    public <T> void addToRequestQueue(l<T> req) {
        req.a((Object) "hair");
        getRequestQueue().a(req);
    }

}
