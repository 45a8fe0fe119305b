/*
 * Checks a plain-text version response against the installed version code, and downloads a
 * replacement APK into the app's private files directory. handleVersionInfo is fed by a response
 * listener. When the server reports a higher code, it passes the download location to the
 * listener's onSuccess, and that location can then be given to downloadApk. The download streams
 * into "Apk.apk" through ApkDownloadCallback. Progress, completion, failure and errors all go to
 * the one ProgressCallback held for the object's lifetime.
 */
package com.pelsatro.goddess.live.servers;

import android.content.Context;
import android.os.Build;

import com.pelsatro.goddess.live.listeners.ProgressCallback;
import com.pelsatro.goddess.publics.LogUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UpdateChecker {
    /**
     * Used both to find the files directory and to open the output stream, so the delete and the
     * write target the same file.
     */
    private Context appContext;
    /**
     * Receives every outcome: onSuccess with an update location, onProgress while downloading,
     * onComplete, onFailure with the request URL, and onError for exceptions.
     */
    private ProgressCallback<String> listener;

    public UpdateChecker(final Context appContext, final ProgressCallback<String> listener) {
        super();
        this.listener = listener;
        this.appContext = appContext;
    }

    /**
     * Expects exactly three CRLF-separated lines: a section header, a key=value line holding the
     * latest version code, and a key=value line whose value is reported. For example, lines
     * "[android]", "code=12" and "apk=X" with installed code 10 give 10 < 12, so onSuccess("X") is
     * called. A null or empty response, any other line count, another header, or an equal or lower
     * code reports nothing.
     */
    final void handleVersionInfo(final String response) {
        // The installed code comes back from VersionInfo as a string and is parsed so it can be
        // compared numerically.
        final int currentCode = Integer.parseInt(VersionInfo.getVersionInfo().getCode());
        if (response != null && !response.equals("")) {
            final String[] split = response.split("\r\n");
            if (split.length == 3) {
                LogUtil.info(split[0] + "+++" + split[1] + "+++" + split[2]);
                // Takes the text after the first "=" of the second line; a value that is not an
                // integer makes parseInt throw NumberFormatException out of this method.
                final int latestCode = Integer.parseInt(split[1].split("=")[1]);
                if (split[0].equals("[android]") && currentCode < latestCode) {
                    this.listener.onSuccess(split[2].split("=")[1]);
                }
            }
        }
    }

    /**
     * Removes any earlier download before starting, so the path holds only what this request
     * writes; a null url performs only this deletion.
     */
    public void downloadApk(final String url) {
        final File file = new File(this.appContext.getFilesDir().getAbsolutePath() + File.separator + "Apk.apk");
        if (file.exists()) {
            file.delete();
        }
        LogUtil.info(url);
        if (url != null) {
            try {
                // Only exceptions thrown while starting the request are caught here; the request's
                // results arrive in ApkDownloadCallback.
                new HttpClientWrapper().enqueue(url, null, new ApkDownloadCallback());
            } catch (Exception ex) {
                this.listener.onError(ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes the response body to "Apk.apk" through openFileOutput, which resolves to the same
     * files directory that downloadApk cleared.
     */
    private class ApkDownloadCallback implements Callback {
        @Override
        public void onFailure(Request request, IOException e) {
            LogUtil.info("apk下载失败" + request.url());
            // Failures report the request URL string rather than the exception.
            UpdateChecker.this.listener.onFailure(request.url().toString());
        }

        @Override
        public void onResponse(Response response) {
            FileOutputStream outputStream = null;
            byte[] buffer = null;
            InputStream inputStream = null;
            try {
                // The body stream is taken before the status check, so the finally block closes it
                // even when a non-success code raises the IOException.
                inputStream = response.body().byteStream();
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                LogUtil.info("----------------");
                // On Android N and later MODE_WORLD_READABLE throws SecurityException, so those
                // versions open the file with MODE_PRIVATE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    outputStream = UpdateChecker.this.appContext.openFileOutput("Apk.apk", Context.MODE_PRIVATE);
                } else {
                    outputStream = UpdateChecker.this.appContext.openFileOutput("Apk.apk", Context.MODE_WORLD_READABLE);
                }
                buffer = new byte[1024];
                // contentLength is -1 when the server sends no length.
                final int totalLen = (int) response.body().contentLength();
                LogUtil.debug("totalLen 4250504" + totalLen);
                int len = 0;
                int tempLen = 0;
                while ((tempLen = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, tempLen);
                    len += tempLen;
                    // Reporting max(totalLen, len) keeps the total no smaller than the bytes
                    // received. With an unknown length of -1, after 2048 bytes the call gets 2048
                    // for both values.
                    UpdateChecker.this.listener.onProgress(Math.max(totalLen, len), len);
                }
                outputStream.flush();
                // Reached only after every byte has been written and flushed.
                UpdateChecker.this.listener.onComplete();
            } catch (Exception e) {
                // download errors are reported; the streams are closed below
                UpdateChecker.this.listener.onError(e);
            } finally {
                // Closing failures are also sent to onError, so a listener can receive onError
                // after onComplete.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        UpdateChecker.this.listener.onError(e);
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        UpdateChecker.this.listener.onError(e);
                    }
                }
            }

        }
    }
}
