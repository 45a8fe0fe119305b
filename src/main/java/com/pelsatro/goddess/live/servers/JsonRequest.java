/*
 * Blocking JSON-over-HTTP helper. A caller subclasses it anonymously with a concrete T, so the
 * TypeToken base records that type. The caller sets method, URL and parameters through post() and
 * setParams(), then call() sends the parameters as a JSON body with OkHttp. The reply is mapped
 * onto T by a Gson instance configured with the project's type adapters. Each instance owns its
 * own client with 30-second timeouts. Results come wrapped in JsonResult, whose data is null for a
 * 404, any other non-2xx status, a call without parameters, or a null body.
 */
package com.pelsatro.goddess.live.servers;

import com.pelsatro.goddess.json.DateTypeAdapter;
import com.pelsatro.goddess.json.GsonTypeAdapterFactory;
import com.pelsatro.goddess.publics.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The class is abstract, so callers write new JsonRequest<X>() {} and that anonymous subclass
 * supplies the type argument that getType() later reports.
 */
public abstract class JsonRequest<T> extends TypeToken<T> {

    private OkHttpClient client = new OkHttpClient();
    private Gson gson;
    private String url;
    private Object params;
    private String tag;
    private int maxRetries=2;
    private String method;

    private static final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

    public JsonRequest() {
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setWriteTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        gson = new GsonBuilder()
                .registerTypeAdapterFactory(new GsonTypeAdapterFactory())
                .registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
    }

    /**
     * POST is the only verb assigned in the shown code. call() must run after post(), otherwise
     * url and method are still null.
     */
    public JsonRequest<T> post(String url,String tag) {
        this.method="POST";
        this.url=url;
        this.tag=tag;
        return this;
    }


    public JsonRequest<T> setParams(Object params) {
        this.params=params;
        return this;
    }

    public JsonResult<T> execute(Object params) throws IOException {
        return setParams(params).call();
    }


    public JsonResult<T> call() throws IOException {
        try {
        JsonResult<T> result=new JsonResult<T>(null);

        RequestBody body=null;
        // With null params no body is built and the parse branch below is skipped, so a
        // parameterless call always yields a null result, even on a 2xx reply.
        if(params!=null ){
            LogUtil.info("params："+(params instanceof Map ? ((Map<?, ?>) params).keySet() : params.getClass()));
            body=RequestBody.create(mediaType, gson.toJson(params));
        }
        LogUtil.info(url);

        Request.Builder builder=new Request.Builder()
                .url(url)
                .method(method,body);
        builder.header("content-type","application/xml");

        Request request=builder.build();
        Response response=client.newCall(request).execute();
            LogUtil.info(response.code());
       // A 404 and every other non-2xx status end with a JsonResult holding null. Only a 2xx reply
       // to a call with parameters is parsed.
       if(response.code()==404){
            LogUtil.info("404地址不存在！");
            result=new JsonResult<T>(null);
        }else if(response.isSuccessful()&&params!=null){
           String responseText=response.body().string();

            if(responseText==null){
                result=new JsonResult<T>(null);
            }else {

                LogUtil.info(responseText);

                Gson plainGson=new Gson();

                // The text is parsed twice: first into a plain JsonObject tree, then that tree is
                // bound to T by the configured gson so the registered factory and Date adapter
                // apply.
                final JsonObject jsonObj=plainGson.fromJson(responseText,JsonObject.class);

                 LogUtil.info(String.valueOf(jsonObj));

               final T t= gson.fromJson(jsonObj, getType());

                result=new JsonResult<T>(t);

            }
        }
        // Closes the body on every path that does not throw; in the parse branch string() has
        // already read it fully.
        response.body().close();

        return  result;
        }catch (Exception ex){
            LogUtil.info(ex);
            throw ex;
        }
    }



    public static class JsonResult<T>{
        private T data;

        /**
         * Private, so only JsonRequest creates results.
         */
        private JsonResult(T data) {
            this.data = data;
        }

        public T getData(){
            return data;
        }
    }
}
