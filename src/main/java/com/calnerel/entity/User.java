/*
 * Represents an account record, with JSON key constants, fields read from a JSONObject, and
 * getUser, which rebuilds a User from a package file named MusicAppUser. Strings default to empty
 * and ID to 0, while MemType, Status and the three dates start null. The JSON constructor fills
 * only the non-date fields, so the dates change only through their setters.
 */
package com.calnerel.entity;

import android.support.annotation.Keep;
import android.util.Log;

import com.calnerel.main.AppHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class User {

    /**
     * The JSON constructor reads keys through these constants, so renaming a key here changes what
     * it reads.
     */
    public static final String Id = "ID";
    public static final String DISPLAYNAME = "DisplayName";
    public static final String EMAIL = "Email";
    public static final String PASSWORD = "Password";
    public static final String MEMTYPE = "MemType";
    public static final String STATUS = "Status";
    public static final String DEVICETOKEN = "DeviceToken";
    public static final String APP = "App";
    public static final String LANGUAGE = "Language";
    public static final String CREATETIME = "CreateTime";
    public static final String UPDATETIME = "UpdateTime";
    public static final String LASTLOGINTIME = "LastLoginTime";

    private Integer ID = 0;

    private String DisplayName = "";

    private String Email = "";

    private String Password = "";
    private String DeviceToken = "";
    private String App = "";
    private String Language = "";
    private Date CreateTime;
    private Date UpdateTime;
    private Date LastLoginTime;
    /**
     * Stays null unless the JSON has a non-null MemType, so a caller that unboxes it must handle
     * null; Status behaves the same way.
     */
    private Integer MemType;

    private Integer Status;

    public User() {

    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so either case keeps
     * the field default. An exception, such as a non-numeric ID, ends the reading and is logged,
     * and the fields after it keep their defaults.
     */
    public User(JSONObject obj) {
        try {
            if (!obj.isNull(Id)) {
                this.ID = obj.getInt(Id);
            }
            if (!obj.isNull(DISPLAYNAME)) {
                this.DisplayName = obj.getString(DISPLAYNAME);
            }
            if (!obj.isNull(EMAIL)) {
                this.Email = obj.getString(EMAIL);
            }
            if (!obj.isNull(PASSWORD)) {
                this.Password = obj.getString(PASSWORD);
            }

            if (!obj.isNull(MEMTYPE)) {
                // org.json's getInt also accepts a numeric string, so "2" gives 2.
                this.MemType = obj.getInt(MEMTYPE);
            }
            if (!obj.isNull(STATUS)) {
                this.Status = obj.getInt(STATUS);
            }

            if (!obj.isNull(DEVICETOKEN)) {
                this.DeviceToken = obj.getString(DEVICETOKEN);
            }
            if (!obj.isNull(APP)) {
                this.App = obj.getString(APP);
            }

            if (!obj.isNull(LANGUAGE)) {
                this.Language = obj.getString(LANGUAGE);
            }


        } catch (Exception e) {
            Log.e("User", e.getMessage());
        }
    }

    public Integer getID() {
        return this.ID;
    }

    public void setID(Integer ID) {
        this.ID = ID;
    }

    public String getDisplayName() {
        return this.DisplayName;
    }

    public void setDisplayName(String DisplayName) {
        this.DisplayName = DisplayName;
    }

    public String getEmail() {
        return this.Email;
    }

    public void setEmail(String Email) {
        this.Email = Email;
    }

    public String getPassword() {
        return this.Password;
    }

    public void setPassword(String Password) {
        this.Password = Password;
    }

    public Integer getMemType() {
        return this.MemType;
    }

    public void setMemType(Integer MemType) {
        this.MemType = MemType;
    }

    public Date getLastLoginTime() {
        return this.LastLoginTime;
    }

    public void setLastLoginTime(Date LastLoginTime) {
        this.LastLoginTime = LastLoginTime;
    }

    public String getDeviceToken() {
        return this.DeviceToken;
    }

    public void setDeviceToken(String DeviceToken) {
        this.DeviceToken = DeviceToken;
    }

    public String getApp() {
        return this.App;
    }

    public void setApp(String App) {
        this.App = App;
    }

    public String getLanguage() {
        return this.Language;
    }

    public void setLanguage(String Language) {
        this.Language = Language;
    }

    public Date getCreateTime() {
        return this.CreateTime;
    }

    public void setCreateTime(Date CreateTime) {
        this.CreateTime = CreateTime;
    }

    public Date getUpdateTime() {
        return this.UpdateTime;
    }

    public void setUpdateTime(Date UpdateTime) {
        this.UpdateTime = UpdateTime;
    }

    /**
     * This instance is not used; a new User is built from the "MusicAppUser" package file. Content
     * shorter than 5 characters counts as no user and gives defaults. Unparseable JSON also gives
     * defaults, with the error logged at info level.
     */
    public User getUser() {
        String userInfo = AppHelper.readPackageFile("MusicAppUser");
        // Created before the length check so that every path returns a non-null User.
        User user = new User();
        if (userInfo.length() < 5) {
            return user;
        }
        try {

            JSONObject obj = new JSONObject(userInfo);
            user = new User(obj);
        } catch (JSONException e) {
            Log.i("User", e.getMessage());
        }
        return user;
    }

    public Integer getStatus() {
        return this.Status;
    }

    public void setStatus(Integer Status) {
        this.Status = Status;
    }
}
