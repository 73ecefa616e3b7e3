/*
 * A Volley request that sends a JSONArray as its body and decodes the response bytes as UTF-8 into
 * a single JSONObject.
 */
package com.calnerel.network2;

import com.android.volley.toolbox.JsonRequest;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest extends JsonRequest<JSONObject> {

    /**
     * A null array sends no body; otherwise its toString() text becomes the request body.
     */
    public JsonObjectRequest(int method, String url, JSONArray jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Adds an entry to the response header map; the bytes below are decoded as UTF-8
            // whatever charset the server declared.
            response.headers.put("HTTP.CONTENT_TYPE", "utf-8");
            String jsonString = new String(response.data, "utf-8");
            // The cache entry comes from the response headers. A body that is a JSON array rather
            // than an object fails here with a JSONException.
            return Response.success(new JSONObject(jsonString), com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both failures are wrapped in ParseError and returned, never thrown, so the caller's error
            // path gets them.
            return Response.error(new ParseError(e));
        }catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
