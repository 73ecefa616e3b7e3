/*
 * Shared base for the app's HTTP requests: a subclass sets url, context and callback, then calls
 * one of four send methods. Each send method wraps the two hooks, onResponse and onError, in a
 * RequestCallbacks and hands it to RequestUtils. The four differ only in the RequestUtils call: a
 * GET for a string, a POST of form params, a PUT of form params, or a POST of a JSON array.
 * Subclasses override the hooks to parse the reply and report through their ResultListener.
 * appState is taken from the PlayerState singleton in the constructor, so every subclass works on
 * the same shared player state.
 */
package com.calnerel.network;

import android.content.Context;

import com.android.volley.VolleyError;
import com.calnerel.entity.RequestType;
import com.calnerel.main.PlayerState;
import com.calnerel.network2.RequestCallbacks;
import com.calnerel.network2.RequestUtils;
import com.calnerel.network2.ResultListener;

import java.util.Map;

import org.json.JSONArray;

public class BaseRequest {
    /**
     * Starts empty; a subclass must assign it before any send method runs, since each passes it on
     * unchanged.
     */
    String url ="";
    /**
     * Null until a subclass sets it; subclasses read it in their hooks to tell which kind of
     * request a reply belongs to.
     */
    RequestType requestType = null;
    PlayerState appState;
    Context context;
    ResultListener callback;

    public BaseRequest(){
        appState = PlayerState.getInstance();
    }

    /**
     * Sends a GET; url is passed both as the address and as the second argument that
     * RequestUtils.getString takes.
     */
    protected void execute() {
        RequestCallbacks listener = new RequestCallbacks(context) {
            @Override
            public void onSuccess(Object response) {
                onResponse(response);
            }

            @Override
            public void onError(VolleyError error) {
                // Qualified with BaseRequest.this because the anonymous RequestCallbacks declares
                // its own onError with the same signature, and an unqualified call would resolve
                // to the listener's own method.
                BaseRequest.this.onError(error);
            }
        };
        RequestUtils.getString(context, url, url, listener);
    }

    protected void executeWithParams(Map<String, String> params){
        RequestCallbacks listener = new RequestCallbacks(context) {
            @Override
            public void onSuccess(Object response) {
                onResponse(response);
            }

            @Override
            public void onError(VolleyError error) {
                BaseRequest.this.onError(error);
            }
        };
        RequestUtils.postString(context, url, url, params, listener);
    }

    /**
     * Despite its name, this sends through RequestUtils.putString, not postString.
     */
    protected void post(Map<String, String> params) {
        RequestCallbacks listener = new RequestCallbacks(context) {
            @Override
            public void onSuccess(Object response) {
                onResponse(response);
            }

            @Override
            public void onError(VolleyError error) {
                BaseRequest.this.onError(error);
            }
        };
        RequestUtils.putString(context, url, url, params, listener);
    }

    protected  void executeWithArray(JSONArray body){
        RequestCallbacks listener = new RequestCallbacks(context) {
            @Override
            public void onSuccess(Object response) {
                onResponse(response);
            }

            @Override
            public void onError(VolleyError error) {
                BaseRequest.this.onError(error);
            }
        };
        RequestUtils.postJson(context, url, body, listener);
    }

    /**
     * The default hooks do nothing, so a subclass that does not override them drops the reply
     * without any callback.
     */
    protected void onResponse(Object response) {

    }

    protected void onError(VolleyError error) {

    }
}
