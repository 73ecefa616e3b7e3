package com.calnerel.network2;

import android.content.Context;

import com.b.b.n;
import com.b.b.s;

import org.json.JSONObject;

/**
 * Adapts network callbacks to one onSuccess and one onError hook that subclasses implement.
 */
public abstract class RequestCallbacks {

    private Context context;
    /**
     * These fields are static, so every create call replaces the value for all instances; each
     * holds only the most recently created listener.
     */
    public static n.b<String> stringListener;
    public static n.b<JSONObject> jsonListener;
    public static n.a_2 errorListener;

    public RequestCallbacks(Context context) {
        this.context = context;
    }

    /**
     * Each call builds a new listener that forwards the reply to this instance's onSuccess.
     */
    public n.b<String> createStringListener() {
        stringListener = new n.b<String>() {
            @Override
            public void a(String response) {
                onSuccess(response);
            }
        };
        return stringListener;
    }

    public n.b<JSONObject> createJsonListener() {
        jsonListener = new n.b<JSONObject>() {
            @Override
            public void a(JSONObject response) {
                onSuccess(response);
            }
        };
        return jsonListener;
    }

    public n.a_2 createErrorListener() {
        errorListener = new n.a_2() {
            @Override
            public void a(s error) {
                onError(error);
            }
        };
        return errorListener;
    }

    public abstract void onError(s error);
    
    /**
     * String and JSON replies both arrive here, so implementations must check the result's type.
     */
    public abstract void onSuccess(Object result);

}
