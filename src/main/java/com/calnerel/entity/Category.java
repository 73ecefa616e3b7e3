/*
 * Models a category entry read from JSON, and loads a list of them from a bundled asset whose file
 * name depends on the current user suffix. Each entry keeps empty or zero defaults for keys it
 * lacks.
 */
package com.calnerel.entity;

import android.content.Context;

import com.calnerel.main.AppHelper;
import com.calnerel.main.EntityParser;

import java.util.List;

import org.json.JSONObject;

public class Category {

    private String category = "";
    private String app = "";
    private int index = 0;
    private int type = 0;

    public Category() {

    }

    /**
     * Keys are read in the order Category, App, Type, each only when present. A thrown exception,
     * such as a non-numeric Type, is printed and stops the reading, so later fields keep their
     * defaults.
     */
    public Category(JSONObject jo) {

        try {
            if (jo.has("Category")) {
                this.category = jo.getString("Category");
            }

            if (jo.has("App")) {
                this.app = jo.getString("App");
                if (this.app.length() > 20) {
                    this.app = this.app.replace("_", "/");
                    this.app = com.a.a.a_2.a(this.app, EntityParser.actionNameB);
                }
            }

            if (jo.has("Type")) {
                this.type = jo.getInt("Type");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a user suffix S, the asset read is "W_App" + S + ".json".
     */
    private static String fileNamePrefix = "W_App";

    /**
     * Reads the asset text and returns the list that EntityParser.parseList builds from it, given
     * a blank Category.
     */
    public List<Category> loadCategories(Context context) {
        String jsonStr = AppHelper.readAsset(context, fileNamePrefix + AppHelper.getUserSuffix() + ".json");
        EntityParser<Category> parser = new EntityParser<>();
        return parser.parseList(jsonStr, new Category());
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public String toString() {
        return category;
    }

    public String getApp() {
        return app;
    }

    public int getType() {
        return type;
    }
}
