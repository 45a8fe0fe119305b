/*
 * Lazily builds one LibVLC with 1500 ms of network caching and hands the same instance to every
 * caller.
 */
package com.pelsatro.goddess.live.player;

import com.pelsatro.goddess.publics.TVApplication;

import org.videolan.libvlc.LibVLC;

import java.util.ArrayList;

/**
 * The one LibVLC instance of the app, made on first use.
 */
public class LibVlcFactory {

    private static LibVLC libVLC;

    /**
     * synchronized, so two threads calling it at the same time for the first time cannot build two
     * instances.
     */
    public static synchronized LibVLC get() {
        if (libVLC == null) {
            ArrayList<String> options = new ArrayList<>();
            options.add("--network-caching=1500");
            libVLC = new LibVLC(TVApplication.getInstance(), options);
        }
        return libVLC;
    }
}
