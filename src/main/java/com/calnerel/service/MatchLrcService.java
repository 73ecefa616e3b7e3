/*
 * Sends the app name, the media duration and the lrcs string to the remote method
 * getMatchLRCWithLang, and returns the reply as text with every double quote removed.
 */
package com.calnerel.service;

import android.util.Log;

import com.calnerel.main.AppHelper;
import com.calnerel.main.PlayerState;
import com.calnerel.service.web.WebServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class MatchLrcService extends WebServiceClient {

    /**
     * Built once when the class loads, from PlayerState's server, so that server must be set
     * before the class is first used.
     */
    public static final String serviceUrl = PlayerState.getInstance().server.getServiceURL() + "LRCProject/LRCSrv.asmx/";

    public String matchLrc(String appName, String duration, String lrcs) {
        String methodName = "getMatchLRCWithLang";

        List nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("App", appName));
        nameValuePairs.add(new BasicNameValuePair("MediaDuraton", duration));
        nameValuePairs.add(new BasicNameValuePair("LRCs", lrcs));
        nameValuePairs.add(new BasicNameValuePair("v", "2016"));
        // The language code with its first underscore removed, e.g. "zh_CN" becomes "zhCN".
        nameValuePairs.add(new BasicNameValuePair("Lang", AppHelper.getLanguageCode().replaceFirst("_", "")));
        String result = request(serviceUrl + methodName, nameValuePairs, "utf-8").replaceAll("\"", "");

        Log.d("MatchLRCService", result);
        return result;
    }
}
