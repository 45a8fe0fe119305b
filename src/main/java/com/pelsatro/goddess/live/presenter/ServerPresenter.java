/*
 * Drives an APK download through UpdateChecker and turns its progress callbacks into ProgressView
 * calls. The constructor creates the checker with the context and this presenter as callback, and
 * execute starts downloadApk. Messages go to onInfo, failures to onRedirect, completion and
 * progress pass straight through. Warnings, status text and the start event all go to onStatus.
 */
package com.pelsatro.goddess.live.presenter;

import android.content.Context;

import com.pelsatro.goddess.live.listeners.ProgressCallback;
import com.pelsatro.goddess.live.servers.UpdateChecker;
import com.pelsatro.goddess.live.login.ProgressView;

public class ServerPresenter implements ProgressCallback<String> {

    private ProgressView view;
    private UpdateChecker updateChecker;

    public ServerPresenter(Context context, ProgressView view) {
        this.view = view;
        this.updateChecker = new UpdateChecker(context, this);
    }

    /**
     * Unlike the other presenters, there is no try/catch here, so an exception thrown by
     * downloadApk reaches the caller.
     */
    public void execute(String url) {
        updateChecker.downloadApk(url);
    }

    /**
     * The body does nothing with the result; because the method is public and not final, a
     * subclass can override it to act on success.
     */
    public void handleResult(String result) {}

    @Override
    public void onMessage(String message) {
        view.onInfo(message);
    }

    @Override
    public void onError(Exception e) {
        view.onError(e);
    }

    /**
     * Warnings share onStatus with ordinary status messages, so the view cannot tell the two
     * apart.
     */
    @Override
    public void onWarning(String message) {
        view.onStatus(message);
    }

    @Override
    public void onStart() {
        // The start event reaches the view as the status text start.
        view.onStatus("start");
    }

    @Override
    public void onStatus(String message) {
        view.onStatus(message);
    }

    /**
     * The result goes to handleResult.
     */
    @Override
    public void onSuccess(String result) {
        handleResult(result);
    }

    /**
     * A failed download hands its url back to the view, which fetches it again.
     */
    @Override
    public void onFailure(String url) {
        view.onRedirect(url);
    }

    @Override
    public void onComplete() {
        view.onComplete();
    }

    /**
     * total and current are passed through unchanged. No percentage is computed here.
     */
    @Override
    public void onProgress(long total, long current) {
        view.onProgress(total, current);
    }
}
