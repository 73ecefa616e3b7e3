/*
 * Gson-mapped theme record whose images field is a '|'-separated list of file names, from which it
 * builds the first image's URL and counts the names.
 */
package com.calnerel.entity;

import android.support.annotation.Keep;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.calnerel.main.PlayerState;

import java.io.Serializable;

@Keep
public class ThemeEntity implements Serializable {

    @SerializedName("Name")
    public String name;
    @SerializedName("Images")
    public String images;
    @SerializedName("Theme")
    public String theme;

    /**
     * For images "a.jpg|b.jpg" and server URL S, this returns S + "/playerbgimages/a.jpg". It
     * needs PlayerState's server to be set.
     */
    public String getFirstImage() {
        if (TextUtils.isEmpty(images)) {
            return "";
        }

        String[] names = images.split("\\|");
        if (names.length == 0) {
            return "";
        }

        return "" + PlayerState.getInstance().server.getServerURL() + "/playerbgimages/" + names[0];
    }

    /**
     * Input made only of separators, such as "||", splits to zero elements and gives 0. "a|b"
     * gives 2.
     */
    public int Size() {
        if (TextUtils.isEmpty(images)) {
            return 0;
        }

        String[] names = images.split("\\|");
        if (names.length == 0) {
            return 0;
        }

        return names.length;
    }

}
