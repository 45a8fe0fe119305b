package com.pelsatro.goddess.live.presenter;

import android.content.Context;

import com.pelsatro.goddess.live.listeners.ProgressCallback;
import com.pelsatro.goddess.live.servers.UpdateChecker;
import com.pelsatro.goddess.live.login.ProgressView;

public class ServerPresenter implements ProgressCallback {

    private ProgressView view;
    private UpdateChecker server;

    /**
     * view is set before UpdateChecker is built, so any callback fired during its construction
     * already finds a view.
     */
    public ServerPresenter(Context context, ProgressView view) {
        this.view = view;
        this.server = new UpdateChecker(context, this);
    }

    public void execute(String url) {
        server.downloadApk(url);
    }

    public void handleResult(String result) {}

    @Override
    public void onMessage(String message) {
        view.onWarning(message);
    }

    @Override
    public void onError(Exception e) {
        view.onError(e);
    }

    @Override
    public void onWarning(String message) {
        view.onStatus(message);
    }

    @Override
    public void onStart() {
        view.onStart();
    }

    @Override
    public void onStatus(String message) {
        view.onMessage(message);
    }

    /**
     * result must be a String. Any other type throws ClassCastException before handleResult runs.
     */
    @Override
    public void onResult(Object result) {
        handleResult((String) result);
    }

    /**
     * current and total are passed through unchanged. No percentage is computed here.
     */
    @Override
    public void onProgress(long current, long total) {
        view.onProgress(current, total);
    }
}
