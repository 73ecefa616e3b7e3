package com.calnerel.main;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.calnerel.entity.ApiResult;
import com.minyue.chinapopsongs.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the backend's JSON into entities, holds the app's fixed settings, and shows the plain
 * message dialogs.
 */
public class EntityParser<T> {

    /** Placeholder key handed to the string decoders. */
    public static final String actionNameB = "actionNameB";
    /** Prefix of the playlist file names on the server. */
    public static final String filePrefix = "m";
    /** Days without interstitials that one rewarded video earns. */
    public static final int rewardDays = 3;
    /** Status ticks between two resets of the review flag. */
    public static final Integer timeoutSeconds = 30;
    public static final boolean interstitialFlag = true;
    public static final String dateKeyDisableInter = "DisableInterDate";
    public static final String dayNoKeyDisableInter = "DisableInterDays";
    public static final int batchSize = 2;
    public static final int maxRetries = 3;
    public static final int pageSize = 5;
    public static final int minVersion = 2;
    public static final int intervalDays = 3;
    public static final String surnameListSimplified = "";
    public static final String surnameListTraditional = "";

    /**
     * Builds each element of a JSON array with the prototype class's (JSONObject) constructor.
     * Unreadable JSON gives an empty list.
     */
    public List<T> parseList(String json, T prototype) {
        List<T> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(create(array.getJSONObject(i), prototype));
            }
        } catch (Exception e) {
            Log.e("EntityParser", "parseList: " + e);
        }
        return list;
    }

    /**
     * The result is the entity built from "Result".
     */
    public ApiResult parseEntity(String json, T prototype) {
        ApiResult<T> result = readResult(json);
        try {
            result.setResult(create(new JSONObject(json).getJSONObject("Result"), prototype));
        } catch (Exception e) {
            Log.e("EntityParser", "parseEntity: " + e);
        }
        return result;
    }

    /**
     * The result is the list built from the "Result" array.
     */
    public ApiResult parseSongList(String json, T prototype) {
        ApiResult<List<T>> result = readResult(json);
        try {
            result.setResult(parseList(new JSONObject(json).getJSONArray("Result").toString(), prototype));
        } catch (Exception e) {
            Log.e("EntityParser", "parseSongList: " + e);
        }
        return result;
    }

    /**
     * A reply that is no JSON object counts as a failure with the reply as its message.
     */
    private static <R> ApiResult<R> readResult(String json) {
        try {
            return new ApiResult<>(new JSONObject(json));
        } catch (Exception e) {
            try {
                return new ApiResult<>(new JSONObject().put("Code", -1).put("Message", json));
            } catch (Exception ignored) {
                return new ApiResult<>();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private T create(JSONObject json, T prototype) throws Exception {
        return (T) prototype.getClass().getConstructor(JSONObject.class).newInstance(json);
    }

    public static void showMessage(String message, Context context) {
        showMessageWithButton(message, context, context.getString(R.string.alert_ok_button));
    }

    public static void showIntMessage(int messageId, Context context) {
        showMessage(context.getString(messageId), context);
    }

    public static void showTitledMessage(String title, String message, Context context) {
        show(title, message, context, context.getString(R.string.alert_ok_button));
    }

    public static void showTitledIntMessage(String title, int messageId, Context context) {
        showTitledMessage(title, context.getString(messageId), context);
    }

    public static void showMessageWithButton(String message, Context context, String button) {
        show(null, message, context, button);
    }

    private static void show(String title, String message, Context context, String button) {
        AlertDialog.Builder builder = SystemUtils.getSdkVersion() > 20
                ? new AlertDialog.Builder(context, R.style.AlertTheme) : new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message).setPositiveButton(button, null).create().show();
    }
}
