/*
 * Logs a user in or registers them against the Users endpoint and keeps the user the server
 * returns. login sends form params through executeWithParams, and register sends them through
 * post, which uses PUT. Both share one onResponse, which turns error codes into messages. On code
 * 0 it sets the shared user, writes it as JSON to the package directory under MusicAppUser, and
 * reports success.
 */
package com.calnerel.network;

import android.content.Context;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.calnerel.entity.ApiResult;
import com.calnerel.entity.RequestType;
import com.calnerel.entity.User;
import com.calnerel.main.AppHelper;
import com.calnerel.main.EntityParser;
import com.calnerel.network2.ResultListener;
import com.minyue.chinapopsongs.R;

import java.util.Map;

public class UserRequest extends BaseRequest {
    public boolean loggedIn = false;

    public UserRequest(Context context, ResultListener callback) {
        this.url = "https://musicapp.example/musicapp_api/api/Users";
        this.context = context;
        this.callback = callback;
    }

    public void login(Map<String, String> params) {
        requestType = RequestType.UserLogin;
        super.executeWithParams(params);
    }

    public void register(Map<String, String> params) {
        requestType = RequestType.UserRegister;
        super.post(params);
    }

    @Override
    protected void onResponse(Object response) {
        super.onResponse(response);
        EntityParser<User> parser = new EntityParser<>();
        ApiResult result = parser.parseEntity(response.toString(), new User());
        if(result.getCode() != 0) {
            // 1005 is shown as a failed login and 1007 as an existing user; any other non-zero
            // code gets the register text plus the server message, even after a login.
            if(result.getCode() == 1005) {
                this.callback.onFailure(context.getString(R.string.loginfailed));
            } else if(result.getCode() == 1007) {
                this.callback.onFailure(context.getString(R.string.msg_userexists));
            } else {
                this.callback.onFailure("Failed to register\n" + result.getMessage());
            }
        } else {
            // The catch covers a failed cast or a failed write and reports the exception message;
            // since the user is set before the write, a failed write still leaves it in memory.
            try {
                appState.user = (User)result.getResult();
                Gson gson = new Gson();
                String userJson = gson.toJson(appState.user);
                AppHelper.writeFileToPackageDir(userJson, "MusicAppUser");
                this.callback.onSuccess("");
            } catch (Exception e) {
                this.callback.onFailure(e.getMessage());
            }
        }
    }

    @Override
    protected void onError(VolleyError error) {
        super.onError(error);
        this.callback.onFailure(context.getString(R.string.failedtogetversion));
    }

}
