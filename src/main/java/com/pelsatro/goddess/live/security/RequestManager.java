/*
 * Lazy singleton whose queue stays null until init runs; CacheUtil.prepare calls init the first
 * time a request is sent.
 */
package com.pelsatro.goddess.live.security;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Holds the one Volley request queue of the app.
 */
public class RequestManager {

    private static RequestManager instance;
    private RequestQueue requestQueue;

    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    public void init(Context context) {
        // Responses are cached on disk in a "volley" folder under the app's cache dir, and
        // HurlStack sends requests through HttpURLConnection.
        requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        // A queue dispatches nothing until it is started, and each init call builds and starts a
        // new queue.
        requestQueue.start();
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
