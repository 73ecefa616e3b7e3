package com.calnerel.network2;

import com.b.b.a.h;
import com.b.b.i;
import com.b.b.k;
import com.b.b.n;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that sends an optional JSONArray as its body and parses the reply body into a
 * JSONObject.
 */
public class JsonObjectRequest extends h<JSONObject> {

    /**
     * A null jsonRequest is passed on as a null body instead of the text "null".
     */
    public JsonObjectRequest(int method, String url, JSONArray jsonRequest,
            n.b<JSONObject> listener, n.a_2 errorListener) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                errorListener);
    }

    @Override
    protected n<JSONObject> a(i response) {
        try {
            response.c.put("HTTP.CONTENT_TYPE", "utf-8");
            // The body is always decoded as UTF-8, whatever charset the response declares.
            String jsonString = new String(response.b, "utf-8");
            // The reply must be a JSON object at top level; a top-level array or malformed text
            // throws JSONException.
            return n.a(new JSONObject(jsonString), com.b.b.a.e.a(response));
        } catch (UnsupportedEncodingException e) {
            // Both failures are wrapped in k and returned, never thrown, so the caller's error
            // path gets them.
            return n.a(new k(e));
        }catch (JSONException je) {
            return n.a(new k(je));
        }
    }
}
