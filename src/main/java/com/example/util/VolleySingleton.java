/*
 * Holds one process-wide Volley request queue and an ImageLoader backed by a BitmapLruCache of the
 * default size. getInstance builds it on the first call using that call's context; later calls
 * return the same instance and ignore their context.
 */
package com.example.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private static VolleySingleton instance = null;

    private VolleySingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context);
        imageLoader = new ImageLoader(requestQueue,
                new BitmapLruCache());
    }

    public static VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }


    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Every request gets the tag "hair", so all of them can be cancelled together through the
        // queue's cancelAll with that tag.
        req.setTag("hair");
        getRequestQueue().add(req);
    }

}
