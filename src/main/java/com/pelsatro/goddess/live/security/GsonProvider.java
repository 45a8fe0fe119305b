/*
 * Builds a new Gson on every call, with the no-op factory and the epoch-millisecond Date adapter;
 * a caller can keep one instance and reuse it.
 */
package com.pelsatro.goddess.live.security;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelsatro.goddess.json.DateTypeAdapter;
import com.pelsatro.goddess.json.GsonTypeAdapterFactory;

import java.util.Date;

/**
 * The Gson that JsonRequest builds, for the Volley replies.
 */
public class GsonProvider {

    public Gson getGson() {
        return new GsonBuilder()
                .registerTypeAdapterFactory(new GsonTypeAdapterFactory())
                .registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
    }
}
