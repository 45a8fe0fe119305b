/*
 * Probes a URL with a plain GET and reports whether it answered with a 2xx status. It uses its own
 * OkHttp client with 10-second connect, write and read timeouts. I/O failures are caught, logged
 * and reported as false.
 */
package com.pelsatro.goddess.live.servers;

import com.pelsatro.goddess.publics.LogUtil;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ServerPinger {
    private OkHttpClient client = new OkHttpClient();
    public ServerPinger() {
        client.setConnectTimeout(10, TimeUnit.SECONDS);
        client.setWriteTimeout(10, TimeUnit.SECONDS);
        client.setReadTimeout(10, TimeUnit.SECONDS);
    }

    public boolean isReachable(String url) {
        boolean isReachable=false;
        try {
            Request request=new Request.Builder().url(url).build();
            Response response= client.newCall(request).execute();
            if(response.isSuccessful()){
                // The status alone does not decide the result. The body is read for the log first,
                // and if that read throws, the flag below is never set and the result stays false.
                LogUtil.info("--------------Forcetv is Successful------------------------"+response.body().string());
                isReachable=true;
            }
            response.body().close();
        } catch (EOFException e) {
            LogUtil.info(e);
        }catch (IOException e) {
            LogUtil.info(e);
            e.printStackTrace();
        }
        return  isReachable;
    }
}
