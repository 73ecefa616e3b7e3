/*
 * Builds an AdConfig from the JSON object stored under a package ID in a bundled raw resource and
 * puts it into the PlayerState singleton as its settings. Package IDs containing "chinastore" read
 * mainconfig_china, and all others read mainconfig.
 */
package com.calnerel.core;

import android.content.Context;
import android.util.Log;

import com.calnerel.entity.AdConfig;
import com.calnerel.main.AppHelper;
import com.calnerel.main.PlayerState;
import com.minyue.chinapopsongs.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ConfigLoader {

    private final ArrayList<AdConfig> configList = new ArrayList<>();
    private boolean enabled;
    private AdConfig currentConfig = null;
    private Context context;

    public ConfigLoader() {
    }

    /**
     * selectPackage needs an instance built with this constructor, because loadConfig reads the
     * raw resources through this context.
     */
    public ConfigLoader(Context context, boolean enabled) {
        this.enabled = enabled;
        this.context = context;
    }

    public static String defaultId = "-123";
    public static String appSuffix = "-App";



    public void selectPackage(String packageID) {
        PlayerState state = PlayerState.getInstance();
        state.settings = loadConfig(packageID);
        Log.i("Config PackageID", packageID);
        Log.d("Config.Java", state.settings.toString());
    }


    /**
     * getJSONObject throws when packageID is not a key of the root object, so that case ends in
     * the catch with read and parse errors: each is logged, and the method returns null.
     */
    private AdConfig loadConfig(String packageID) {
        try {
            String json;
            if(packageID.contains("chinastore")) {
                json = AppHelper.readRawResource(this.context, R.raw.mainconfig_china);
            } else {
                json = AppHelper.readRawResource(this.context, R.raw.mainconfig);
            }

            final JSONObject rootJson = new JSONObject(json);
            final JSONObject configJson = rootJson.getJSONObject(packageID);
            return new AdConfig(configJson);
        } catch (Exception e) {
            Log.e("Stubs", "Unable to read mainconfig stub data", e);
        }
        return null;
    }
}
