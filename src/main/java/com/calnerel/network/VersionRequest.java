/*
 * Downloads the version list from the URL given by AppHelper.getVersionsUrl and picks the entry
 * for this app. fetchVersion sends a GET; onResponse parses the reply with Gson and logs any parse
 * error to Firebase Analytics with the URL. It keeps the first entry whose app ID equals
 * searchKeyword or whose app equals defaultSource, stores it in PlayerState.versionInfo and
 * reports the request type. A null list, or a stored version of "100", is reported as a failure.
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
import com.calnerel.entity.Version;
import com.calnerel.main.AppHelper;
import com.calnerel.main.PlayerState;
import com.calnerel.network2.ResultListener;
import com.minyue.chinapopsongs.R;

import java.util.ArrayList;
import java.util.List;

public class VersionRequest extends BaseRequest {
    public boolean loaded = false;
    PlayerState appState4;
    FirebaseAnalytics analytics = null;

    public VersionRequest(Context context, ResultListener callback) {
        appState4 = PlayerState.getInstance();
        url = AppHelper.getVersionsUrl();
        this.context = context;
        this.callback = callback;
        Log.i("Version", url);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public void fetchVersion() {
        requestType = RequestType.Version;
        execute();
    }

    @Override
    protected void onResponse(Object response) {
        super.onResponse(response);
        // The anonymous TypeToken lets Gson build a typed list of Version objects.
        TypeToken<ArrayList<Version>> listToken = new TypeToken<ArrayList<Version>>() {};
        Gson gson = new Gson();
        List<Version> versions = null;

        try {
            versions = gson.fromJson(response.toString(), listToken.getType());
        } catch (JsonParseException e) {
            Log.i("VersonJson:", e.toString());
            Bundle logBundle = new Bundle();
            logBundle.putString("JsonUrl", url);
            analytics.logEvent("JsonParseException", logBundle);
        }
        if(versions == null) {
            this.callback.onFailure(context.getString(R.string.failedtogetversion));
            return;
        }
        // The first match wins, and the break keeps success to one call; with entries A (no
        // match), B and C (both matching), only B is stored.
        for(Version versionItem : versions) {
            if(versionItem.getAppID().equals(appState4.searchKeyword) || versionItem.getApp().equals(appState4.defaultSource)) {
                appState4.versionInfo = versionItem;
                this.callback.onSuccess(requestType);
                break;
            }
        }
        // Runs after the loop whether or not a match was found, reading whatever versionInfo
        // holds; a matched entry whose version is "100" gets onSuccess and then onFailure.
        if(appState4.versionInfo.getVersion().equals("100")) {
            this.callback.onFailure(context.getString(R.string.failedtogetversion));
        }
    }

    @Override
    protected void onError(VolleyError error) {
        super.onError(error);
        this.callback.onFailure(context.getString(R.string.failedtogetversion));
    }

}
