package com.pelsatro.goddess.live.listeners;

/**
 * Adds start, progress as total and current, warning and status notices.
 */
public interface ProgressCallback<T> extends ResultCallback<T> {
    void onStart();
    void onProgress(long total, long current);
    void onWarning(String warnValue);
    void onStatus(String status);
    void onFailure(String url);
    void onComplete();
    @Override
    void onError(Exception e);
}
