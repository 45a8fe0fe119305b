/*
 * Volley POST request that sends form parameters and turns the reply body into a JSONObject. It
 * copies the first Set-Cookie value found in the response headers into that object under the key
 * "Cookie". Parsing happens in parseNetworkResponse, and Volley then passes the parsed object to
 * deliverResponse, which forwards it to the listener given at construction.
 */
package com.pelsatro.goddess.live.servers;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CookieJsonRequest extends Request {

    private Response.Listener<JSONObject> listener;
    private Map<String, String> params;
    /**
     * Never filled in the shown code, so getHeaders() adds no extra headers to the request.
     */
    private Map<String, String> headers=new HashMap<>(1);
    private String rawHeaders;
    /**
     * Public and set only during parsing, so it holds a value only after a response has been
     * parsed.
     */
    public String cookie;

    @Override
    protected void deliverResponse(Object o) {
        notifyResponse((JSONObject) o);
    }

    public CookieJsonRequest(String url, Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener, Map params) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.params=params;
    }


    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {
        Response<JSONObject> response = null;
        try {
            String data = new String(networkResponse.data,
                    HttpHeaderParser.parseCharset(networkResponse.headers));
               rawHeaders= networkResponse.headers.toString();
             // The headers are matched as the map's toString text, and the non-greedy pattern
             // stops at the first ';'. For example, "Set-Cookie=sid=abc; path=/" matches
             // "Set-Cookie=sid=abc;". Dropping the 11-character prefix and the final ';' below
             // leaves "sid=abc".
             final Matcher matcher=  Pattern.compile("Set-Cookie.*?;").matcher(rawHeaders);
              if(matcher.find()){
                  cookie=matcher.group();
              }

              JSONObject jsonObject=new JSONObject(data);
               if(cookie!=null){
                   // drop the header name prefix and the trailing ';'
                   cookie=cookie.substring("Set-Cookie:".length(),cookie.length()-1);
                   jsonObject.put("Cookie", cookie);
               }
            response = Response.success( jsonObject ,
                    HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset and a body that is not a JSON object both become a
            // ParseError, which Volley routes to the error listener instead of the response
            // listener.
            response = Response.error(new ParseError(e));
        } catch (JSONException je) {
            response = Response.error(new ParseError(je));
        }
        return response;
    }

    protected void notifyResponse(JSONObject response) {
        listener.onResponse(response);
    }


    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }
}
