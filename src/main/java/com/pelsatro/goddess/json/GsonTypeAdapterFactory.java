/*
 * Returning null from create tells Gson that this factory handles no type, so Gson moves on to the
 * next factory in its chain.
 */
package com.pelsatro.goddess.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Registered on the request Gson; it claims no type, so Gson's own adapters read every bean.
 */
public class GsonTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        return null;
    }
}
