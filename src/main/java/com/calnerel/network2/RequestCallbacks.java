/*
 * Adapts Volley's listener interfaces to two abstract callbacks, onSuccess and onError, that a
 * subclass implements. Each create method builds a new listener, stores it in a static field
 * shared by all instances and returns it. The latest listener of each kind therefore replaces the
 * earlier one in that field.
 */
package com.calnerel.network2;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public abstract class RequestCallbacks {

    private Context context;
    public static Response.Listener<String> stringListener;
    public static Response.Listener<JSONObject> jsonListener;
    public static Response.ErrorListener errorListener;

    public RequestCallbacks(Context context) {
        this.context = context;
    }

    public Response.Listener<String> createStringListener() {
        stringListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onSuccess(response);
            }
        };
        return stringListener;
    }

    public Response.Listener<JSONObject> createJsonListener() {
        jsonListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onSuccess(response);
            }
        };
        return jsonListener;
    }

    public Response.ErrorListener createErrorListener() {
        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(error);
            }
        };
        return errorListener;
    }

    public abstract void onError(VolleyError error);
    
    /**
     * Receives a String or a JSONObject, depending on which listener delivered it, so the subclass
     * must check the type.
     */
    public abstract void onSuccess(Object result);

}
