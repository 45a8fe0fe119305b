/*
 * Callbacks of an update download; onProgress takes the total first, then the amount done so far.
 */
package com.pelsatro.goddess.live.login;

/**
 * Follows the download of an app update.
 */
public interface ProgressView {
    void onRedirect(String url);
    void onProgress(long total, long current);
    void onComplete();
    void onStatus(String status);
    void onError(Exception e);
    void onInfo(String info);
}
