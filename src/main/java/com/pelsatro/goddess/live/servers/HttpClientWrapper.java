/*
 * Holds one OkHttp client with 30-second connect, write and read timeouts and sends plain GET
 * requests asynchronously to a caller-supplied Callback.
 */
package com.pelsatro.goddess.live.servers;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.concurrent.TimeUnit;

public class HttpClientWrapper {
    private OkHttpClient client;

    public HttpClientWrapper() {
        client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);  // 连接超时
        client.setWriteTimeout(30, TimeUnit.SECONDS);    // 写入超时
        client.setReadTimeout(30, TimeUnit.SECONDS);     // 读取超时
    }

    public void enqueue(String url, String token, Callback callback) {
        // The builder defaults to GET with no body and no extra headers.
        Request request = new Request.Builder()
                .url(url)
                .build();
        // Returns at once; OkHttp runs the call on its own worker thread and reports the outcome
        // to callback there.
        client.newCall(request).enqueue(callback);
    }
}
