/*
 * Builds Volley string and JSON requests, tags them and adds them to the queue from AppExtend.
 * Each call first cancels queued requests carrying the same tag, so only the newest request per
 * tag stays active; postJson uses the URL itself as the tag. The string request built last is kept
 * in a static field.
 */
package com.calnerel.network2;

import android.content.Context;

import com.android.volley.Request;
import com.calnerel.main.AppExtend;

import java.util.Map;

import org.json.JSONArray;

public class RequestUtils {


    public static StringRequest request;

    public static void getString(Context context, String url, final String tag,
            RequestCallbacks callbacks) {

        // The queue is called with the tag before the new request is built, and the same tag is
        // then set on the request.
        AppExtend.getRequestQueue().cancelAll(tag);

        // method 0: GET
        request = new StringRequest(Request.Method.GET, url, callbacks.createStringListener(), callbacks.createErrorListener());
        request.setTag(tag);
        AppExtend.getRequestQueue().add(request);
        // DefaultRetryPolicy(10000, 1, 1) means a 10-second initial timeout, at most one retry and
        // a backoff multiplier of 1.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(10000,1,1));
    }
    

    public static void postString(Context context, String url, final String tag, final Map<String, String> params,
            RequestCallbacks callbacks) {

        AppExtend.getRequestQueue().cancelAll(tag);

        // method 1: POST
        request = new StringRequest(Request.Method.POST, url, callbacks.createStringListener(), callbacks.createErrorListener()) {
            // Volley sends this map as the form-encoded request body.
            protected Map<String, String> getParams() {
                return params;
            }
        };

        request.setTag(tag);
        AppExtend.getRequestQueue().add(request);
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(10000, 1, 1));
    }


    public static void putString(Context context, String url, final String tag, final Map<String, String> params,
            RequestCallbacks callbacks) {

        AppExtend.getRequestQueue().cancelAll(tag);

        // method 2: PUT
        request = new StringRequest(Request.Method.PUT, url, callbacks.createStringListener(), callbacks.createErrorListener()) {
            protected Map<String, String> getParams() {
                return params;
            }
        };

        request.setTag(tag);
        AppExtend.getRequestQueue().add(request);
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(10000,1,1));
    }
    

    /**
     * Sends data as the JSON body of a PUT, with a 30-second timeout and one retry; cancelling by
     * URL drops any earlier request to the same address.
     */
    public static void postJson(Context context,String url,JSONArray data,RequestCallbacks callbacks) {
        
        AppExtend.getRequestQueue().cancelAll(url);

        // method 2: PUT
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.PUT, url, data, callbacks.createJsonListener(),callbacks.createErrorListener()){
           
        };
        req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30 * 1000, 1, 1));
        req.setTag(url);
        AppExtend.getRequestQueue().add(req);
    }
   
}
