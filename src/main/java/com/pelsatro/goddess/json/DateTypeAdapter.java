/*
 * Converts a java.util.Date to and from a bare JSON number of epoch milliseconds, and maps JSON
 * null to a null Date and back.
 */
package com.pelsatro.goddess.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * Dates travel as milliseconds since the epoch.
 */
public class DateTypeAdapter extends TypeAdapter<Date> {

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.getTime());
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        // A null token has to be consumed with nextNull, because nextLong would throw on it; a
        // number such as 1500 reads as 1.5 seconds after the epoch.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return new Date(in.nextLong());
    }
}
