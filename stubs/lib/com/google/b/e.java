// Stand-in for Gson's Gson (shrunk name), handing on to com.google.gson.Gson.
package com.google.b;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class e {

    private final Gson gson = new Gson();

    /** toJson. */
    public String a(Object src) {
        return gson.toJson(src);
    }

    /** fromJson. */
    public <T> T a(String json, Type typeOfT) throws n {
        try {
            return gson.fromJson(json, typeOfT);
        } catch (JsonParseException ex) {
            throw new n(ex);
        }
    }
}
