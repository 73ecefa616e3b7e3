/*
 * Fetches a theme list from a fixed JSON URL and hands the parsed ThemeEntity list to the
 * callback. fetchTheme sets the request type and sends a GET, and onResponse parses the reply with
 * Gson. A parse failure is logged to Firebase Analytics together with the URL. A null result goes
 * to onFailure with the same string resource that network errors use.
 */
package com.calnerel.network;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calnerel.entity.RequestType;
import com.calnerel.entity.ThemeEntity;
import com.calnerel.main.PlayerState;
import com.calnerel.network2.ResultListener;
import com.minyue.chinapopsongs.R;

import java.util.ArrayList;
import java.util.List;

public class ThemeRequest extends BaseRequest {
    public boolean loaded = false;
    PlayerState appState3;
    FirebaseAnalytics analytics = null;

    public ThemeRequest(Context context, ResultListener callback) {
        appState3 = PlayerState.getInstance();
        url = "https://www.musicapp.example//playerbgimages/Theme.json";
        this.context = context;
        this.callback = callback;
        Log.i("Theme", url);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public void fetchTheme() {
        // Sets the Version type, the same value VersionRequest uses; nothing in this class reads
        // it.
        requestType = RequestType.Version;
        execute();
    }

    @Override
    protected void onResponse(Object response) {
        super.onResponse(response);
        // The anonymous TypeToken keeps the element type, so Gson builds ThemeEntity objects
        // rather than generic maps.
        TypeToken<ArrayList<ThemeEntity>> listToken = new TypeToken<ArrayList<ThemeEntity>>() {};
        Gson gson = new Gson();
        List<ThemeEntity> themes = null;

        try {
            themes = gson.fromJson(response.toString(), listToken.getType());
        } catch (JsonParseException e) {
            Log.i("ThemeJson:", e.toString());
            Bundle logBundle = new Bundle();
            logBundle.putString("ThemeUrl", url);
            analytics.logEvent("JsonParseException", logBundle);
        }
        // Null here after a parse exception, or when the body is empty or the JSON null.
        if(themes == null) {
            this.callback.onFailure(context.getString(R.string.failedtogetversion));
            return;
        }
        // An empty array still counts as success and passes an empty list.
        callback.onSuccess(themes);
    }

    @Override
    protected void onError(VolleyError error) {
        super.onError(error);
        this.callback.onFailure(context.getString(R.string.failedtogetversion));
    }

}
