package com.pelsatro.goddess.live.listeners;

/**
 * Adds start, progress as current out of total, warning and status notices.
 */
public interface ProgressCallback<T> extends ResultCallback<T> {
    void onStart();
    void onProgress(long current, long total);
    void onWarning(String warnValue);
    void onStatus(String status);
    @Override
    void onError(Exception e);
}
