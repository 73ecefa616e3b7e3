/*
 * Holds the app's ad and display settings, filled with built-in values by the no-argument
 * constructor or read from a JSON object by the other constructor. The JSON constructor reads most
 * keys with optString or optInt, so a missing key gives an empty string or 0. The keys checked
 * with has() keep their field defaults when missing. The app and theme values may be passed
 * through com.a.a.a_2.a with EntityParser.actionNameB after underscores become slashes. The
 * adShown, hideBanner, reduceInterAds and listBanner flags are not read from JSON and change only
 * through their setters.
 */
package com.calnerel.entity;

import com.calnerel.main.EntityParser;

import java.io.Serializable;

import org.json.JSONObject;

public class AdConfig implements Serializable {

    private String app;
    private String inAppId;
    private String theme;
    private int musicOrSong;
    private String publicKey;
    private String langs;
    private String lrcLangs;
    /**
     * Stays null unless the JSON carries Admob_APP_ID; the no-argument constructor leaves it null
     * as well.
     */
    private String admobAppId = null;
    private String admobBannerList;
    private String firebaseInterConfig;
    private String firebaseInterUser;
    private String admobId = "YOUR_ADMOB_BANNER_UNIT_ID";
    private String admobInterId = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
    private String firebaseThemeConfig;
    private String firebaseThemeUser;
    private boolean adShown = false;
    private boolean hideBanner = false;
    private String admobReward = "YOUR_ADMOB_REWARDED_UNIT_ID";
    private boolean twoDays = false;
    private boolean hideInterstitial = false;
    private String fbBannerId = "YOUR_FB_BANNER_PLACEMENT_ID";
    private String fbInterId = "YOUR_FB_INTERSTITIAL_PLACEMENT_ID";
    /**
     * Stays 0 unless the JSON has an InmobiBanner key; inmobiInter follows the same rule with
     * InmobiInter.
     */
    private long inmobiBanner = 0L;
    private long inmobiInter = 0L;
    private boolean defaultShowLrc = false;
    private boolean reduceInterAds = false;
    private boolean listBanner = false;

    /**
     * Sets the interstitial and banner-list ids and the four remote-config key names. App, theme,
     * langs and the other strings stay null, and getTheme later fills theme with its built-in
     * list.
     */
    public AdConfig() {

        this.admobInterId = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
        this.admobBannerList = "YOUR_ADMOB_BANNER_UNIT_ID";

        this.firebaseInterConfig = "task_completetion_ad_unit_id";
        this.firebaseInterUser = "YueYu_InterUser";
        this.firebaseThemeConfig = "YueYu_Theme_Config";
        this.firebaseThemeUser = "YueYu_Theme_User";
    }

    /**
     * optString returns an empty string, not null, for a missing key. So admobId and admobInterId
     * lose their field initializers when their keys are absent, and only the has()-guarded keys
     * further down keep their defaults.
     */
    public AdConfig(JSONObject jsonObject) {

        this.admobId = jsonObject.optString("AdmobID");
        this.admobInterId = jsonObject.optString("AdmobInterID");
        this.app = jsonObject.optString("App");
        // Only a value longer than 20 characters is rewritten, with underscores turned into
        // slashes before the call. Shorter values are kept as read, including the empty string
        // from a missing key.
        if (this.app.length() > 20) {
            this.app = this.app.replace("_", "/");
            this.app = com.a.a.a_2.a(this.app, EntityParser.actionNameB);
        }
        this.inAppId = jsonObject.optString("InAppID");
        this.theme = jsonObject.optString("Theme");
        // Theme is rewritten only when it has no '|', so a pipe-separated list such as "A|B" is
        // kept as read. A missing key gives an empty string, which has no '|', so it goes through
        // the call too.
        if (!this.theme.contains("|")) {
            this.theme = this.theme.replace("_", "/");
            this.theme = com.a.a.a_2.a(this.theme, EntityParser.actionNameB);
        }
        // optInt gives 0 when the key is absent or its value is not numeric.
        this.musicOrSong = jsonObject.optInt("IsMusicOrSong");
        this.publicKey = jsonObject.optString("Base64EncodedPublicKey");
        this.langs = jsonObject.optString("Langs");
        this.lrcLangs = jsonObject.optString("LRCLangs");
        this.admobBannerList = jsonObject.optString("Admob_Banner_List");
        this.firebaseInterConfig = jsonObject.optString("FirebaseInterConfig");
        this.firebaseInterUser = jsonObject.optString("FirebaseInterUser");
        this.firebaseThemeConfig = jsonObject.optString("FirebaseThemeConfig");
        this.firebaseThemeUser = jsonObject.optString("FirebaseThemeUser");

        // These has() guards keep each field's initializer for keys the JSON omits, unlike the opt
        // reads above.
        if (jsonObject.has("Admob_APP_ID")) {
            admobAppId = jsonObject.optString("Admob_APP_ID");
        }
        if (jsonObject.has("TwoDays")) {
            twoDays = jsonObject.optBoolean("TwoDays");
        }
        if (jsonObject.has("HideInterstitial")) {
            hideInterstitial = jsonObject.optBoolean("HideInterstitial");
        }
        if (jsonObject.has("Admob_Reward")) {
            admobReward = jsonObject.optString("Admob_Reward");
        }

        if (jsonObject.has("FBBannerID")) {
            fbBannerId = jsonObject.optString("FBBannerID");
        }

        if (jsonObject.has("FBInterID")) {
            fbInterId = jsonObject.optString("FBInterID");
        }

        if (jsonObject.has("InmobiBanner")) {
            inmobiBanner = jsonObject.optLong("InmobiBanner");
        }

        if (jsonObject.has("InmobiInter")) {
            inmobiInter = jsonObject.optLong("InmobiInter");
        }
        if (jsonObject.has("DefaultShowLrcWin")) {
            defaultShowLrc = jsonObject.optBoolean("DefaultShowLrcWin");
        }

    }

    public String getApp() {
        return app;
    }

    public String getAdmobId() {
        return admobId;
    }

    public String getAdmobInterId() {
        return admobInterId;
    }

    /**
     * When theme is null, after the no-argument constructor or setTheme(null), the 40-entry
     * pipe-separated default is stored, so later calls return that same string.
     */
    public String getTheme() {
        if (this.theme == null) {
            this.theme = "L_FGXZ_01|L_FGXZ_02|L_FGXZ_03|L_FGXZ_04|L_FGXZ_05|L_FGXZ_06|L_FGXZ_07|L_FGXZ_08|L_FGXZ_09|L_FGXZ_10|L_FGXZ_11|L_FGXZ_12|L_FGXZ_13|L_FGXZ_14|L_FGXZ_15|L_FGXZ_16|L_FGXZ_17|" +
                    "L_FGXZ_18|L_FGXZ_19|L_FGXZ_20|L_FGXZ_21|L_FGXZ_22|L_FGXZ_23|L_FGXZ_24|L_FGXZ_25|L_FGXZ_26|L_FGXZ_27|L_FGXZ_28|" +
                    "L_FGXZ_29|L_FGXZ_30|L_FGXZ_31|L_FGXZ_32|L_FGXZ_33|L_FGXZ_34|L_FGXZ_35|L_FGXZ_36|L_FGXZ_37|L_FGXZ_38|L_FGXZ_39|L_FGXZ_40";
        }
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public int getMusicOrSong() {
        return musicOrSong;
    }

    public String getLangs() {
        return langs;
    }

    public String getLrcLangs() {
        return lrcLangs;
    }

    public String getAdmobBannerList() {
        return admobBannerList;
    }

    public String getFirebaseInterConfig() {
        return firebaseInterConfig;
    }

    public String getFirebaseInterUser() {
        return firebaseInterUser;
    }

    public String getFirebaseThemeUser() {
        return firebaseThemeUser;
    }

    public String getFirebaseThemeConfig() {
        return firebaseThemeConfig;
    }

    public String getAdmobAppId() {
        return admobAppId;
    }

    public boolean isAdShown() {
        return adShown;
    }

    public void setAdShown(boolean adShown) {
        this.adShown = adShown;
    }

    public boolean isHideBanner() {
        return hideBanner;
    }

    public void setHideBanner(boolean hideBanner) {
        this.hideBanner = hideBanner;
    }

    public boolean isTwoDays() {
        return twoDays;
    }

    public void setHideInterstitial(boolean hideInterstitial) {
        this.hideInterstitial = hideInterstitial;
    }

    public String getAdmobReward() {
        return admobReward;
    }

    public String getFbBannerId() {
        return fbBannerId;
    }

    public boolean isDefaultShowLrc() {
        return defaultShowLrc;
    }

    public boolean isReduceInterAds() {
        return reduceInterAds;
    }

    public void setReduceInterAds(boolean reduceInterAds) {
        this.reduceInterAds = reduceInterAds;
    }

    public boolean isListBanner() {
        return listBanner;
    }

    public void setListBanner(boolean listBanner) {
        this.listBanner = listBanner;
    }
}
