/*
 * Holds app version and launch settings read from JSON, where each field keeps its initializer
 * when its key is absent. The no-argument constructor sets Version to "100" and empties App and
 * NewURL. The JSON constructor leaves App at "#" and Version and NewURL null when their keys are
 * missing. RelatedApp is read with optString and the rest with typed getters, so a bad value can
 * stop the reading at that key.
 */
package com.calnerel.entity;

import android.support.annotation.Keep;

import org.json.JSONObject;

@Keep
public class Version {

    private String App = "#";
    private String Version;
    private String NewURL;
    /**
     * Has no initializer, so it is false unless HideSupport sets it.
     */
    private boolean hideSupport;
    private boolean ShowLaunchAds = false;
    private boolean ShowRecommand = true;
    private String RecommandTo = "pub:Sample Studio";
    private boolean CopyRight = false;
    private String NotGoodStar = "";
    private boolean ExitRecommand = true;

    private String AppID = "#";
    private String RelatedApp = "Sample Tunes";


    public boolean isShowRecommand() {
        return ShowRecommand;
    }

    public void setShowRecommand(boolean showRecommand) {
        ShowRecommand = showRecommand;
    }

    /**
     * Defaults for a record built without JSON; here App becomes an empty string rather than "#".
     */
    public Version() {
        Version = "100";
        App = "";
        NewURL = "";
    }

    /**
     * Keys are read in order. getBoolean accepts true or false, or the strings "true" and "false"
     * in any case, and throws otherwise. The exception is printed, and that key and each later one
     * keep their defaults.
     */
    public Version(JSONObject jo) {

        try {
            if (jo.has("App")) {
                this.App = jo.getString("App");
            }
            if (jo.has("Version")) {
                this.Version = jo.getString("Version");
            }
            if (jo.has("NewURL")) {
                this.NewURL = jo.getString("NewURL");
            }

            if (jo.has("HideSupport")) {
                this.hideSupport = jo.getBoolean("HideSupport");
            }
            if (jo.has("ShowLaunchAds")) {
                this.ShowLaunchAds = jo.getBoolean("ShowLaunchAds");
            }
            if (jo.has("ShowRecommand")) {
                this.ShowRecommand = jo.getBoolean("ShowRecommand");
            }
            if (jo.has("RecommandTo")) {
                this.RecommandTo = jo.getString("RecommandTo");
            }
            if (jo.has("CopyRight")) {
                this.CopyRight = jo.getBoolean("CopyRight");
            }
            if (jo.has("NotGoodStar")) {
                this.NotGoodStar = jo.getString("NotGoodStar");
            }
            if (jo.has("ExitRecommand")) {
                this.ExitRecommand = jo.getBoolean("ExitRecommand");
            }
            if (jo.has("AppID")) {
                this.AppID = jo.getString("AppID");
            }
            if (jo.has("RelatedApp")) {
                // Read with optString, this last key cannot throw, so an odd value gives a string
                // instead of ending the reading.
                this.RelatedApp = jo.optString("RelatedApp");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getApp() {
        return this.App;
    }

    public void setApp(String App) {
        this.App = App;
    }

    public String getVersion() {
        return this.Version;
    }

    public void setVersion(String Version) {
        this.Version = Version;
    }

    public String getNewURL() {
        return this.NewURL;
    }

    public void setNewURL(String NewURL) {
        this.NewURL = NewURL;
    }

    public boolean isHideSupport() {
        return this.hideSupport;
    }

    public void setHideSupport(boolean hideSupport) {
        this.hideSupport = hideSupport;
    }

    public boolean isShowLaunchAds() {
        return this.ShowLaunchAds;
    }

    public void setShowLaunchAds(boolean showLaunchAds) {
        ShowLaunchAds = showLaunchAds;
    }

    public String getRecommandTo() {
        return RecommandTo;
    }

    public void setRecommandTo(String recommandTo) {
        RecommandTo = recommandTo;
    }

    public boolean isCopyRight() {
        return CopyRight;
    }

    public void setCopyRight(boolean copyRight) {
        CopyRight = copyRight;
    }

    public String getNotGoodStar() {
        return NotGoodStar;
    }

    public void setNotGoodStar(String notGoodStar) {
        NotGoodStar = notGoodStar;
    }

    public boolean isExitRecommand() {
        return ExitRecommand;
    }

    public void setExitRecommand(boolean exitRecommand) {
        ExitRecommand = exitRecommand;
    }

    public String getAppID() {
        return AppID;
    }

    public void setAppID(String appID) {
        AppID = appID;
    }

    public String getRelatedApp() {
        return RelatedApp;
    }

    public void setRelatedApp(String relatedApp) {
        RelatedApp = relatedApp;
    }
}
