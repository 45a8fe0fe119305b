/*
 * Base of the one-shot request classes. A subclass supplies call(), and start() hands the instance
 * to TVApplication's executor. run() then delivers either the result or the thrown exception to
 * the callback through a Handler on the main looper.
 */
package com.pelsatro.goddess.live.api;

import android.os.Handler;
import android.os.Looper;

import com.pelsatro.goddess.live.listeners.ResultCallback;
import com.pelsatro.goddess.publics.TVApplication;

/**
 * Runs a blocking server call on the app's thread pool and answers its callback on the main
 * thread.
 */
abstract class BackgroundCall<T> implements Runnable {

    private final ResultCallback<T> listener;
    /**
     * Bound to the main looper when it is built, so the callbacks reach the UI thread whichever
     * thread runs run().
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    BackgroundCall(ResultCallback<T> listener) {
        this.listener = listener;
    }

    abstract T call() throws Exception;

    void start() {
        TVApplication.execute(this);
    }

    @Override
    public void run() {
        try {
            final T result = call();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        } catch (final Exception e) {
            // Any exception from call(), runtime ones included, becomes onError, and onSuccess is
            // then never called.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(e);
                }
            });
        }
    }
}
