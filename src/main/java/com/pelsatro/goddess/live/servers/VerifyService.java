/*
 * Requests a verification code from the server and returns the raw response bytes. Each call
 * builds a signed form POST with a fresh nonce and timestamp. It runs synchronously on a client
 * whose connect, write and read timeouts are set to 10 seconds in the constructor.
 */
package com.pelsatro.goddess.live.servers;

import com.pelsatro.goddess.live.security.CryptoUtils;
import com.pelsatro.goddess.publics.LogUtil;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class VerifyService {

    /**
     * One client per VerifyService, configured once in the constructor and reused by every call.
     */
    private OkHttpClient client = new OkHttpClient();

    public VerifyService() {

        client.setConnectTimeout(10, TimeUnit.SECONDS);
        client.setWriteTimeout(10, TimeUnit.SECONDS);
        client.setReadTimeout(10, TimeUnit.SECONDS);
    }

    /**
     * Runs synchronously, so the calling thread waits up to the timeouts. Returns the body bytes
     * on a 2xx status and null otherwise; a network failure or timeout throws IOException instead.
     */
    public byte[] requestVerifyCode(String token) throws IOException {

        // Seconds since the epoch; the endpoint, nonce and this timestamp are signed together and
        // all three are sent as form fields.
        long timestamp = System.currentTimeMillis() / 1000;
        String nonce = CryptoUtils.randomString(8);
        String sign = CryptoUtils.signRequest("https://api.service.example/v100/core/GetVerify", nonce, timestamp);

        RequestBody body = new FormEncodingBuilder().add("token", token)
                .add("nonce", nonce)
                .add("timestamp", timestamp + "")
                .add("sign", sign)
                .build();
        Request.Builder requestBuilder = new Request.Builder().url("https://api.service.example/v100/core/GetVerify").method("POST", body);
        requestBuilder.header("content-type", "application/xml");
        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();
        byte[] result = null;
        if (response.isSuccessful()) {
            result = response.body().bytes();
        }
        // The body is closed on both paths, so the connection is released even when nothing was
        // read.
        response.body().close();
        LogUtil.info("result=" + result);
        return result;
    }
}
