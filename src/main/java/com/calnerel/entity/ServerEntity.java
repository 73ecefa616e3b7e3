/*
 * Holds three server addresses with built-in defaults, and reads a list of them from the raw
 * resource R.raw.server through EntityParser. The JSON constructor takes each address that is
 * present. A value without "http" has its underscores turned into slashes and is passed through
 * com.a.a.a_2.a with EntityParser.actionNameB. Other code builds URLs from getServerURL, as
 * ThemeEntity does for background images.
 */
package com.calnerel.entity;

import android.content.Context;
import android.support.annotation.Keep;

import com.calnerel.main.AppHelper;
import com.calnerel.main.EntityParser;
import com.minyue.chinapopsongs.R;

import java.util.List;

import org.json.JSONObject;

@Keep
public class ServerEntity {

    private String DisplayURL = "http://www.songhost.example";
    private String ServerURL = "http://www.songhost.example/";

    private String ServiceURL = "http://www.songservice.example/";

    public ServerEntity() {
    }

    /**
     * Any exception is caught with no logging. The address being read then, and those after it in
     * the order DisplayURL, ServerURL, ServiceURL, keep their defaults.
     */
    public ServerEntity(JSONObject jo) {

        try {

            if (jo.has("DisplayURL")) {
                this.DisplayURL = jo.getString("DisplayURL");
                // A value that already contains "http" is kept as is; only other values are
                // rewritten.
                if (!this.DisplayURL.contains("http")) {
                    this.DisplayURL = this.DisplayURL.replace("_", "/");
                    this.DisplayURL = com.a.a.a_2.a(this.DisplayURL, EntityParser.actionNameB);
                }
            }
            if (jo.has("ServerURL")) {
                this.ServerURL = jo.getString("ServerURL");
                if (!this.ServerURL.contains("http")) {
                    this.ServerURL = this.ServerURL.replace("_", "/");
                    this.ServerURL = com.a.a.a_2.a(this.ServerURL, EntityParser.actionNameB);
                }
            }
            if (jo.has("ServiceURL")) {
                this.ServiceURL = jo.getString("ServiceURL");
                if (!this.ServiceURL.contains("http")) {
                    this.ServiceURL = this.ServiceURL.replace("_", "/");
                    this.ServiceURL = com.a.a.a_2.a(this.ServiceURL, EntityParser.actionNameB);
                }
            }


        } catch (Exception e) {

        }
    }

    /**
     * Reads and parses the resource on every call, because nothing is cached.
     */
    public static List<ServerEntity> getServerList(Context context) {
        String jsonStr = AppHelper.readRawResource(context, R.raw.server);
        EntityParser<ServerEntity> parser = new EntityParser<>();
        return parser.parseList(jsonStr, new ServerEntity());
    }

    public String getDisplayURL() {
        // Only this getter brings back the default after the field was set to null; the other two
        // getters return null in that case.
        if (this.DisplayURL == null) {
            this.DisplayURL = "http://www.songhost.example";
        }
        return this.DisplayURL;
    }

    public void setDisplayURL(String DisplayURL) {
        this.DisplayURL = DisplayURL;
    }

    public String getServerURL() {
        return this.ServerURL;
    }

    public void setServerURL(String ServerURL) {
        this.ServerURL = ServerURL;
    }

    public String getServiceURL() {
        return this.ServiceURL;
    }

    public void setServiceURL(String ServiceURL) {
        this.ServiceURL = ServiceURL;
    }


}
