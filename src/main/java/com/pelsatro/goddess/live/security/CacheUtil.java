/*
 * Lazily initializes RequestManager's queue with the application instance; once the queue exists,
 * later calls do nothing.
 */
package com.pelsatro.goddess.live.security;

import com.pelsatro.goddess.publics.TVApplication;

/**
 * Called before a request is queued: makes sure the request queue exists.
 */
public class CacheUtil {

    public static void prepare() {
        if (RequestManager.getInstance().getRequestQueue() == null) {
            RequestManager.getInstance().init(TVApplication.getInstance());
        }
    }
}
